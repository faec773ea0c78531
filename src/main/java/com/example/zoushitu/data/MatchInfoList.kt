/*
 * Groups FootballMatch entries under one businessDate within the football payload.
 */
package com.example.zoushitu.data

data class MatchInfoList(
    val businessDate: String,
    val subMatchList: List<FootballMatch>
)
