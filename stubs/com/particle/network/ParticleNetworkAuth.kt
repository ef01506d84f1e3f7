// Stand-in for the sign-in and wallet service: one user in memory, no page and no mail. Keys are made here and
// signing is real, with the current chain's wallet key; nothing is sent to a chain.
package com.particle.network

import com.particle.base.ParticleNetwork
import com.particle.base.data.ErrorInfo
import com.particle.base.data.SignOutput
import com.particle.base.data.WebOutput
import com.particle.base.data.WebServiceCallback
import com.particle.base.iaa.FeeMode
import com.particle.base.model.ChainType
import com.particle.base.model.LoginPrompt
import com.particle.base.model.LoginType
import com.particle.base.model.ResultCallback
import com.particle.base.model.UserInfo
import com.particle.base.utils.Base58Utils
import network.particle.chains.ChainInfo
import org.json.JSONArray
import org.p2p.solanaj.utils.TweetNaclFast.Signature
import org.p2p.solanaj.utils.crypto.Base64Utils
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.utils.Numeric

enum class SignTypedDataVersion { V4, V4Unique }

object ParticleNetworkAuth {
    private const val FAILURE = 10001
    private var user: UserInfo? = null
    private val keys = HashMap<ChainType, Any>()

    fun getUserInfo(network: ParticleNetwork): UserInfo? = user

    @JvmName("userInfo")
    fun ParticleNetwork.getUserInfo(): UserInfo? = user

    fun isLogin(network: ParticleNetwork): Boolean = user != null

    fun login(
        network: ParticleNetwork,
        loginType: LoginType,
        account: String,
        supportAuthTypeValues: Int,
        prompt: LoginPrompt?,
        callback: WebServiceCallback<UserInfo>,
    ) {
        user = UserInfo()
        callback.success(addWallet(network.chainInfo.chainType))
    }

    fun createWallet(network: ParticleNetwork, chainInfo: ChainInfo, callback: WebServiceCallback<UserInfo>) {
        if (user == null) return callback.failure(ErrorInfo("nobody is logged in", FAILURE))
        callback.success(addWallet(chainInfo.chainType))
    }

    fun fastLogout(network: ParticleNetwork, callback: ResultCallback) {
        user = null
        keys.clear()
        callback.success()
    }

    fun openAccountAndSecurity(network: ParticleNetwork, callback: WebServiceCallback<WebOutput>?) {
        if (user == null) callback?.failure(ErrorInfo("nobody is logged in", FAILURE)) else callback?.success(WebOutput())
    }

    fun switchChain(network: ParticleNetwork, chain: ChainInfo, callback: ResultCallback) {
        network.chainInfo = chain
        callback.success()
    }

    fun signMessage(network: ParticleNetwork, message: String, callback: WebServiceCallback<SignOutput>, chainId: Long?) =
        sign(network, callback, { hex(Sign.signPrefixedMessage(Numeric.hexStringToByteArray(message), it)) }) {
            Base64Utils.encode(it.detached(Base58Utils.decode(message)))
        }

    fun signMessageUnique(network: ParticleNetwork, message: String, callback: WebServiceCallback<SignOutput>) =
        signMessage(network, message, callback, null)

    /**
     * The version argument is ignored here: V4 and V4Unique both give the plain EIP-712 signature,
     * so repeated calls match. In the real service, the unique variant gives a different signature
     * each time.
     */
    fun signTypedData(network: ParticleNetwork, data: String, version: SignTypedDataVersion, callback: WebServiceCallback<SignOutput>) =
        sign(network, callback, { hex(Sign.signMessage(StructuredDataEncoder(data).hashStructuredData(), it, false)) })

    fun signTransaction(network: ParticleNetwork, transaction: String, callback: WebServiceCallback<SignOutput>) =
        sign(network, callback, { hex(Sign.signMessage(Numeric.hexStringToByteArray(transaction), it)) }) {
            signSolanaTransaction(it, transaction)
        }

    fun signAllTransactions(network: ParticleNetwork, transactions: List<String>, callback: WebServiceCallback<SignOutput>) =
        sign(network, callback, solana = { signer -> JSONArray(transactions.map { signSolanaTransaction(signer, it) }).toString() })

    /**
     * feeMode is ignored: the transaction is only signed, and that signature is answered as the
     * transaction id. The real service pays the fee in the chosen mode.
     */
    fun signAndSendTransaction(network: ParticleNetwork, transaction: String, callback: WebServiceCallback<SignOutput>, feeMode: FeeMode) =
        signTransaction(network, transaction, callback)

    fun signAndSendTransaction(network: ParticleNetwork, transaction: String, callback: WebServiceCallback<SignOutput>, chainId: Long?) =
        signTransaction(network, transaction, callback)

    private fun addWallet(chainType: ChainType): UserInfo {
        val address = if (chainType == ChainType.EVM) {
            val key = Keys.createEcKeyPair().also { keys[chainType] = it }
            Keys.toChecksumAddress(Keys.getAddress(key))
        } else {
            Base58Utils.encode(Signature.keyPair().also { keys[chainType] = it }.publicKey)
        }
        return user!!.apply { wallets.add(UserInfo.Wallet(chainType.value, address)) }
    }

    private fun signSolanaTransaction(signer: Signature, transaction: String) =
        Base58Utils.encode(signer.detached(Base58Utils.decode(transaction)))

    private fun hex(data: Sign.SignatureData) = Numeric.toHexString(data.r + data.s + data.v)

    /** Signs with the current chain's wallet key; a missing wallet or input that does not parse is a failure. */
    private fun sign(
        network: ParticleNetwork,
        callback: WebServiceCallback<SignOutput>,
        evm: (ECKeyPair) -> String = { error("not offered on EVM") },
        solana: (Signature) -> String = { error("not offered on Solana") },
    ) {
        val signature = try {
            when (val key = keys[network.chainInfo.chainType]) {
                is ECKeyPair -> evm(key)
                is Signature.KeyPair -> solana(Signature(key.publicKey, key.secretKey))
                else -> return callback.failure(ErrorInfo("no wallet for the current chain", FAILURE))
            }
        } catch (e: Exception) {
            return callback.failure(ErrorInfo(e.message ?: e.toString(), FAILURE))
        }
        callback.success(SignOutput(signature))
    }
}
