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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context?,
    private val json: Json,
    private val fallbackClient: OkHttpClient,
    private val client: OkHttpClient
) {
    /**
     * Written only after a response decodes, and read by later calls on other IO threads, so
     * recovery can start from the origin that last worked.
     */
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    // Sends a JSON body with the given session token. GET requests try the bootstrap
    // read route and the recovery origins; other requests fall back to the default
    // network when the primary call fails.
    private suspend inline fun <reified T, reified B : Any> postWithSessionToken(
        path: String,
        body: B,
        sessionToken: String
    ): T = withContext(Dispatchers.IO) {
        val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(resolveUrl(path))
            .headersWithAuth(sessionToken)
            .post(requestBody)
            .build()
        if (request.method == "GET") {
            val bearer = request.header("Authorization")?.removePrefix("Bearer ")
            val ctx = appContext
            // The bootstrap route goes first only while the VPN is not connected and a recent
            // route id exists. Otherwise it is tried only after every direct origin has failed.
            if (ctx != null &&
                bearer != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(ctx, settings) != null
            ) {
                // A "?" is added only when a query exists, e.g. "/v1/items" and "a=1" give
                // "/v1/items?a=1".
                val pathWithQuery = request.url.encodedPath +
                    if (request.url.encodedQuery == null) "" else "?${request.url.encodedQuery}"
                val bundle = ApiBootstrapClient.read(ctx, settings, pathWithQuery, bearer)
                if (bundle != null) {
                    val status = bundle.getInt("status")
                    val bodyText = bundle.getString("body").orEmpty()
                    // A non-200 from the bootstrap route is thrown at once and is not retried on
                    // direct origins.
                    if (status != 200) throw ApiHttpException(status, bodyText, parseApiMessage(bodyText))
                    return@withContext try {
                        json.decodeFromString<T>(bodyText)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            var lastError: IOException? = null
            // distinct() keeps one entry when both clients are the same instance, so no network is
            // tried twice.
            val orderedClients =
                (if (VpnStateStore.state == "connected") {
                    listOf(fallbackClient, client)
                } else {
                    listOf(client, fallbackClient)
                }).distinct()
            orderedClients.forEach { httpClient ->
                val readClient =
                    httpClient.newBuilder()
                        .callTimeout(
                            if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L,
                            TimeUnit.SECONDS
                        )
                        .build()
                origins.forEach { origin ->
                    val uri = URI(origin)
                    val targetUrl =
                        request.url.newBuilder()
                            .scheme(uri.scheme)
                            .host(uri.host)
                            .port(if (uri.port > 0) uri.port else 443)
                            .build()
                    val targetRequest = request.newBuilder().url(targetUrl).build()
                    try {
                        val parsed = readClient.newCall(targetRequest).execute().use { response ->
                            val responseBody = response.body?.string().orEmpty()
                            if (!response.isSuccessful) {
                                // ApiHttpException is caught as an IOException below, so the HTTP
                                // status also decides whether the next origin is tried.
                                throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                            }
                            try {
                                json.decodeFromString<T>(responseBody)
                            } catch (e: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        lastWorkingReadOrigin = origin
                        return@withContext parsed
                    } catch (e: IOException) {
                        lastError = e
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${URI(origin).host} " +
                                "network=${if (httpClient === client) "underlying" else "default"} " +
                                "kind=${e.javaClass.simpleName} " +
                                "status=${(e as? ApiHttpException)?.statusCode ?: 0} " +
                                "cause=${e.cause?.javaClass?.simpleName ?: "none"} " +
                                "reason=${networkFailureReason(e)}"
                        )
                        // Statuses that retryReadStatus rejects stop the whole loop. Others move
                        // on to the next origin and client.
                        if (e is ApiHttpException && !ApiOriginPolicy.retryReadStatus(e.statusCode)) {
                            throw e
                        }
                    }
                }
            }
            if (ctx != null && bearer != null) {
                val pathWithQuery = request.url.encodedPath +
                    if (request.url.encodedQuery == null) "" else "?${request.url.encodedQuery}"
                val bundle = ApiBootstrapClient.read(ctx, settings, pathWithQuery, bearer)
                if (bundle != null) {
                    val status = bundle.getInt("status")
                    val bodyText = bundle.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, bodyText, parseApiMessage(bodyText))
                    return@withContext try {
                        json.decodeFromString<T>(bodyText)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // With no recorded IOException, for example an empty origin list, a generic failure is
            // raised.
            throw lastError ?: IOException("api_unavailable")
        }
        try {
            val primaryClient =
                if (VpnStateStore.state == "connected") fallbackClient else client
            primaryClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                }
                try {
                    json.decodeFromString<T>(responseBody)
                } catch (e: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (e: IOException) {
            // HTTP errors thrown above land here too. The retry sends the same request once; while
            // the VPN is connected, that is the client that already failed.
            if (!shouldRetryWithDefaultNetwork(e)) throw e
            fallbackClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                }
                try {
                    json.decodeFromString<T>(responseBody)
                } catch (decodeError: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
    }

}
