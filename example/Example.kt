// The start: plays the host's part (the wallet-connection framework in an app) for one short run of the adapter.
// Arguments: the chain, evm or solana (default evm), and a message to sign.
package example

import chainnode.ChainNode
import com.connect.common.ConnectCallback
import com.connect.common.DisconnectCallback
import com.connect.common.RequestCallback
import com.connect.common.SignCallback
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.Account
import com.connect.common.model.ConnectError
import com.particle.base.ParticleNetwork
import com.particle.base.utils.Base58Utils
import network.particle.chains.ChainInfo
import org.web3j.utils.Numeric
import particle.auth.adapter.ParticleConnectAdapter
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Waits for the adapter's answer to one step; an error ends the run. */
private class Step : ConnectCallback, SignCallback, RequestCallback, DisconnectCallback {
    /**
     * The first callback completes the future; any later complete call is ignored by
     * CompletableFuture.
     */
    val answer = CompletableFuture<Any?>()
    override fun onConnected(account: Account) { answer.complete(account) }
    override fun onSigned(signature: String?) { answer.complete(signature) }
    override fun onResponse(response: String?) { answer.complete(response) }
    override fun onDisconnected() { answer.complete(Unit) }
    /**
     * Failing the future makes get() in await throw an ExecutionException wrapping this, which
     * ends main after the finally block stops the node.
     */
    override fun onError(error: ConnectError) { answer.completeExceptionally(IllegalStateException("${error::class.simpleName}: ${error.message}")) }
}

/**
 * Builds a fresh Step, hands it to one adapter call and blocks for up to 30 seconds; a timeout
 * throws TimeoutException. The cast is unchecked, so a wrong T only fails where the result is
 * used.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> await(step: (Step) -> Unit): T = Step().also(step).answer.get(30, TimeUnit.SECONDS) as T

fun main(args: Array<String>) {
    // No first argument, or any value other than "solana", runs on EVM.
    val solana = args.getOrNull(0) == "solana"
    val message = args.getOrElse(1) { "Hello from the example" }
    ParticleNetwork.chainInfo = if (solana) ChainInfo.solana else ChainInfo.ethereum
    val node = ChainNode.start()
    // RpcRepository posts to this loopback node instead of the URL's host.
    System.setProperty("rpc.host", ChainNode.host(node))
    try {
        val adapter = ParticleConnectAdapter()
        val address = await<Account> { adapter.connect(null, it) }.publicAddress
        println("connected: $address on ${ParticleNetwork.chainInfo.name}")

        // Removing the dashes turns a 36-character UUID into 32 hex characters.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val signIn = Eip4361Message("example.com", address, "Sign in to the example.", "https://example.com", "1", ParticleNetwork.chainInfo.id, nonce, Instant.now().toString())
        val signInSignature = await<String> { adapter.login(address, signIn, it) }
        println("login signature: $signInSignature")
        println("verify: ${adapter.verify(address, signInSignature, signIn.toString())}")

        // On EVM the UTF-8 bytes go as 0x hex (for example "Hi" becomes "0x4869"); on Solana they
        // go as Base58.
        val encoded = if (solana) Base58Utils.encode(message.toByteArray()) else Numeric.toHexString(message.toByteArray())
        println("signMessage(\"$message\"): ${await<String> { adapter.signMessage(address, encoded, it) }}")

        val method = if (solana) "getBalance" else "eth_getBalance"
        println("request $method: ${await<String> { adapter.request(address, method, listOf(address), it) }}")

        await<Unit> { adapter.disconnect(address, it) }
        // Prints true once the session has ended.
        println("disconnected: ${!adapter.connected()}")
    } finally {
        // Stops the HttpServer with no delay for exchanges that are still open.
        node.stop(0)
    }
}
