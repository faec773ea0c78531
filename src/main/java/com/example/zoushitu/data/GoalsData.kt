/*
 * Goals record for one date, with Gson mapping its fields from snake_case JSON keys.
 */
package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

data class GoalsData(
    @SerializedName("match_date")
    val date: String,
    @SerializedName("week_day")
    val weekDay: Int,
    @SerializedName("goals")
    val goals: List<Int>,
    @SerializedName("match_times")
    val matchTimes: List<String?> = List(7) { null }
)
