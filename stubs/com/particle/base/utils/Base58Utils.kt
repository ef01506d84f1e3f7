// Stand-in for the sign-in and wallet service's Base58 helper, handing on to the served Base58.
package com.particle.base.utils

import io.github.novacrypto.base58.Base58

object Base58Utils {
    fun encode(bytes: ByteArray): String = Base58.base58Encode(bytes)

    fun decode(text: String): ByteArray = Base58.base58Decode(text)
}
