/*
 * Tests ParticleConnectAdapter against the in-memory sign-in service and a loopback chain node.
 * The tests cover connect and wallet creation, logout, sign-in and message signing, typed data,
 * Solana transactions, address checks and JSON-RPC requests. Each test begins logged out on
 * Ethereum with a fresh adapter, and onChain repeats that set-up for another chain. Answer turns
 * any adapter callback into one blocking value, so every call reads as an expression and errors
 * come back as values to check by type. One chain node serves the whole class through the rpc.host
 * property, which one test swaps and then restores.
 */
package particle.auth.adapter

import chainnode.ChainNode
import com.connect.common.ConnectCallback
import com.connect.common.DisconnectCallback
import com.connect.common.RequestCallback
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.TransactionCallback
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.Account
import com.connect.common.model.ConnectError
import com.particle.base.ParticleNetwork
import com.particle.base.data.ErrorInfo
import com.particle.base.data.WebOutput
import com.particle.base.data.WebServiceCallback
import com.particle.base.iaa.FeeMode
import com.particle.base.model.ResultCallback
import com.particle.base.utils.Base58Utils
import network.particle.chains.ChainInfo
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.p2p.solanaj.core.ITransactionData
import java.awt.EventQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Takes the first answer of any callback the adapter is handed. */
class Answer : ConnectCallback, DisconnectCallback, RequestCallback, SignCallback, SignAllCallback, TransactionCallback,
    ResultCallback, WebServiceCallback<WebOutput> {
    /**
     * The first callback to answer wins, and later answers are dropped.
     */
    val value = CompletableFuture<Any?>()
    /**
     * Set only by onResponse, to whether it ran on the AWT event dispatch thread; it stays false
     * for every other callback.
     */
    var onMain = false
    /**
     * Errors complete the future normally with the ConnectError itself, so tests assert its type
     * instead of catching it.
     */
    override fun onError(error: ConnectError) { value.complete(error) }
    override fun onConnected(account: Account) { value.complete(account) }
    /**
     * DONE stands for every callback that carries no value: onDisconnected, success() and
     * success(WebOutput).
     */
    override fun onDisconnected() { value.complete(DONE) }
    override fun onResponse(response: String?) {
        onMain = EventQueue.isDispatchThread()
        value.complete(response)
    }
    override fun onSigned(signature: String?) { value.complete(signature) }
    override fun onSigned(signatures: List<String>) { value.complete(signatures) }
    override fun onTransaction(transactionId: String?) { value.complete(transactionId) }
    override fun success() { value.complete(DONE) }
    /**
     * The two failures stay distinct: failure() gives FAILED, while failure(ErrorInfo) gives the
     * ErrorInfo itself.
     */
    override fun failure() { value.complete(FAILED) }
    override fun success(output: WebOutput) { value.complete(DONE) }
    override fun failure(errMsg: ErrorInfo) { value.complete(errMsg) }

    companion object {
        const val DONE = "done"
        const val FAILED = "failed"

        /**
         * Blocks for up to 10 seconds; a timeout throws TimeoutException and fails the test.
         */
        fun of(call: (Answer) -> Unit): Any? = Answer().also(call).value.get(10, TimeUnit.SECONDS)
    }
}

class ParticleConnectAdapterTest {
    private lateinit var adapter: ParticleConnectAdapter

    /**
     * The chain is set before the adapter is built. The answer to the disconnect is awaited, so
     * every test starts logged out with the service's keys cleared.
     */
    private fun onChain(chain: ChainInfo) {
        ParticleNetwork.chainInfo = chain
        adapter = ParticleConnectAdapter()
        Answer.of { adapter.disconnect("", it) }
    }

    /**
     * If connect answers a ConnectError, the cast throws ClassCastException and the test fails
     * here.
     */
    private fun connect() = (Answer.of { adapter.connect(null, it) } as Account).publicAddress

    private fun transaction(text: String) = object : ITransactionData {
        override fun encode() = Base58Utils.encode(text.toByteArray())
    }

    @BeforeEach
    fun loggedOutOnEthereum() = onChain(ChainInfo.ethereum)

