package com.example.zoushitu.activity

// ==================== 数据类 ====================

data class HeaderZone(val id: Int, val color: Int, val bg: Int)
