// Stand-in for the wallet-connection framework's EIP-4361 sign-in message and its EVM signature check (web3j).
package com.connect.common.eip4361

import com.particle.base.utils.Base58Utils
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

class Eip4361Message(
    val domain: String,
    val address: String,
    val statement: String?,
    val uri: String,
    val version: String,
    val chainId: Long,
    val nonce: String,
    val issuedAt: String,
) {
    override fun toString(): String =
        "$domain wants you to sign in with your Ethereum account:\n$address\n\n" +
            (statement?.let { "$it\n" } ?: "") +
            "\nURI: $uri\nVersion: $version\nChain ID: $chainId\nNonce: $nonce\nIssued At: $issuedAt"

    fun toHex(): String = Numeric.toHexString(toString().toByteArray())

    fun toBase58(): String = Base58Utils.encode(toString().toByteArray())
}

object Web3jSignatureVerifier {
    /** Recovers the signer of the personal message from a 65-byte r, s, v hex signature. */
    fun verifySignature(address: String, signature: String, message: String): Boolean = runCatching {
        val bytes = Numeric.hexStringToByteArray(signature)
        val data = Sign.SignatureData(bytes[64], bytes.copyOfRange(0, 32), bytes.copyOfRange(32, 64))
        val signer = Keys.getAddress(Sign.signedPrefixedMessageToKey(message.toByteArray(), data))
        signer.equals(Numeric.cleanHexPrefix(address), ignoreCase = true)
    }.getOrDefault(false)
}
