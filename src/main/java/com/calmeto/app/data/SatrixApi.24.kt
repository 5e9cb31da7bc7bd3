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

// Part of the class SatrixApi. This part sends a request through the primary or
// default-network HTTP client, tries the bootstrap client first when the VPN is
// not connected, walks the recovery origins, and decodes the JSON reply.
// Members used here and declared in other parts of the class:
//   private val JSON_MEDIA_TYPE: MediaType
//   private fun parseApiMessage(body: String): String
//   private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean
//   private fun resolveUrl(path: String): String
//   private fun Request.Builder.headersWithAuth(sessionToken: String): Request.Builder
class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context? = null,
    private val json: Json,
    private val client: OkHttpClient
) {
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    /**
     * Posts body as JSON to path with the session token and decodes the reply as T. It switches to
     * Dispatchers.IO because OkHttp's execute() blocks the calling thread. A non-2xx reply becomes
     * ApiHttpException with status, raw body and parsed message. A reply that does not decode as T
     * becomes ApiProtocolException, and the parser's own error is dropped.
     */
    private suspend inline fun <reified T, reified B> postWithClientsAndSessionToken(
        path: String,
        body: B,
        sessionToken: String,
        primaryClient: OkHttpClient,
        defaultNetworkClient: OkHttpClient
    ): T = withContext(Dispatchers.IO) {
        // Serialization runs before any call is made, so a body that cannot be encoded fails
        // without touching the network.
        val payload = json.encodeToString(body)
        var request = Request.Builder()
            .url(resolveUrl(path))
            .headersWithAuth(sessionToken)
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            if (appContext != null && token != null) {
                if (VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                    ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(), token)?.let { response ->
                        val status = response.getInt("status")
                        val rawBody = response.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, rawBody, parseApiMessage(rawBody))
                        return@withContext try {
                            json.decodeFromString<T>(rawBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
            }
            val path = request.url.encodedPath
            var lastNetworkError: IOException? = null
            val configuredOrigins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            val networkClients = if (VpnStateStore.state == "connected") {
                listOf(defaultNetworkClient, primaryClient)
            } else {
                listOf(primaryClient, defaultNetworkClient)
            }.distinct()
            for (networkClient in networkClients) {
                val readClient = networkClient.newBuilder()
                    .callTimeout(
                        if (path.endsWith("/auth/session")) {
                            5L
                        } else {
                            12L
                        },
                        TimeUnit.SECONDS
                    )
                    .build()
                for (origin in configuredOrigins) {
                    val originalUri = URI(origin)
                    // Keep path and query, swap in the origin's scheme, host and port.
                    val targetUrl = request.url.newBuilder()
                        .scheme(originalUri.scheme)
                        .host(originalUri.host)
                        .port(originalUri.port.takeIf { it > 0 } ?: 443)
                        .build()
                    try {
                        val requestBuilder = request.newBuilder().url(targetUrl)
                        val attemptedRequest = requestBuilder.build()
                        val decoded = readClient.newCall(attemptedRequest).execute().use { response ->
                            val responseBody = response.body?.string().orEmpty()
                            if (!response.isSuccessful) {
                                throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                            }
                            try {
                                json.decodeFromString<T>(responseBody)
                            } catch (_: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        lastWorkingReadOrigin = origin
                        return@withContext decoded
                    } catch (error: IOException) {
                        lastNetworkError = error
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${originalUri.host} network=${if (networkClient === primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}"
                        )
                        if ((error as? ApiHttpException)?.statusCode?.let { !ApiOriginPolicy.retryReadStatus(it) } == true) {
                            throw error
                        }
                    }
                }
            }
            if (appContext != null) {
                token?.let { bearer ->
                    ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(), bearer)?.let { response ->
                        val status = response.getInt("status")
                        val bodyText = response.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, bodyText, parseApiMessage(bodyText))
                        return@withContext try {
                            json.decodeFromString<T>(bodyText)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
            }
            throw lastNetworkError ?: IOException("api_unavailable")
        }
        // VpnStateStore.state is read once here. While it is "connected" the call goes out on the
        // default network, otherwise on the primary client. A state change during the call does
        // not switch routes.
        val httpClient = if (VpnStateStore.state == "connected") defaultNetworkClient else primaryClient
        return@withContext try {
            // A failure to connect or read surfaces as IOException and falls into the catch below.
            // Errors thrown inside the response handling are not caught here unless they are
            // IOExceptions.
            val response = httpClient.newCall(request).execute()
            // use closes the response on every path, including when the status check or decoding
            // throws.
            response.use { value ->
                value.body?.string().orEmpty().let {
                    // The body is read before the status check so the error keeps the server's
                    // text. A missing body counts as an empty string.
                    if (!value.isSuccessful) throw ApiHttpException(value.code, it, parseApiMessage(it))
                    try {
                        json.decodeFromString<T>(it)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
        } catch (error: IOException) {
            // If the first route fails and the error allows it, retry once via the
            // default network; errors from that attempt are thrown.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
            // The same built request is sent again. Its body comes from a String, so OkHttp can
            // write it a second time. When the VPN was connected, this repeats the call on the
            // same default-network client.
            defaultNetworkClient.newCall(request).execute().use { value ->
                val bodyText = value.body?.string().orEmpty()
                if (!value.isSuccessful) throw ApiHttpException(value.code, bodyText, parseApiMessage(bodyText))
                try {
                    json.decodeFromString<T>(bodyText)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
    }
}
