// Stand-in for the wallet-connection framework's JSON-RPC client: posts a JSON-RPC 2.0 call to its URL over HTTP.
// The system property rpc.host (e.g. http://127.0.0.1:8899), when set, takes the place of the URL's scheme and host.
package com.connect.common.repo

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONWriter
import org.p2p.solanaj.model.types.RpcResponse
import java.net.HttpURLConnection
import java.net.URI

class RpcRepository(private val url: String) {
    /** Answers the result's JSON text, or the error's code and message; a server that can't be reached throws, as in a real client. */
    fun rpc(method: String, params: List<Any>?): RpcResponse<String> {
        val target = System.getProperty("rpc.host")?.let { it.trimEnd('/') + URI(url).path } ?: url
        val connection = URI(target).toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        val call = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", JSONArray(params ?: emptyList<Any>()))
        connection.outputStream.use { it.write(call.toString().toByteArray()) }
        val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        val error = answer.optJSONObject("error")
        return if (error != null) {
            RpcResponse(error = RpcResponse.Error(error.getInt("code"), error.getString("message")))
        } else {
            RpcResponse(result = JSONWriter.valueToString(answer.opt("result")))
        }
    }
}
