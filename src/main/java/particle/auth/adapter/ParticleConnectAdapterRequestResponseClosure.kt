/*
 * Runs as a suspending block in a coroutine scope and hands one RPC string response to a
 * RequestCallback. An RPC error's code and message become a custom ConnectError; otherwise the
 * result is passed on unchanged.
 */
package particle.auth.adapter

import com.connect.common.RequestCallback
import com.connect.common.model.ConnectError
import kotlinx.coroutines.CoroutineScope
import org.p2p.solanaj.model.types.RpcResponse

internal class ParticleConnectAdapterRequestResponseClosure(
    private val response: RpcResponse<String>,
    private val callback: RequestCallback,
) : suspend (CoroutineScope) -> Unit {

    /**
     * A non-null error always wins over any result.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if(response.error != null) {
            callback.onError(ConnectError.Custom(response.error.code, response.error.message))
        } else {
            callback.onResponse(response.result)
        }
    }
}
