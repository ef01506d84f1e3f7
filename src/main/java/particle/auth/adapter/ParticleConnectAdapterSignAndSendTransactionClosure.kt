/*
 * Passes a sign-and-send service result to a TransactionCallback. The signature goes on unchecked,
 * so it may be null, and a failure's code and message become a custom ConnectError.
 */
package particle.auth.adapter

import com.connect.common.TransactionCallback
import com.connect.common.model.ConnectError
import com.particle.base.data.ErrorInfo
import com.particle.base.data.SignOutput
import com.particle.base.data.WebServiceCallback

class ParticleConnectAdapterSignAndSendTransactionClosure(
    private val callback: TransactionCallback
) : WebServiceCallback<SignOutput> {

    override fun success(output: SignOutput) {
        callback.onTransaction(output.signature)
    }

    override fun failure(errMsg: ErrorInfo) {
        callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
    }
}
