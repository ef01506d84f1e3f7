// Stand-in for the sign-in and wallet service's models: chains, users and their wallets, login settings.
package com.particle.base.model

enum class ChainType(val value: String) { EVM("evm_chain"), Solana("solana") }

enum class MobileWCWalletName { Particle }

enum class LoginType { EMAIL }

enum class SupportAuthType(val value: Int) { ALL(0xFFFF) }

class LoginPrompt

interface ResultCallback {
    fun success()
    fun failure()
}

class UserInfo(val wallets: MutableList<Wallet> = mutableListOf()) {
    class Wallet(val chainName: String, val publicAddress: String)

    fun getWallet(chainType: ChainType): Wallet? = wallets.firstOrNull { it.chainName == chainType.value }
}
