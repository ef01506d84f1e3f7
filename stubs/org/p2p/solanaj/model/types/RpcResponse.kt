// Stand-in for the Solana library's JSON-RPC response: the result, or the error's code and message.
package org.p2p.solanaj.model.types

class RpcResponse<T>(val result: T? = null, val error: Error? = null) {
    class Error(val code: Int, val message: String)
}
