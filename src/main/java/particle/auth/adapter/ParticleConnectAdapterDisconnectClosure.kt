package particle.auth.adapter

import com.connect.common.DisconnectCallback
import com.connect.common.model.ConnectError
import com.particle.base.model.ResultCallback

class ParticleConnectAdapterDisconnectClosure(
    private val callback: DisconnectCallback,
): ResultCallback {

    /**
     * Any failure is reported as Disconnected; no code or message is passed on.
     */
    override fun failure() {
        callback.onError(ConnectError.Disconnected())
    }

    override fun success() {
        callback.onDisconnected()
    }
}
