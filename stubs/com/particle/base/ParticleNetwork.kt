// Stand-in for the sign-in and wallet service's entry point: it holds the chain that the host sets and switchChain changes.
package com.particle.base

import network.particle.chains.ChainInfo

object ParticleNetwork {
    var chainInfo: ChainInfo = ChainInfo.ethereum
}
