package com.calmeto.app.data

import android.content.Context
import android.util.Log
import com.calmeto.app.diagnostics.ApiBootstrapClient
import com.calmeto.app.vpn.VpnStateStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

// Email-code verification: builds a JSON POST and decodes the reply. GET requests additionally try the
// read-recovery origins over the primary and default networks.
// Members used here, declared elsewhere in the class:
//   private val JSON_MEDIA_TYPE: MediaType (companion)
//   private fun Request.Builder.headersWithAuth(sessionToken: String?): Request.Builder
//   private fun resolveUrl(path: String): String
//   private fun parseApiMessage(body: String): String
//   private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean
class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context? = null,
) {
    /**
     * ignoreUnknownKeys tolerates extra reply fields, and coerceInputValues replaces a null or
     * unknown enum value with the property default. With explicitNulls off, null properties are
     * left out of request bodies.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
        encodeDefaults = true
    }

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    private val fallbackClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    @Volatile
    private var lastWorkingReadOrigin: String? = null

    /**
     * This is a POST, so it takes the non-GET path below: configured origin only, with a possible
     * second network.
     */
    suspend fun verifyEmailCode(email: String, code: String): EmailVerifyResponse = withContext(Dispatchers.IO) {
        val body = json.encodeToString(EmailCodeBody.serializer(), EmailCodeBody(email, code))
            .toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url(resolveUrl("/api/mobile/auth/email/verify")).headersWithAuth(null)
            .post(body)
            .build()
        executeApiResponse(request)
    }

    private fun executeApiResponse(request: Request): EmailVerifyResponse {
        if (request.method == "GET") {
            // removePrefix leaves a header without "Bearer " unchanged, so any Authorization value
            // counts as a token.
            val readToken = request.header("Authorization")?.removePrefix("Bearer ")
            // The bootstrap read runs first only off-VPN and with a recent route. A null result
            // falls through to the direct origins.
            if (appContext != null && readToken != null && VpnStateStore.state != "connected") {
                val hasRoute = ApiBootstrapClient.recentRouteId(appContext, settings) != null
                if (hasRoute) {
                    ApiBootstrapClient.read(
                        context = appContext,
                        settings = settings,
                        pathAndQuery = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(),
                        sessionToken = readToken,
                    )?.let { data ->
                        val status = data.getInt("status")
                        val body = data.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return try {
                            json.decodeFromString(EmailVerifyResponse.serializer(), body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
            }
            val candidates = ApiOriginPolicy.recoveryOrigins(
                configuredBaseUrl = settings.baseUrl,
                lastWorkingReadOrigin = lastWorkingReadOrigin,
                preferConfiguredFirstRound = false,
            )
            var lastError: IOException? = null
            // With the VPN connected, the default network is tried first.
            val networks = if (VpnStateStore.state == "connected") {
                listOf(fallbackClient, client)
            } else {
                listOf(client, fallbackClient)
            }.distinct()
            for (networkClient in networks) {
                val attemptClient = networkClient.newBuilder()
                    .callTimeout(
                        if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L,
                        TimeUnit.SECONDS,
                    )
                    .build()
                for (candidate in candidates) {
                    val candidateUrl = request.url.newBuilder()
                        .scheme(URI(candidate).scheme)
                        .host(URI(candidate).host)
                        .port(URI(candidate).port.takeIf { it > 0 } ?: 443)
                        .build()
                    val candidateRequest = request.newBuilder().url(candidateUrl).build()
                    try {
                        // Reading the body inside use releases the connection. ApiHttpException is
                        // an IOException, so HTTP failures reach the catch below.
                        val response = attemptClient.newCall(candidateRequest).execute().use { response ->
                            val responseBody = response.body?.string().orEmpty()
                            if (!response.isSuccessful) throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                            try {
                                json.decodeFromString(EmailVerifyResponse.serializer(), responseBody)
                            } catch (_: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        // Kept @Volatile because separate IO calls read and write it. The next GET
                        // passes it to recoveryOrigins.
                        lastWorkingReadOrigin = candidate
                        return response
                    } catch (error: IOException) {
                        lastError = error
                        val kind = error.javaClass.simpleName
                        val status = (error as? ApiHttpException)?.statusCode ?: 0
                        val reason = networkFailureReason(error)
                    val origin = URI(candidate).host
                    val networkKind = if (networkClient == client) "underlying" else "default"
                    Log.w("SatrixApiRecovery", "host=$origin network=$networkKind kind=$kind status=$status cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=$reason")
                        // A status that retryReadStatus rejects propagates at once. Any other
                        // failure moves on to the next candidate, then the next network.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                    }
                }
            }
            // This runs after every direct attempt fails, regardless of VPN state or a recent
            // route.
            if (appContext != null && readToken != null) {
                ApiBootstrapClient.read(
                    context = appContext,
                    settings = settings,
                    pathAndQuery = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(),
                    sessionToken = readToken,
                )?.let { data ->
                    val status = data.getInt("status")
                    val body = data.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                    return try {
                        json.decodeFromString(EmailVerifyResponse.serializer(), body)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // This is reached with a null lastError only when there were no candidates.
            throw lastError ?: IOException("api_unavailable")
        }

        // Non-GET requests stay on the configured origin; only the network is retried.
        try {
            // With the VPN connected, both this attempt and the retry below use fallbackClient.
            return (if (VpnStateStore.state == "connected") fallbackClient else client).newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try {
                    json.decodeFromString(EmailVerifyResponse.serializer(), body)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            // Only errors that shouldRetryWithDefaultNetwork accepts get the second attempt. All
            // others, including HTTP errors it rejects, propagate.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
        }
        return fallbackClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
            try {
                json.decodeFromString(EmailVerifyResponse.serializer(), body)
            } catch (_: Exception) {
                throw ApiProtocolException()
            }
        }
    }
}
