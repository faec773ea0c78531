/*
 * Reaches one backend in two ways. The first is a Retrofit service whose suspend methods decode
 * LotteryResponse envelopes. The second is a set of companion helpers that run blocking
 * HttpURLConnection requests inside Dispatchers.IO. The helpers share one path: query()
 * form-encodes the parameters, open() applies the timeouts and the X-Device-Code header, and
 * readResponseBody() picks the input or error stream by status. The Compat lottery calls parse a
 * 2xx body with a TypeToken and otherwise throw IllegalStateException. legacyGet and sportGet
 * instead wrap the outcome in a Retrofit Response through toResponse. Every connection they open
 * is disconnected in a finally block.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.AuthResponse
import com.example.zoushitu.data.BasketballResponse
import com.example.zoushitu.data.ConfigSessionResponse
import com.example.zoushitu.data.DltData
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.data.FootballResponse
import com.example.zoushitu.data.GoalsData
import com.example.zoushitu.data.KL8Data
import com.example.zoushitu.data.PlData
import com.example.zoushitu.data.PollResponse
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.data.SSQData
import com.example.zoushitu.data.WorldCupTournamentResponse
import com.example.zoushitu.util.NetworkEndpointConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * A named subclass fixes the generic argument so Gson sees SSQData.
 */
private class SsqLegacyType : TypeToken<LotteryResponse<SSQData>>()

/**
 * The backend's routes. The Retrofit service serves the startup prefetch; the companion's calls
 * serve the screens. Every URL starts at NetworkEndpointConfig.apiBaseUrl().
 */
interface LotteryApi {

    /**
     * Unlike getDlt and getQxc, the caller must supply type here. These three return the envelope
     * directly, so Retrofit throws HttpException on a non-2xx status.
     */
    @GET("api/lottery.php")
    suspend fun getPl(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String,
        @Query("limit") limit: Int = 50
    ): LotteryResponse<PlData>

    @GET("api/lottery.php")
    suspend fun getDlt(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "dlt",
        @Query("limit") limit: Int = 50
    ): LotteryResponse<DltData>

    @GET("api/lottery.php")
    suspend fun getQxc(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "qxc",
        @Query("limit") limit: Int = 50
    ): LotteryResponse<QxcData>

    /**
     * This returns a Retrofit Response, so a non-2xx status does not throw; the caller checks
     * isSuccessful and can read errorBody.
     */
    @GET("api/fucai.php")
    suspend fun getKL8(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "kl8",
        @Query("limit") limit: Int = 50
    ): Response<LotteryResponse<KL8Data>>

    /**
     * The default limit is 100 here and for SSQ and FC3D, against 50 for KL8 and the lottery.php
     * routes.
     */
    @GET("api/fucai.php")
    suspend fun getQLC(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "qlc",
        @Query("limit") limit: Int = 100
    ): Response<LotteryResponse<QLCData>>

    @GET("api/fucai.php")
    suspend fun getSSQ(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "ssq",
        @Query("limit") limit: Int = 100
    ): Response<LotteryResponse<SSQData>>

    @GET("api/fucai.php")
    suspend fun getFC3D(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "fc3d",
        @Query("limit") limit: Int = 100
    ): Response<LotteryResponse<FC3DData>>

    companion object {
        // These timeouts apply to both transports: the Retrofit client takes them as Long
        // milliseconds, and each HttpURLConnection takes them as Int.
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 10_000
        // The poll is held open by the server until a configuration arrives or it times out.
        private const val POLL_READ_TIMEOUT_MS = 45_000

        // This one instance backs the Retrofit converter and every manual fromJson call below.
        val gson: Gson = Gson()

        /** Built on first use, so reading it before init() does not fail. */
        val service: LotteryApi by lazy {
            val client = OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                .build()
            // The base URL is read once, when the lazy value is first built; the companion helpers
            // instead read apiBaseUrl() again on every request.
            Retrofit.Builder()
                .baseUrl(NetworkEndpointConfig.apiBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(LotteryApi::class.java)
        }

        /** Builds the service off the caller's thread; every call carries its device code itself. */
        @Suppress("UNUSED_PARAMETER")
        suspend fun init(deviceCode: String) = withContext(Dispatchers.IO) {
            // Reading the lazy property is what triggers the Retrofit build; the value itself is
            // discarded.
            service
            // Returning Unit keeps init's result type Unit rather than LotteryApi.
            Unit
        }

        // Keys and values are URL-encoded as UTF-8, so {"q" to "a b"} becomes "q=a+b". An empty
        // map gives "", and entries keep the map's iteration order.
        private fun query(params: Map<String, String>): String =
            params.entries.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }

        // openConnection does not connect yet, so the timeouts and headers set here still take
        // effect. A blank device code omits X-Device-Code, which is how sportGet sends none.
        private fun open(url: String, deviceCode: String): HttpURLConnection =
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                if (deviceCode.isNotBlank()) setRequestProperty("X-Device-Code", deviceCode)
            }

