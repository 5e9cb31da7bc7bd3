package com.calmeto.app.data

import android.content.Context
import android.util.Log
import com.calmeto.app.diagnostics.ApiBootstrapClient
import com.calmeto.app.vpn.VpnStateStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

class SatrixApi(
    private val settings: AppSettings,
    private val json: Json,
    private val client: OkHttpClient,
    private val appContext: Context? = null,
) {
    /**
     * This is written from IO-dispatcher threads and read by later calls, so it is marked
     * volatile.
     */
    @Volatile private var lastWorkingReadOrigin: String? = null

    // Sends [body] as JSON to [path] and decodes the reply as [T]. GET requests go through
    // ApiBootstrapClient and the recovery origins on both networks; other requests are retried
    // on the default network when shouldRetryWithDefaultNetwork allows it.
    private suspend inline fun <reified T, reified B> postWithClients(
        path: String,
        body: B,
        primaryClient: OkHttpClient,
        defaultNetworkClient: OkHttpClient,
    ): T = withContext(Dispatchers.IO) {
        val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE)
        val request = headersWithAuth(Request.Builder().url(resolveUrl(path)))
            .post(requestBody)
            .build()
        when (request.method) {
            "GET" -> {
                val token = request.header("Authorization")?.removePrefix("Bearer ")
                // The bootstrap route is tried first only when the VPN is down and a route was
                // used recently. If read returns null, the direct attempts follow.
                if (
                    appContext != null &&
                    token != null &&
                    VpnStateStore.state != "connected" &&
                    ApiBootstrapClient.recentRouteId(appContext, settings) != null
                ) {
                    val bootstrapPath = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    ApiBootstrapClient.read(appContext, settings, bootstrapPath, token)?.let { response ->
                        val status = response.getInt("status")
                        val responseBody = response.getString("body").orEmpty()
                        // Only status 200 counts as success here, while direct calls accept any
                        // 2xx.
                        if (status != 200) throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
                        return@withContext try {
                            json.decodeFromString<T>(responseBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
                var failure: IOException? = null
                // With the VPN connected, the default network is tried before the primary one.
                // distinct() removes the second pass when both are the same client.
                val networkClients = if (VpnStateStore.state == "connected") {
                    listOf(defaultNetworkClient, primaryClient)
                } else {
                    listOf(primaryClient, defaultNetworkClient)
                }.distinct()
                for (readClient in networkClients) {
                    // Each attempt gets its own call timeout: 5 s for /auth/session and 12 s
                    // otherwise. Two clients and three origins can take up to 6 × 12 s before the
                    // bootstrap fallback runs.
                    val attemptClient = readClient.newBuilder()
                        .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS)
                        .build()
                    for (origin in origins) {
                        val originUri = URI(origin)
                        try {
                            // URI.port is -1 when the origin names no port, and that case maps to
                            // 443 whatever the scheme is.
                            val alternateUrl = request.url.newBuilder()
                                .scheme(originUri.scheme)
                                .host(originUri.host)
                                .port(originUri.port.takeIf { it > 0 } ?: 443)
                                .build()
                            val alternateRequest = request.newBuilder().url(alternateUrl).build()
                            // lastWorkingReadOrigin is set only after the body has decoded, so an
                            // origin whose reply fails to decode is not remembered.
                            return@withContext attemptClient.newCall(alternateRequest).execute().use { response ->
                                val responseBody = response.body?.string().orEmpty()
                                if (!response.isSuccessful) throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                                try {
                                    json.decodeFromString<T>(responseBody)
                                } catch (_: Exception) {
                                    throw ApiProtocolException()
                                }
                            }.also { lastWorkingReadOrigin = origin }
                        } catch (error: IOException) {
                            failure = error
                            Log.w(
                                "SatrixApiRecovery",
                                "host=${originUri.host} network=${if (readClient == primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}",
                            )
                            // An HTTP error that retryReadStatus rejects ends the whole read at
                            // once. Other failures fall through to the next origin, then the next
                            // network.
                            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        }
                    }
                }
                // As a last resort the bootstrap route is tried even without a recent route id.
                if (appContext != null && token != null) {
                    val bootstrapPath = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    ApiBootstrapClient.read(appContext, settings, bootstrapPath, token)?.let { response ->
                        val status = response.getInt("status")
                        val responseBody = response.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
                        return@withContext try {
                            json.decodeFromString<T>(responseBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                // failure stays null when no origin was attempted.
                throw failure ?: IOException("api_unavailable")
            }
            else -> try {
                (if (VpnStateStore.state == "connected") defaultNetworkClient else primaryClient)
                    .newCall(request)
                    .execute()
                    .use { response ->
                        val responseBody = response.body?.string().orEmpty()
                        if (!response.isSuccessful) throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                        try {
                            json.decodeFromString<T>(responseBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
            } catch (error: IOException) {
                // The retry always uses defaultNetworkClient. When the VPN is connected, the first
                // attempt already went through that client, so the same network is tried twice.
                if (!shouldRetryWithDefaultNetwork(error)) throw error
                defaultNetworkClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                    try {
                        json.decodeFromString<T>(responseBody)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
        }
    }
}
