/*
 * Holds a draw whose numbers arrive as one comma-separated string, and turns it into an FC3DItem
 * with the issue and at most three parsed digits.
 */
package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

data class FC3DData(
    @SerializedName("issue_no")
    val issueNo: String,
    @SerializedName("numbers")
    val numbers: String,
    @SerializedName("draw_date")
    val drawDate: String?,
    @SerializedName("sales")
    val sales: Double = 0.0
) {
    fun getNumList(): List<Int> {
        // For example, " 3, x,5,7,9" gives [3,5,7]: parts that do not parse are dropped before
        // take.
        return numbers.split(",")
            .mapNotNull { it.trim().toIntOrNull() } // 转成 Int
            .take(3) // 最多取前3个
    }
    fun toFC3DItem(): com.example.zoushitu.data.FC3DItem {
        return com.example.zoushitu.data.FC3DItem(
            issue = issueNo,
            nums = getNumList()
        )
    }
}