        /** A GET on the API base; not yet connected, the caller reads responseCode and disconnects. */
        fun openLegacyConnection(path: String, params: Map<String, String>, deviceCode: String): HttpURLConnection {
            val q = query(params)
            // The base and path are joined with no separator, so paths carry no leading slash.
            // With q empty, "api/x.php" gets no trailing "?".
            return open(NetworkEndpointConfig.apiBaseUrl() + path + if (q.isEmpty()) "" else "?$q", deviceCode)
        }

        /** A form POST on the API base; the body is written here, the caller reads responseCode. */
        fun openLegacyPostConnection(path: String, params: Map<String, String>, deviceCode: String): HttpURLConnection =
            open(NetworkEndpointConfig.apiBaseUrl() + path, deviceCode).apply {
                // The method and doOutput must be set before outputStream is requested, because
                // that call connects.
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                // The body is written and closed before the caller reads responseCode, so the
                // request is fully sent at return.
                outputStream.use { it.write(query(params).toByteArray(Charsets.UTF_8)) }
            }

        /** The body of a 2xx answer, else of the error stream; "" when there is none. */
        fun readResponseBody(connection: HttpURLConnection, code: Int): String {
            // On a non-2xx status the body comes from errorStream, which can be null; in that case
            // "" is returned.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // The whole body is decoded as UTF-8, whatever charset the server declares.
            return stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        }

