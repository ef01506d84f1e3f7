/*
 * Turns a batch signing result into a list for a SignAllCallback by parsing the signature field as
 * a JSON array. Failures become a custom ConnectError.
 */
package particle.auth.adapter

import com.connect.common.SignAllCallback
import com.connect.common.model.ConnectError
import com.particle.base.data.ErrorInfo
import com.particle.base.data.SignOutput
import com.particle.base.data.WebServiceCallback
import org.json.JSONArray

class ParticleConnectAdapterSignAllTransactionsArrayClosure(
    private val transactions: Array<String>,
    private val callback: SignAllCallback
) : WebServiceCallback<SignOutput> {

    override fun success(output: SignOutput) {
        val results = JSONArray(output.signature!!)
        val signatureResults = arrayListOf<String>()
        for (i in transactions.indices) {
            // The loop runs over the input size, not the array's. A missing entry comes out as the
            // text "null", and surplus entries are dropped.
            signatureResults.add(results.opt(i).toString())
        }
        callback.onSigned(signatureResults)
    }

    override fun failure(errMsg: ErrorInfo) {
        callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
    }
}
