/*
 * Holds the football payload as a list of MatchInfoList groups.
 */
package com.example.zoushitu.data

data class FootballValue(
    val matchInfoList: List<MatchInfoList>
)
