// Stand-in for the wallet-connection framework's helpers: address shapes and the adapter's coroutine scope.
package com.connect.common.utils

import com.particle.base.utils.Base58Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AddressUtils {
    private val evmAddress = Regex("0x[0-9a-fA-F]{40}")

    fun isEVMAddress(address: String): Boolean = evmAddress.matches(address)

    fun isSolanaAddress(address: String): Boolean = runCatching { Base58Utils.decode(address).size == 32 }.getOrDefault(false)
}

object ConnectScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default)