    @Test
    fun `connect logs in, creates a missing wallet, then answers the existing one`() {
        val evm = connect()
        assertTrue(adapter.connected())
        assertEquals(listOf(evm), adapter.getAccounts().map { it.publicAddress })
        // Switching chains keeps the user logged in; only the current chain changes.
        assertEquals(Answer.DONE, Answer.of { adapter.switchChain(ChainInfo.solana, it) })
        val solana = connect()
        // A Solana address is a 32-byte public key written in Base58.
        assertEquals(32, Base58Utils.decode(solana).size)
        assertEquals(listOf(solana), adapter.getAccounts().map { it.publicAddress })
        // Both wallets belong to one user: the EVM wallet from login and the Solana wallet created
        // by the second connect.
        assertEquals(2, adapter.getUserInfo()!!.wallets.size)
        // A third connect finds the existing Solana wallet and answers it without adding another.
        assertEquals(solana, connect())
        assertEquals(Answer.DONE, Answer.of { adapter.openAccountAndSecurity(it) })
    }

    @Test
    fun `disconnect logs out, and still answers onDisconnected when logged out`() {
        connect()
        // An empty address is enough to log out.
        assertEquals(Answer.DONE, Answer.of { adapter.disconnect("", it) })
        assertFalse(adapter.connected(""))
        assertEquals(emptyList<Account>(), adapter.getAccounts())
        // A second disconnect while logged out still answers DONE, not an error.
        assertEquals(Answer.DONE, Answer.of { adapter.disconnect("", it) })
        // While logged out, the service's ErrorInfo reaches the callback unchanged.
        assertInstanceOf(ErrorInfo::class.java, Answer.of { adapter.openAccountAndSecurity(it) })
    }

    @Test
    fun `login and signMessage verify on both chains`() {
        for (chain in listOf(ChainInfo.ethereum, ChainInfo.solana)) {
            onChain(chain)
            val address = connect()
            // A fixed nonce and issuedAt keep the message text the same on every run; chain.id is
            // 1 or 101.
            val message = Eip4361Message("example.com", address, "Sign in", "https://example.com", "1", chain.id, "n0nce123", "2026-12-12T00:00:00Z")
            val signature = Answer.of { adapter.login(address, message, it) } as String
            assertTrue(adapter.verify(address, signature, message.toString()))
            // Adding one character to the text makes verification fail, so verify checks the whole
            // text.
            assertFalse(adapter.verify(address, signature, "$message."))

            // The same text as hex on EVM, or as Base58 on Solana, signs to exactly the login
            // signature. This holds because both schemes here give the same output for the same
            // key and bytes.
            val text = if (chain == ChainInfo.ethereum) message.toHex() else message.toBase58()
            assertEquals(signature, Answer.of { adapter.signMessage(address, text, it) })
            assertEquals(signature, Answer.of { adapter.signMessageUnique(address, text, it) })
        }
    }

    @Test
    fun `signTypedData signs EIP-712 on EVM only, and a service failure comes back as Custom`() {
        val typedData = """{"types":{"EIP712Domain":[{"name":"name","type":"string"}],"Mail":[{"name":"contents","type":"string"}]},
            "primaryType":"Mail","domain":{"name":"Mail"},"message":{"contents":"hello"}}"""
        val address = connect()
        val signature = Answer.of { adapter.signTypedData(address, typedData, it) } as String
        // 132 characters are "0x" plus 130 hex digits, which is 65 bytes: r, s and v.
        assertEquals(132, signature.length)
        assertEquals(signature, Answer.of { adapter.signTypedDataUnique(address, typedData, it) })
        // Malformed JSON makes the service's encoder throw, and the service's failure code 10001
        // arrives as ConnectError.Custom.
        val failure = Answer.of { adapter.signTypedData(address, "{not json", it) } as ConnectError.Custom
        assertEquals(10001, failure.code)

        onChain(ChainInfo.solana)
        val solana = connect()
        // Solana refuses both typed-data calls with UnSupportMethod.
        assertInstanceOf(ConnectError.UnSupportMethod::class.java, Answer.of { adapter.signTypedData(solana, typedData, it) })
        assertInstanceOf(ConnectError.UnSupportMethod::class.java, Answer.of { adapter.signTypedDataUnique(solana, typedData, it) })
    }

