// Stand-in for the wallet-connection framework's callbacks and config type, as the adapter calls them.
package com.connect.common

import com.connect.common.model.Account
import com.connect.common.model.ConnectError

interface ConnectConfig

interface ErrorCallback {
    fun onError(error: ConnectError)
}

interface ConnectCallback : ErrorCallback {
    fun onConnected(account: Account)
}

interface DisconnectCallback : ErrorCallback {
    fun onDisconnected()
}

interface RequestCallback : ErrorCallback {
    fun onResponse(response: String?)
}

interface SignCallback : ErrorCallback {
    fun onSigned(signature: String?)
}

interface SignAllCallback : ErrorCallback {
    fun onSigned(signatures: List<String>)
}

interface TransactionCallback : ErrorCallback {
    fun onTransaction(transactionId: String?)
}
