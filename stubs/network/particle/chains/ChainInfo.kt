// Stand-in for the chain list: the two chains the adapter names.
package network.particle.chains

import com.particle.base.model.ChainType

class ChainInfo(val id: Long, val name: String, val chainType: ChainType) {
    companion object {
        val ethereum = ChainInfo(1, "Ethereum", ChainType.EVM)
        val solana = ChainInfo(101, "Solana", ChainType.Solana)
    }
}
