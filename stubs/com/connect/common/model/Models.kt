// Stand-in for the wallet-connection framework's models: accounts, errors and ready states.
package com.connect.common.model

data class Account(
    val publicAddress: String,
    val name: String,
    val url: String,
    val description: String? = null,
    val icon: List<String>? = null,
)

enum class WalletReadyState { Loadable }

sealed class ConnectError(val message: String?) {
    class Custom(val code: Int, message: String?) : ConnectError(message)
    class System(val exception: Exception) : ConnectError(exception.message)
    class UnSupportWallet : ConnectError("the address does not fit the current chain")
    class UnSupportChain : ConnectError("the current chain is not supported")
    class UnSupportMethod : ConnectError("the method is not supported on the current chain")
    class Disconnected : ConnectError("not connected")
    class Params : ConnectError("invalid parameters")
}
