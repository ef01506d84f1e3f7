// Stand-in for the wallet-connection framework's manager: the current chain type, read from the service's chain.
package com.connect.common

import com.particle.base.ParticleNetwork
import com.particle.base.model.ChainType

object ConnectManager {
    val chainType: ChainType
        get() = ParticleNetwork.chainInfo.chainType
}
