// Stand-in for the wallet-connection framework's adapter interfaces, with the members the adapter overrides.
package com.connect.common

import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.Account
import com.connect.common.model.WalletReadyState
import com.particle.base.data.WebOutput
import com.particle.base.data.WebServiceCallback
import com.particle.base.iaa.FeeMode
import com.particle.base.model.ChainType
import com.particle.base.model.ResultCallback
import com.particle.base.model.UserInfo
import network.particle.chains.ChainInfo
import org.p2p.solanaj.core.ITransactionData

interface IConnectAdapter {
    val name: String
    val icon: String
    val url: String
    val supportChains: List<ChainType>
    val readyState: WalletReadyState

    fun getAccounts(): List<Account>
    fun <T : ConnectConfig> connect(config: T?, callback: ConnectCallback)
    fun disconnect(publicAddress: String, callback: DisconnectCallback)
    fun connected(publicAddress: String): Boolean
    fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback)
    fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean
    fun request(publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback)
    fun signAndSendTransaction(publicAddress: String, transaction: ITransactionData, callback: TransactionCallback, chainId: Long? = null)
    fun signAndSendTransaction(publicAddress: String, transaction: String, callback: TransactionCallback, chainId: Long? = null)
    fun signTransaction(publicAddress: String, transaction: ITransactionData, callback: SignCallback, chainId: Long? = null)
    fun signTransaction(publicAddress: String, transaction: String, callback: SignCallback, chainId: Long? = null)
    fun signAllTransactions(publicAddress: String, transactions: List<ITransactionData>, callback: SignAllCallback, chainId: Long? = null)
    fun signAllTransactions(publicAddress: String, transactions: Array<String>, callback: SignAllCallback, chainId: Long? = null)
    fun signMessage(publicAddress: String, message: String, callback: SignCallback, chainId: Long? = null)
    fun signTypedData(publicAddress: String, data: String, callback: SignCallback, chainId: Long? = null)
}

interface IParticleConnectAdapter {
    fun signAndSendTransaction(publicAddress: String, transaction: String, feeMode: FeeMode, callback: TransactionCallback, chainId: Long? = null)
    fun getUserInfo(): UserInfo?
    fun openAccountAndSecurity(callback: WebServiceCallback<WebOutput>?)
    fun switchChain(chain: ChainInfo, callback: ResultCallback)
    fun signMessageUnique(publicAddress: String, message: String, callback: SignCallback)
    fun signTypedDataUnique(publicAddress: String, data: String, callback: SignCallback)
}