        // Both outcomes become a Retrofit Response, so legacyGet callers handle HTTP errors like
        // Retrofit calls rather than through exceptions. The connection is released in every case.
        private fun <T> toResponse(connection: HttpURLConnection, clazz: Class<T>): Response<T> {
            try {
                val code = connection.responseCode
                val raw = readResponseBody(connection, code)
                // On a 2xx status the body is parsed with the plain class; Gson yields null for an
                // empty body, so body() can be null.
                if (code in 200..299) return Response.success(code, gson.fromJson(raw, clazz))
                val body = ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), raw)
                val rawResponse = okhttp3.Response.Builder()
                    .request(Request.Builder().url(connection.url.toString()).build())
                    .protocol(Protocol.HTTP_1_1)
                    .code(code)
                    .message(connection.responseMessage ?: "HTTP $code")
                    .build()
                return Response.error(body, rawResponse)
            } finally {
                connection.disconnect()
            }
        }

        /** A blocking GET on the API base, as a Retrofit response: error bodies stay readable. */
        fun <T> legacyGet(path: String, params: Map<String, String>, clazz: Class<T>, deviceCode: String): Response<T> =
            toResponse(openLegacyConnection(path, params, deviceCode), clazz)

        /** The same on the sports routes, which sit on the same base and take no device code. */
        fun <T> sportGet(path: String, params: Map<String, String>, clazz: Class<T>): Response<T> =
            toResponse(openLegacyConnection(path, params, ""), clazz)

        /**
         * Same api/auth.php endpoint as activateTrialCompat but with no action parameter; the request runs
         * on Dispatchers.IO.
         */
        suspend fun checkAuthCompat(
            deviceCode: String,
            deviceModel: String,
            androidVersion: String,
            appVersion: String
        ): Response<AuthResponse> = withContext(Dispatchers.IO) {
            // An HTTP error does not throw here; it comes back as a Response with its error body
            // readable.
            legacyGet(
                "api/auth.php",
                linkedMapOf(
                    "device_code" to deviceCode,
                    "device_model" to deviceModel,
                    "android_version" to androidVersion,
                    "app_version" to appVersion
                ),
                AuthResponse::class.java,
                deviceCode
            )
        }

        /**
         * Runs on Dispatchers.IO so the blocking request stays off the caller's thread; linkedMapOf keeps
         * parameter order.
         */
        suspend fun activateTrialCompat(deviceCode: String): Response<TrialResponse> =
            withContext(Dispatchers.IO) {
                // This is the same GET as checkAuthCompat, but with action=activate_trial sent
                // first and only the device code besides.
                legacyGet(
                    "api/auth.php",
                    linkedMapOf(
                        "action" to "activate_trial",
                        "device_code" to deviceCode
                    ),
                    TrialResponse::class.java,
                    deviceCode
                )
            }

        // Unlike the GET helpers, this POSTs device_code as a form body to session/create.php, and
        // the same code also goes as the X-Device-Code header.
        suspend fun createConfigSessionCompat(deviceCode: String): ConfigSessionResponse =
            withContext(Dispatchers.IO) {
                val params = linkedMapOf("device_code" to deviceCode)
                val connection = openLegacyPostConnection(
                    "session/create.php",
                    params,
                    deviceCode
                )
                try {
                    // The body was already sent by openLegacyPostConnection, so this only reads
                    // the answer's status.
                    val code = connection.responseCode
                    val body = readResponseBody(connection, code)
                    val isSuccess = code in 200..299
                    if (isSuccess) {
                        // The anonymous TypeToken subclass keeps the full response type for Gson at
                        // runtime.
                        val sessionResponseType = object : TypeToken<ConfigSessionResponse>() {}.type
                        return@withContext gson.fromJson<ConfigSessionResponse>(body, sessionResponseType)
                    }
                    // Any status outside 200..299 throws; a blank body is reported as "{}".
                    throw IllegalStateException("HTTP $code: ${body.ifBlank { "{}" }}")
                } finally {
                    // Runs after both the return and the throw, so the connection is always disconnected.
                    connection.disconnect()
                }
            }

        suspend fun getDltCompat(deviceCode: String, limit: Int): LotteryResponse<DltData> =
            withContext(Dispatchers.IO) {
                // limit is sent as its decimal text, so 30 becomes "30"; type is fixed to dlt.
                val params = linkedMapOf(
                    "device_code" to deviceCode,
                    "type" to "dlt",
                    "limit" to "$limit"
                )
                // With limit 30 the request is
                // <base>api/lottery.php?device_code=<code>&type=dlt&limit=30.
                val connection = openLegacyConnection("api/lottery.php", params, deviceCode)
                try {
                    // Reading responseCode is what connects and sends the GET; an I/O failure
                    // throws here and still reaches the finally.
                    val code = connection.responseCode
                    val body = readResponseBody(connection, code)
                    val isSuccess = code in 200..299
                    if (isSuccess) {
                        // The TypeToken keeps the DltData type argument that erasure would otherwise drop.
                        val dltResponseType = object : TypeToken<LotteryResponse<DltData>>() {}.type
                        return@withContext gson.fromJson<LotteryResponse<DltData>>(body, dltResponseType)
                    }
                    // Non-2xx codes such as 404 throw with the body text, or "{}" if it is blank.
                    throw IllegalStateException("HTTP $code: ${body.ifBlank { "{}" }}")
                } finally {
                    connection.disconnect()
                }
            }

        // Unlike getDltCompat, type comes from the caller and is sent as given after device_code.
        suspend fun getPlCompat(
            deviceCode: String,
            type: String,
            limit: Int
        ): LotteryResponse<PlData> = withContext(Dispatchers.IO) {
            val connection = openLegacyConnection(
                "api/lottery.php",
                linkedMapOf(
                    "device_code" to deviceCode,
                    "type" to type,
                    "limit" to limit.toString()
                ),
                deviceCode
            )

            try {
                val code = connection.responseCode
                val raw = readResponseBody(connection, code)
                if (code !in 200..299) {
                    // Any status outside 200..299, such as 304, fails here instead of being parsed.
                    throw IllegalStateException("HTTP $code: ${raw.ifBlank { "{}" }}")
                }
                // The parsed envelope is the try's last expression and becomes withContext's
                // result; the finally does not change it.
                gson.fromJson<LotteryResponse<PlData>>(
                    raw,
                    object : TypeToken<LotteryResponse<PlData>>() {}.type
                )
            } finally {
                // Runs in finally, so the connection is released on success, HTTP error, parse failure or
                // cancellation.
                connection.disconnect()
            }
        }

        // This has the same shape as getPlCompat, differing only in the fixed "qxc" type and the
        // parsed element type.
        suspend fun getQxcCompat(
            deviceCode: String,
            limit: Int
        ): LotteryResponse<QxcData> = withContext(Dispatchers.IO) {
            // type is fixed to "qxc", so callers pass only device code and limit; deviceCode also goes to
            // the opener separately.
            val connection = openLegacyConnection(
                "api/lottery.php",
                linkedMapOf(
                    "device_code" to deviceCode,
                    "type" to "qxc",
                    "limit" to limit.toString()
                ),
                deviceCode
            )

            try {
                val code = connection.responseCode
                val raw = readResponseBody(connection, code)
                if (code !in 200..299) {
                    throw IllegalStateException("HTTP $code: ${raw.ifBlank { "{}" }}")
                }
                gson.fromJson<LotteryResponse<QxcData>>(
                    raw,
                    object : TypeToken<LotteryResponse<QxcData>>() {}.type
                )
            } finally {
                connection.disconnect()
            }
        }

        // Because type has a default but limit does not, a caller leaving out type must name
        // limit, as in getKL8Compat(code, limit = 30).
        suspend fun getKL8Compat(
            deviceCode: String,
            type: String = "kl8",
            limit: Int
        ): LotteryResponse<KL8Data> = withContext(Dispatchers.IO) {
            // linkedMapOf keeps device_code, type and limit in insertion order.
            val connection = openLegacyConnection(
                "api/fucai.php",
                linkedMapOf(
                    "device_code" to deviceCode,
                    "type" to type,
                    "limit" to limit.toString()
                ),
                deviceCode
            )

            try {
                val code = connection.responseCode
                val raw = readResponseBody(connection, code)
                if (code !in 200..299) {
                    throw IllegalStateException("HTTP $code: ${raw.ifBlank { "{}" }}")
                }
                // The anonymous TypeToken keeps LotteryResponse<KL8Data> at runtime; a plain class literal
                // would lose KL8Data to erasure.
                gson.fromJson<LotteryResponse<KL8Data>>(
                    raw,
                    object : TypeToken<LotteryResponse<KL8Data>>() {}.type
                )
            } finally {
                connection.disconnect()
            }
        }

        // The same default rule holds here: getFC3DCompat(code, limit = 50) keeps type "fc3d".
        suspend fun getFC3DCompat(
            deviceCode: String,
            type: String = "fc3d",
            limit: Int
        ): LotteryResponse<FC3DData> = withContext(Dispatchers.IO) {
            // Unlike getDltCompat, the type comes from the caller; the map keeps this key order.
            val params = linkedMapOf(
                "device_code" to deviceCode,
                "type" to type,
                "limit" to "$limit"
            )
            val connection = openLegacyConnection("api/fucai.php", params, deviceCode)
            try {
                val code = connection.responseCode
                val body = readResponseBody(connection, code)
                val isSuccess = code in 200..299
                if (isSuccess) {
                    val fc3dResponseType = object : TypeToken<LotteryResponse<FC3DData>>() {}.type
                    return@withContext gson.fromJson<LotteryResponse<FC3DData>>(body, fc3dResponseType)
                }
                // A 500 with an empty body throws "HTTP 500: {}"; finally still disconnects.
                throw IllegalStateException("HTTP $code: ${body.ifBlank { "{}" }}")
            } finally {
                connection.disconnect()
            }
        }

        // This throws IllegalStateException on a non-2xx status, whereas getQLC on the Retrofit
        // service returns the error as a Response.
        suspend fun getQLCCompat(
            deviceCode: String,
            type: String = "qlc",
            limit: Int
        ): LotteryResponse<QLCData> = withContext(Dispatchers.IO) {
            // Same endpoint and keys as the KL8 call; only the type value tells the two requests apart.
            val connection = openLegacyConnection(
                "api/fucai.php",
                linkedMapOf(
                    "device_code" to deviceCode,
                    "type" to type,
                    "limit" to limit.toString()
                ),
                deviceCode
            )

            try {
                val code = connection.responseCode
                val raw = readResponseBody(connection, code)
                if (code !in 200..299) {
                    throw IllegalStateException("HTTP $code: ${raw.ifBlank { "{}" }}")
                }
                // Malformed JSON throws from Gson and propagates unwrapped; the finally block still
                // disconnects.
                gson.fromJson<LotteryResponse<QLCData>>(
                    raw,
                    object : TypeToken<LotteryResponse<QLCData>>() {}.type
                )
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Blocking HTTP work runs on Dispatchers.IO, so callers may invoke this from any dispatcher.
         */
        suspend fun getGoalsCompat(
            deviceCode: String,
            limit: Int
        ): LotteryResponse<GoalsData> = withContext(Dispatchers.IO) {
            // api/goals.php takes no type parameter; only device_code and limit are sent.
            val connection = openLegacyConnection(
                "api/goals.php",
                linkedMapOf(
                    "device_code" to deviceCode,
                    "limit" to limit.toString()
                ),
                deviceCode
            )

            try {
                val code = connection.responseCode
                val raw = readResponseBody(connection, code)
                if (code !in 200..299) {
                    // A blank body is reported as "{}", so the message never ends empty after the colon.
                    throw IllegalStateException("HTTP $code: ${raw.ifBlank { "{}" }}")
                }
                gson.fromJson<LotteryResponse<GoalsData>>(
                    raw,
                    object : TypeToken<LotteryResponse<GoalsData>>() {}.type
                )
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Sends clientCode through sportGet, not the device-code path; the call runs on Dispatchers.IO.
         */
        suspend fun getBasketballMatchesCompat(clientCode: String): Response<BasketballResponse> =
            withContext(Dispatchers.IO) {
                // sportGet sends no X-Device-Code header, and clientCode travels only as a query
                // parameter. A non-2xx status comes back inside the Response.
                sportGet(
                    "gateway/uniform/basketball/getMatchListV1.qry",
                    linkedMapOf("clientCode" to clientCode),
                    BasketballResponse::class.java
                )
            }

        /**
         * Mirrors getBasketballMatchesCompat except for the football match-list path; blocking work stays
         * on Dispatchers.IO.
         */
        suspend fun getFootballMatchesCompat(clientCode: String): Response<FootballResponse> =
            withContext(Dispatchers.IO) {
                // Only the path and the parsed class differ from the basketball call.
                sportGet(
                    "gateway/uniform/football/getMatchListV1.qry",
                    linkedMapOf("clientCode" to clientCode),
                    FootballResponse::class.java
                )
            }

        suspend fun getSSQCompat(deviceCode: String, limit: Int): LotteryResponse<SSQData> =
            withContext(Dispatchers.IO) {
                val connection = openLegacyConnection(
                    "api/fucai.php",
                    linkedMapOf("device_code" to deviceCode, "type" to "ssq", "limit" to "$limit"),
                    deviceCode
                )
                try {
                    val code = connection.responseCode
                    val raw = readResponseBody(connection, code)
                    if (code !in 200..299) {
                        throw IllegalStateException("HTTP $code: ${raw.ifBlank { "{}" }}")
                    }
                    // SsqLegacyType carries the same generic type an anonymous TypeToken would,
                    // here LotteryResponse<SSQData>.
                    gson.fromJson<LotteryResponse<SSQData>>(raw, SsqLegacyType().type)
                } finally {
                    connection.disconnect()
                }
            }

        /** Long poll: the server answers pending, applied or expired. */
        suspend fun pollConfigSessionCompat(sessionId: String, deviceCode: String): PollResponse =
            withContext(Dispatchers.IO) {
                val connection = openLegacyConnection(
                    "session/poll.php",
                    linkedMapOf("session_id" to sessionId, "device_code" to deviceCode),
                    deviceCode
                )
                // This raises the read timeout from open()'s 10 s to 45 s before responseCode
                // connects, so the server can hold the poll open without the read timing out.
                connection.readTimeout = POLL_READ_TIMEOUT_MS
                try {
                    val code = connection.responseCode
                    val raw = readResponseBody(connection, code)
                    if (code !in 200..299) {
                        throw IllegalStateException("HTTP $code: ${raw.ifBlank { "{}" }}")
                    }
                    // PollResponse is not generic, so a class literal is enough for Gson.
                    gson.fromJson(raw, PollResponse::class.java)
                } finally {
                    connection.disconnect()
                }
            }

        // With an empty map the URL gets no query string, and sportGet adds no device header.
        suspend fun getWorldCupChampionOddsCompat(): Response<WorldCupTournamentResponse> =
            withContext(Dispatchers.IO) {
                sportGet(
                    "gateway/uniform/worldcup/getChampionOddsV1.qry",
                    linkedMapOf(),
                    WorldCupTournamentResponse::class.java
                )
            }

        // This matches the champion-odds call except for the final-odds path.
        suspend fun getWorldCupFinalOddsCompat(): Response<WorldCupTournamentResponse> =
            withContext(Dispatchers.IO) {
                sportGet(
                    "gateway/uniform/worldcup/getFinalOddsV1.qry",
                    linkedMapOf(),
                    WorldCupTournamentResponse::class.java
                )
            }
    }
}
