// Stand-in for the Solana library's transaction type, handed in by the host: a transaction that encodes to Base58.
package org.p2p.solanaj.core

interface ITransactionData {
    fun encode(): String
}
