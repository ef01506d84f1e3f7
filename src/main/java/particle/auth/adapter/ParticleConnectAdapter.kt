/*
 * Adapts the ParticleNetworkAuth login and signing service to the IConnectAdapter and
 * IParticleConnectAdapter interfaces, so it can be listed and driven like other wallets. Most
 * methods read the shared ConnectManager.chainType to choose between EVM and Solana behaviour. The
 * signing methods first pass through checkWallet, which rejects a wrongly formatted address or a
 * logged-out session. Each WebServiceCallback success or failure is turned into the matching
 * connect callback, and failures become ConnectError.Custom carrying the service's code and
 * message. Generic JSON-RPC calls skip the auth service and go through an RpcRepository on a
 * background coroutine.
 */
package particle.auth.adapter

import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.DisconnectCallback
import com.connect.common.ErrorCallback
import com.connect.common.IConnectAdapter
import com.connect.common.IParticleConnectAdapter
import com.connect.common.RequestCallback
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.TransactionCallback
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.eip4361.Web3jSignatureVerifier
import com.connect.common.model.Account
import com.connect.common.model.ConnectError
import com.connect.common.model.WalletReadyState
import com.connect.common.repo.RpcRepository
import com.connect.common.utils.AddressUtils
import com.connect.common.utils.ConnectScope
import com.particle.base.ParticleNetwork
import com.particle.base.data.ErrorInfo
import com.particle.base.data.SignOutput
import com.particle.base.data.WebOutput
import com.particle.base.data.WebServiceCallback
import com.particle.base.iaa.FeeMode
import com.particle.base.model.ChainType
import com.particle.base.model.MobileWCWalletName
import com.particle.base.model.ResultCallback
import com.particle.base.model.UserInfo
import com.particle.base.utils.Base58Utils
import com.particle.network.ParticleNetworkAuth
import com.particle.network.SignTypedDataVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.particle.chains.ChainInfo
import org.json.JSONArray
import org.p2p.solanaj.core.ITransactionData
import org.p2p.solanaj.utils.TweetNaclFast
import org.p2p.solanaj.utils.crypto.Base64Utils

/**
 * One adapter instance serves both chain families; which one is active is decided per call from
 * ConnectManager.chainType, except for the RPC endpoint, which is fixed when the instance is
 * built.
 */
class ParticleConnectAdapter : IConnectAdapter, IParticleConnectAdapter {
    override val name: String = MobileWCWalletName.Particle.name
    override val icon: String = "https://static.particle.network/wallet-icons/Particle.png"
    override val url: String = "https://particle.network"
    /**
     * request checks the current chain type against this list, so only EVM and Solana get through
     * to the RPC repository.
     */
    override val supportChains: List<ChainType> = listOf(ChainType.EVM, ChainType.Solana)
    override val readyState: WalletReadyState = WalletReadyState.Loadable
    /**
     * The chain type is read once, when the property is initialised, so the Solana or EVM endpoint
     * stays with this instance even if ConnectManager.chainType changes afterwards.
     */
    private val rpcRepository = if (ConnectManager.chainType == ChainType.Solana) RpcRepository("https://rpc.particle.network/solana/") else {
        RpcRepository("https://rpc.particle.network/evm-chain/")
    }

    /**
     * Reports at most one error and returns false after it, so callers only need to return. The
     * address format is checked before the login state: on Solana, an EVM-style 0x address fails
     * with UnSupportWallet even when no one is logged in.
     */
    private fun checkWallet(publicAddress: String, callback: ErrorCallback): Boolean {
        if (ConnectManager.chainType == ChainType.Solana) {
            if (!AddressUtils.isSolanaAddress(publicAddress)) {
                callback.onError(ConnectError.UnSupportWallet())
                return false
            }
        } else {
            if (!AddressUtils.isEVMAddress(publicAddress)) {
                callback.onError(ConnectError.UnSupportWallet())
                return false
            }
        }
        // connected ignores the address and only checks the login state, so any well-formed
        // address passes while a session exists.
        if (!connected(publicAddress)) {
            callback.onError(ConnectError.Disconnected())
            return false
        }
        return true
    }

    override fun getAccounts(): List<Account> {
        // With no logged-in user the result is empty. Otherwise only wallets whose chainName
        // equals the current chain type's value are kept, so a user with EVM and Solana wallets
        // yields one account per matching wallet.
        val wallets = ParticleNetworkAuth.getUserInfo(ParticleNetwork)?.wallets?.filter { it.chainName == ConnectManager.chainType.value } ?: return emptyList()
        return wallets.map { Account(it.publicAddress, this.name, this.url, icon = listOf(icon)) }
    }

