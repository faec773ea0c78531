/*
 * Raw KL8 draw record; toKL8Item derives the cleaned number list.
 */
package com.example.zoushitu.data

data class KL8Data(
    val issue_no: String = "",
    val numbers: String? = null,
    val sales: Long = 0,
    val prize_pool: Double = 0.0,
    val prizePool: Double = 0.0
) {
    /**
     * Null numbers yield an empty list; e.g. "5,x,81,3" gives [3, 5].
     */
    fun toKL8Item(): KL8Item = KL8Item(
        issue = issue_no,
        nums = (numbers ?: "")
            .split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it in 1..80 }
            .sorted()
    )
    
    /**
     * Prefers prize_pool when positive, else falls back to prizePool.
     */
    val actualPrizePool: Double get() = if (prize_pool > 0) prize_pool else prizePool
}
