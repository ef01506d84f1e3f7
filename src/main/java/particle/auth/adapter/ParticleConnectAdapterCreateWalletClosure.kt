/*
 * Bridges a wallet-creation web-service callback to a ConnectCallback: success builds an Account
 * from the signed-in user's wallet, and failure passes the service's error code and message on as
 * a custom ConnectError.
 */
package particle.auth.adapter

import com.connect.common.ConnectCallback
import com.connect.common.ConnectManager
import com.connect.common.model.Account
import com.connect.common.model.ConnectError
import com.particle.base.ParticleNetwork
import com.particle.base.data.ErrorInfo
import com.particle.base.data.WalletCreateOutput
import com.particle.base.data.WebServiceCallback
import com.particle.network.ParticleNetworkAuth.getUserInfo

class ParticleConnectAdapterCreateWalletClosure(
    private val callback: ConnectCallback,
    private val adapter: ParticleConnectAdapter,
) : WebServiceCallback<WalletCreateOutput> {
    override fun success(output: WalletCreateOutput) {
        // Both the user info and the wallet for the current chain type are asserted non-null, so
        // if either is missing this throws instead of reporting an error.
        val userInfo = ParticleNetwork.getUserInfo()!!
        val account = Account(userInfo.getWallet(ConnectManager.chainType)!!.publicAddress,
            adapter.name,
            adapter.url,
            null,
            listOf(adapter.icon)
        )
        callback.onConnected(account)
    }

    override fun failure(errMsg: ErrorInfo) {
        callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
    }

}
