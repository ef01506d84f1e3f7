/*
 * Passes a typed-data signing result to a SignCallback. The signature is asserted non-null, so a
 * missing one throws, and a failure's code and message become a custom ConnectError.
 */
package particle.auth.adapter

import com.connect.common.SignCallback
import com.connect.common.model.ConnectError
import com.particle.base.data.ErrorInfo
import com.particle.base.data.SignOutput
import com.particle.base.data.WebServiceCallback

class ParticleConnectAdapterSignTypedDataClosure(
    private val callback: SignCallback
) : WebServiceCallback<SignOutput> {

    override fun success(output: SignOutput) {
        callback.onSigned(output.signature!!)
    }

    override fun failure(errMsg: ErrorInfo) {
        callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
    }
}