    @Test
    fun `Solana transactions are signed in order, in every form`() {
        onChain(ChainInfo.solana)
        val address = connect()
        val first = transaction("first")
        val second = transaction("second")
        val signature = Answer.of { adapter.signTransaction(address, first.encode(), it) } as String
        // The ITransactionData overload signs the same encoded bytes as the string form.
        val other = Answer.of { adapter.signTransaction(address, second, it) } as String
        assertNotEquals(signature, other)
        // Signatures come back in input order: swapping the two inputs below swaps the two
        // results.
        assertEquals(listOf(signature, other), Answer.of { adapter.signAllTransactions(address, listOf(first, second), it) })
        assertEquals(listOf(other, signature), Answer.of { adapter.signAllTransactions(address, arrayOf(second.encode(), first.encode()), it) })
        // An empty list or an empty array is a Params error.
        assertInstanceOf(ConnectError.Params::class.java, Answer.of { adapter.signAllTransactions(address, emptyList(), it) })
        assertInstanceOf(ConnectError.Params::class.java, Answer.of { adapter.signAllTransactions(address, emptyArray(), it) })

        // Sending answers the same signature as signTransaction for the same bytes, whether it
        // gets a chainId of 101, a FeeMode or the deprecated ITransactionData overload.
        assertEquals(signature, Answer.of { adapter.signAndSendTransaction(address, first.encode(), it, 101L) })
        assertEquals(signature, Answer.of { adapter.signAndSendTransaction(address, first.encode(), FeeMode.Native, it) })
        @Suppress("DEPRECATION")
        assertEquals(signature, Answer.of { adapter.signAndSendTransaction(address, first, it) })
    }

    @Test
    fun `EVM offers no signTransaction or signAllTransactions`() {
        val address = connect()
        assertInstanceOf(ConnectError.UnSupportMethod::class.java, Answer.of { adapter.signTransaction(address, "0x01", it) })
        assertInstanceOf(ConnectError.UnSupportMethod::class.java, Answer.of { adapter.signAllTransactions(address, arrayOf("0x01"), it) })
    }

    @Test
    fun `checkWallet refuses a malformed address before the session, and any address while logged out`() {
        // A well-formed EVM address: "0x" followed by 40 hex digits.
        val evm = "0x" + "ab".repeat(20)
        // "0x12" is refused as UnSupportWallet even while logged out, so the address shape is
        // checked before the session.
        assertInstanceOf(ConnectError.UnSupportWallet::class.java, Answer.of { adapter.signMessage("0x12", "0x01", it) })
        // A well-formed address while logged out gives Disconnected instead.
        assertInstanceOf(ConnectError.Disconnected::class.java, Answer.of { adapter.signMessage(evm, "0x01", it) })
        onChain(ChainInfo.solana)
        // Base58 has no '0', so the EVM address cannot decode to a 32-byte Solana key.
        assertInstanceOf(ConnectError.UnSupportWallet::class.java, Answer.of { adapter.signMessage(evm, "2g", it) })
    }

    @Test
    fun `request answers the chain node's result on the main dispatcher`() {
        // The node echoes the request URL's path as "chain", so each chain's requests reach their
        // own path.
        for ((chain, path) in listOf(ChainInfo.ethereum to "evm-chain", ChainInfo.solana to "solana")) {
            onChain(chain)
            // Requests go through with an empty address even while logged out; the Answer is kept
            // so onMain can be read afterwards.
            val answer = Answer().also { adapter.request("", "getBalance", listOf("latest"), it) }
            val result = JSONObject(answer.value.get(10, TimeUnit.SECONDS) as String)
            assertEquals(path, result.getString("chain"))
            assertEquals("getBalance", result.getString("method"))
            assertEquals("latest", result.getJSONArray("params").getString(0))
            assertTrue(answer.onMain)
        }
    }

    @Test
    fun `request answers the chain node's error as Custom, and a node it cannot reach as System`() {
        // A blank method draws the node's -32601 error, which is passed on as Custom with its code
        // and message unchanged.
        val error = Answer.of { adapter.request("", "", null, it) } as ConnectError.Custom
        assertEquals(-32601, error.code)
        assertEquals("Method not found", error.message)
        val node = System.getProperty("rpc.host")
        // A node that is started and stopped at once leaves a loopback port that nothing listens
        // on, so the connection fails and surfaces as ConnectError.System.
        System.setProperty("rpc.host", ChainNode.host(ChainNode.start().apply { stop(0) }))
        try {
            assertInstanceOf(ConnectError.System::class.java, Answer.of { adapter.request("", "getBalance", null, it) })
        } finally {
            // Restores the shared property for the tests that follow, even if the assertion fails.
            System.setProperty("rpc.host", node)
        }
    }

    companion object {
        @JvmStatic
        @BeforeAll
        fun pointRequestsAtTheChainNode() {
            // The node serves the whole class and is never stopped. @JvmStatic is needed because
            // JUnit 5 requires @BeforeAll methods to be static under the default per-method
            // lifecycle.
            System.setProperty("rpc.host", ChainNode.host(ChainNode.start()))
        }
    }
}
