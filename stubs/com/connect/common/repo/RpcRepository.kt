// Stand-in for the wallet-connection framework's JSON-RPC client.
package com.connect.common.repo

import org.p2p.solanaj.model.types.RpcResponse

class RpcRepository(private val url: String) {
    fun rpc(method: String, params: List<Any>?): RpcResponse<String> = RpcResponse(error = RpcResponse.Error(-1, "no chain node at $url"))
}