    /**
     * Takes one of three paths. With no user, it logs in. With a user but no wallet for the
     * current chain, it creates one. With a wallet, it reports it at once. Every path ends in
     * exactly one onConnected or onError.
     */
    override fun <T : ConnectConfig> connect(config: T?, callback: ConnectCallback) {
        if (ParticleNetworkAuth.getUserInfo(ParticleNetwork) == null) {
            // A null config, or a config of another ConnectConfig type, falls back to a default
            // ParticleConnectConfig rather than failing.
            val particleConfig = config as? ParticleConnectConfig ?: ParticleConnectConfig()
            ParticleNetworkAuth.login(
                ParticleNetwork,
                particleConfig.loginType,
                particleConfig.phoneOrEmailAccount,
                particleConfig.supportAuthTypeValues,
                particleConfig.prompt,
                object : WebServiceCallback<UserInfo> {
                    override fun success(output: UserInfo) {
                        // The login output is not used; the user and the wallet for the current
                        // chain are read again from ParticleNetworkAuth, and both must be present
                        // after a successful login.
                        val userInfo = ParticleNetworkAuth.getUserInfo(ParticleNetwork)!!
                        val wallet = userInfo.getWallet(ConnectManager.chainType)!!
                        callback.onConnected(Account(wallet.publicAddress, name, url, icon = listOf(icon)))
                    }

                    override fun failure(errMsg: ErrorInfo) {
                        callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                    }
                },
            )
        } else {
            val wallet = ParticleNetworkAuth.getUserInfo(ParticleNetwork)?.getWallet(chainType = ConnectManager.chainType)
            if (wallet == null) {
                // Any chain type other than EVM creates a Solana wallet.
                val chainInfo = if (ConnectManager.chainType == ChainType.EVM) ChainInfo.ethereum else ChainInfo.solana
                ParticleNetworkAuth.createWallet(
                    ParticleNetwork,
                    chainInfo,
                    object : WebServiceCallback<UserInfo> {
                        override fun success(output: UserInfo) {
                            // As after login, the created wallet is looked up again for the
                            // current chain rather than taken from the callback output.
                            val userInfo = ParticleNetworkAuth.getUserInfo(ParticleNetwork)!!
                            val createdWallet = userInfo.getWallet(ConnectManager.chainType)!!
                            callback.onConnected(Account(createdWallet.publicAddress, name, url, icon = listOf(icon)))
                        }

                        override fun failure(errMsg: ErrorInfo) {
                            callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                        }
                    },
                )
            } else {
                callback.onConnected(Account(wallet.publicAddress, name, url, icon = listOf(icon)))
            }
        }
    }

    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        // Disconnecting while already logged out succeeds at once without calling the service, and
        // the address argument is not used on either path.
        if (!ParticleNetworkAuth.isLogin(ParticleNetwork)) {
            callback.onDisconnected()
            return
        }
        ParticleNetworkAuth.fastLogout(ParticleNetwork, object : ResultCallback {
            override fun success() {
                callback.onDisconnected()
            }

            override fun failure() {
                // A failed logout is reported as Disconnected, not as a Custom error with the
                // service's details.
                callback.onError(ConnectError.Disconnected())
            }
        })
    }

    override fun connected(publicAddress: String): Boolean {
        return ParticleNetworkAuth.isLogin(ParticleNetwork)
    }

    fun connected(): Boolean {
        return ParticleNetworkAuth.isLogin(ParticleNetwork)
    }

    override fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback) {
        // The same EIP-4361 message is encoded as Base58 for Solana and as hex for EVM, then
        // signed through signMessage, so checkWallet applies to login as well.
        val msg = if (ConnectManager.chainType == ChainType.Solana) message.toBase58() else message.toHex()
        signMessage(publicAddress, msg, callback)
    }

    override fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean {
        // The scheme is chosen from the address format, not from ConnectManager.chainType. Any
        // address that is not an EVM address is treated as a Base58 Ed25519 public key, with a
        // Base64 signature checked against the message's UTF-8 bytes.
        return if (AddressUtils.isEVMAddress(publicAddress)) {
            Web3jSignatureVerifier.verifySignature(publicAddress, signedMessage, originalMessage)
        } else {
            // Verification needs only the public key, so the secret key is an empty array.
            val signer = TweetNaclFast.Signature(Base58Utils.decode(publicAddress), byteArrayOf())
            val signature = Base64Utils.decode(signedMessage)
            val messageBytes = originalMessage.toByteArray()
            signer.detached_verify(messageBytes, signature)
        }
    }

    /**
     * The publicAddress is not used; the call goes straight to the RPC repository for the endpoint
     * chosen at construction.
     */
    override fun request(publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        // This outer try only covers starting the coroutine. Failures inside it are caught by the
        // inner try and reported on the main thread.
        try {
            ConnectScope.launch(Dispatchers.IO) {
                val response = try {
                    rpcRepository.rpc(method, params)
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
                    // Returning here ends the coroutine after the error, so onResponse is never
                    // called as well.
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    val error = response.error
                    // A JSON-RPC error object takes precedence: when it is present, the result is
                    // ignored, even if it is also set.
                    if (error != null) {
                        callback.onError(ConnectError.Custom(error.code, error.message))
                    } else {
                        callback.onResponse(response.result)
                    }
                }
            }
        } catch (e: Exception) {
            callback.onError(ConnectError.System(e))
        }
    }

    @Deprecated("use signAndSendTransaction(transaction:String)")
    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: TransactionCallback,
        chainId: Long?,
    ) {
        // Encodes the transaction to its string form and forwards it to the overload that takes a
        // chainId.
        signAndSendTransaction(publicAddress, transaction.encode(), callback, chainId)
    }

    /**
     * This overload passes the fee mode to the service and does not forward chainId.
     */
    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        feeMode: FeeMode,
        callback: TransactionCallback,
        chainId: Long?,
    ) {
        if (!checkWallet(publicAddress, callback)) return
        ParticleNetworkAuth.signAndSendTransaction(ParticleNetwork, transaction, object : WebServiceCallback<SignOutput> {
            override fun success(output: SignOutput) {
                callback.onTransaction(output.signature)
            }

            override fun failure(errMsg: ErrorInfo) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        }, feeMode)
    }

    /**
     * Same flow as the fee-mode overload, but the chainId is forwarded instead of a fee mode.
     */
    override fun signAndSendTransaction(publicAddress: String, transaction: String, callback: TransactionCallback, chainId: Long?) {
        if (!checkWallet(publicAddress, callback)) return
        ParticleNetworkAuth.signAndSendTransaction(ParticleNetwork, transaction, object : WebServiceCallback<SignOutput> {
            override fun success(output: SignOutput) {
                callback.onTransaction(output.signature)
            }

            override fun failure(errMsg: ErrorInfo) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        }, chainId)
    }

    override fun signTransaction(publicAddress: String, transaction: ITransactionData, callback: SignCallback, chainId: Long?) {
        // Encodes the transaction and delegates to the string overload without the chainId.
        signTransaction(publicAddress, transaction.encode(), callback)
    }

    /**
     * Only Solana transactions reach the service. Because the wallet check runs first, an invalid
     * address gets UnSupportWallet even on EVM, where the method itself is unsupported.
     */
    override fun signTransaction(publicAddress: String, transaction: String, callback: SignCallback, chainId: Long?) {
        if (!checkWallet(publicAddress, callback)) return
        if (ConnectManager.chainType == ChainType.EVM) {
            callback.onError(ConnectError.UnSupportMethod())
            return
        }
        ParticleNetworkAuth.signTransaction(ParticleNetwork, transaction, object : WebServiceCallback<SignOutput> {
            override fun success(output: SignOutput) {
                callback.onSigned(output.signature)
            }

            override fun failure(errMsg: ErrorInfo) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }

    /**
     * Checks run in a fixed order: wallet and session, then chain (EVM rejected), then an empty
     * list (Params). So an empty list on EVM reports UnSupportMethod.
     */
    override fun signAllTransactions(
        publicAddress: String,
        transactions: List<ITransactionData>,
        callback: SignAllCallback,
        chainId: Long?,
    ) {
        if (!checkWallet(publicAddress, callback)) return
        if (ConnectManager.chainType == ChainType.EVM) {
            callback.onError(ConnectError.UnSupportMethod())
            return
        }
        if (transactions.isEmpty()) {
            callback.onError(ConnectError.Params())
            return
        }
        // Each transaction is encoded to its string form before the batch is sent as one request.
        ParticleNetworkAuth.signAllTransactions(ParticleNetwork, transactions.map { it.encode() }, object : WebServiceCallback<SignOutput> {
            override fun success(output: SignOutput) {
                // the signatures come back as a JSON array in the same order as the transactions
                val array = JSONArray(output.signature)
                // A response of ["sigA","sigB"] becomes listOf("sigA", "sigB") for two
                // transactions.
                callback.onSigned(List(array.length()) { array.getString(it) })
            }

            override fun failure(errMsg: ErrorInfo) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }

    /**
     * Same checks and response parsing as the ITransactionData overload; the strings are already
     * encoded and are sent as they are.
     */
    override fun signAllTransactions(publicAddress: String, transactions: Array<String>, callback: SignAllCallback, chainId: Long?) {
        if (!checkWallet(publicAddress, callback)) return
        if (ConnectManager.chainType == ChainType.EVM) {
            callback.onError(ConnectError.UnSupportMethod())
            return
        }
        if (transactions.isEmpty()) {
            callback.onError(ConnectError.Params())
            return
        }
        ParticleNetworkAuth.signAllTransactions(
            ParticleNetwork,
            transactions.toList(),
            object : WebServiceCallback<SignOutput> {
                override fun success(output: SignOutput) {
                    // the signatures come back as a JSON array in the same order as the transactions
                    val array = JSONArray(output.signature)
                    callback.onSigned(List(array.length()) { array.getString(it) })
                }

                override fun failure(errMsg: ErrorInfo) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            },
        )
    }

    /**
     * No chain restriction applies, so both EVM and Solana messages are signed. The chainId is
     * passed through to the service.
     */
    override fun signMessage(publicAddress: String, message: String, callback: SignCallback, chainId: Long?) {
        if (!checkWallet(publicAddress, callback)) return
        ParticleNetworkAuth.signMessage(ParticleNetwork, message, object : WebServiceCallback<SignOutput> {
            override fun success(output: SignOutput) {
                callback.onSigned(output.signature)
            }

            override fun failure(errMsg: ErrorInfo) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        }, chainId)
    }

    /**
     * Typed data is EVM-only and always uses version V4; Solana is rejected after the wallet
     * check.
     */
    override fun signTypedData(publicAddress: String, data: String, callback: SignCallback, chainId: Long?) {
        if (!checkWallet(publicAddress, callback)) return
        if (ConnectManager.chainType == ChainType.Solana) {
            callback.onError(ConnectError.UnSupportMethod())
            return
        }
        ParticleNetworkAuth.signTypedData(ParticleNetwork, data, SignTypedDataVersion.V4, object : WebServiceCallback<SignOutput> {
            override fun success(output: SignOutput) {
                callback.onSigned(output.signature)
            }

            override fun failure(errMsg: ErrorInfo) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }

    /**
     * Returns whatever ParticleNetworkAuth currently holds; this is null before login, which is
     * the case connect uses to decide whether to log in.
     */
    override fun getUserInfo(): UserInfo? {
        return ParticleNetworkAuth.getUserInfo(ParticleNetwork)
    }

    /**
     * The optional callback is passed through unchanged, with no wallet or login check here.
     */
    override fun openAccountAndSecurity(callback: WebServiceCallback<WebOutput>?) {
        ParticleNetworkAuth.openAccountAndSecurity(ParticleNetwork, callback)
    }

    /**
     * Delegates directly without checkWallet; the result comes only through the ResultCallback.
     */
    override fun switchChain(chain: ChainInfo, callback: ResultCallback) {
        ParticleNetworkAuth.switchChain(ParticleNetwork, chain, callback)
    }

    /**
     * Like signMessage, this has no chain restriction, but it takes no chainId.
     */
    override fun signMessageUnique(publicAddress: String, message: String, callback: SignCallback) {
        if (!checkWallet(publicAddress, callback)) return
        ParticleNetworkAuth.signMessageUnique(ParticleNetwork, message, object : WebServiceCallback<SignOutput> {
            override fun success(output: SignOutput) {
                callback.onSigned(output.signature)
            }

            override fun failure(errMsg: ErrorInfo) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }

    /**
     * Mirrors signTypedData but requests V4Unique; Solana is rejected the same way.
     */
    override fun signTypedDataUnique(publicAddress: String, data: String, callback: SignCallback) {
        if (!checkWallet(publicAddress, callback)) return
        if (ConnectManager.chainType == ChainType.Solana) {
            callback.onError(ConnectError.UnSupportMethod())
            return
        }
        ParticleNetworkAuth.signTypedData(ParticleNetwork, data, SignTypedDataVersion.V4Unique, object : WebServiceCallback<SignOutput> {
            override fun success(output: SignOutput) {
                callback.onSigned(output.signature)
            }

            override fun failure(errMsg: ErrorInfo) {
                callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
            }
        })
    }
}
