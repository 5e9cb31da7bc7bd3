package com.calmeto.app.data

import android.content.Context
import android.util.Log
import com.calmeto.app.diagnostics.ApiBootstrapClient
import com.calmeto.app.vpn.VpnStateStore
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * ignoreUnknownKeys lets responses carry extra fields without failing decoding. appContext may be
 * null.
 */
class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context? = null,
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true },
) {
    // Built with direct = true; the recovery log labels calls through it as the "default" network.
    private val fallbackClient: OkHttpClient = AppHttpFactory.create(settings.baseUrl, direct = true)
    private val client: OkHttpClient = AppHttpFactory.create(settings.baseUrl, direct = false)
    // Written from IO-dispatcher threads and read by later calls on other threads, so writes must
    // be visible across threads.
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    // Runs on the IO dispatcher; a failed call is retried on the default network when allowed.
    suspend fun telegramLogin(token: String): EmailVerifyResponse = withContext(Dispatchers.IO) {
        executeVerify(
            TelegramLoginBody(token),
            "/api/mobile/auth/telegram",
        )
    }

    // Returns the decoded response or throws ApiHttpException, ApiProtocolException or an
    // IOException. It never returns null.
    private fun executeVerify(
        body: TelegramLoginBody,
        path: String,
    ): EmailVerifyResponse {
        // Encoded with the same Json instance used to decode responses.
        val rawBody = json.encodeToString(TelegramLoginBody.serializer(), body)
        val request = headersWithAuth(Request.Builder().url(resolveUrl(path)), null)
            .post(rawBody.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            if (
                appContext != null && token != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null
            ) {
                ApiBootstrapClient.read(
                    appContext,
                    settings,
                    request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(),
                    token
                )?.let {
                    val status = it.getInt("status"); val raw = it.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, raw, parseApiMessage(raw))
                    return try { json.decodeFromString(EmailVerifyResponse.serializer(), raw) } catch (_: Exception) { throw ApiProtocolException() }
                }
            }
            var lastError: IOException? = null
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            val clients = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
            for (apiClient in clients.distinct()) {
                val attemptClient = apiClient.newBuilder().callTimeout(
                    if (request.url.encodedPath.endsWith("/auth/session")) 5 else 12,
                    TimeUnit.SECONDS
                ).build()
                for (origin in origins) {
                    val parsed = URI(origin)
                    val recoveryRequest = request.newBuilder().url(
                        request.url.newBuilder()
                            .scheme(parsed.scheme)
                            .host(parsed.host)
                            .port(if (parsed.port > 0) parsed.port else 443)
                            .build()
                    ).build()
                    try {
                        return attemptClient.newCall(recoveryRequest).execute().use { res ->
                            val raw = res.body?.string().orEmpty()
                            if (!res.isSuccessful) throw ApiHttpException(
                                res.code, raw, parseApiMessage(raw)
                            )
                            try {
                                json.decodeFromString(
                                    EmailVerifyResponse.serializer(), raw
                                )
                            } catch (error: Exception) { throw ApiProtocolException() }
                        }.also { lastWorkingReadOrigin = origin }
                    } catch (error: IOException) {
                        lastError = error
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${parsed.host} " +
                                "network=${if (apiClient === client) "underlying" else "default"} " +
                                "kind=${error.javaClass.simpleName} " +
                                "status=${(error as? ApiHttpException)?.statusCode ?: 0} " +
                                "cause=${error.cause?.javaClass?.simpleName ?: "none"} " +
                                "reason=${networkFailureReason(error)}"
                        )
                        if (
                            error is ApiHttpException &&
                            !ApiOriginPolicy.retryReadStatus(error.statusCode)
                        ) throw error
                    }
                }
            }
            if (appContext != null && token != null) {
                ApiBootstrapClient.read(
                    appContext,
                    settings,
                    request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(),
                    token
                )?.let {
                    val status = it.getInt("status"); val raw = it.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, raw, parseApiMessage(raw))
                    return try { json.decodeFromString(EmailVerifyResponse.serializer(), raw) } catch (_: Exception) { throw ApiProtocolException() }
                }
            }
            throw lastError ?: IOException("api_unavailable")
        }
        // While the VPN state is "connected" the first attempt goes through the direct client;
        // otherwise it goes through the non-direct one. Any IOException, including an HTTP error
        // or decode failure of that type, lands in the catch below.
        return try {
            (if (VpnStateStore.state == "connected") fallbackClient else client).newCall(request).execute().use { res ->
                val raw = res.body?.string().orEmpty()
                // A non-2xx status keeps the raw body and the parsed message so callers can show
                // the server's reason.
                if (!res.isSuccessful) throw ApiHttpException(res.code, raw, parseApiMessage(raw))
                // An empty or malformed body fails decoding and surfaces as ApiProtocolException,
                // dropping the original cause.
                try {
                    json.decodeFromString(EmailVerifyResponse.serializer(), raw)
                } catch (e: Exception) { throw ApiProtocolException() }
            }
        } catch (error: IOException) {
            // Only errors that shouldRetryWithDefaultNetwork accepts get a second attempt; all
            // others reach the caller unchanged.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
            // The retry always uses fallbackClient and resends the same request. The body was
            // built from a string, so it can be written again. A failure here is not caught again.
            fallbackClient.newCall(request).execute().use { res ->
                val raw = res.body?.string().orEmpty()
                if (!res.isSuccessful) throw ApiHttpException(res.code, raw, parseApiMessage(raw))
                try {
                    json.decodeFromString(EmailVerifyResponse.serializer(), raw)
                } catch (e: Exception) { throw ApiProtocolException() }
            }
        }
    }

}
