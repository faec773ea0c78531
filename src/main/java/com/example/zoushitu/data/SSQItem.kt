/*
 * Holds one issue's red and blue numbers as plain integer lists.
 */
package com.example.zoushitu.data

data class SSQItem(val issue: String, val red: List<Int>, val blue: List<Int>)
