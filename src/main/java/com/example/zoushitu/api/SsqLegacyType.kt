package com.example.zoushitu.api

import com.example.zoushitu.data.SSQData
import com.google.gson.reflect.TypeToken

/**
 * A named subclass fixes the generic argument so Gson sees SSQData.
 */
private class SsqLegacyType : TypeToken<LotteryResponse<SSQData>>()
