// Stand-in for a chain's JSON-RPC node, on loopback with the JDK's HTTP server. Each call's result says which chain
// (the URL's path), method and params reached it; a call with a blank method gets the error -32601 "Method not found".
package chainnode

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

object ChainNode {
    /** Starts the node on the given port (0: any free one); the caller stops it. */
    fun start(port: Int = 0): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            val call = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
            val method = call.optString("method")
            val answer = JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id"))
            if (method.isBlank()) {
                answer.put("error", JSONObject().put("code", -32601).put("message", "Method not found"))
            } else {
                val params = call.optJSONArray("params") ?: JSONArray()
                answer.put("result", JSONObject().put("chain", exchange.requestURI.path.trim('/')).put("method", method).put("params", params))
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /** The value for the rpc.host setting that points the adapter's requests at this node. */
    fun host(server: HttpServer) = "http://${server.address.hostString}:${server.address.port}"
}
