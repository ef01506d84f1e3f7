// Stand-in for the sign-in and wallet service's results and callbacks.
package com.particle.base.data

data class ErrorInfo(val message: String, val code: Int)

data class SignOutput(val signature: String?)

class WebOutput

class WalletCreateOutput

interface WebServiceCallback<T> {
    fun success(output: T)
    fun failure(errMsg: ErrorInfo)
}
