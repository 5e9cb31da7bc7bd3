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
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// This file shows one part of the SatrixApi class: the generic POST helper that sends a
// JSON body, tries the bootstrap client and the read origins, and decodes the reply.
// Members used here but declared elsewhere in the class:
//   private val JSON_MEDIA_TYPE: MediaType
//   private fun parseApiMessage(body: String): String
//   private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean
//   private fun resolveUrl(path: String): String
//   private fun Request.Builder.headersWithAuth(token: String? = null): Request.Builder
// The init code that builds json, client and fallbackClient lives elsewhere in the class.
class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context? = null,
) {
    private val json: Json

    private val client: OkHttpClient

    private val fallbackClient: OkHttpClient

    @Volatile private var lastWorkingReadOrigin: String? = null

    /**
     * Inline with reified T and B so the serializers for the request and reply types are found at
     * compile time. The whole call runs on the IO dispatcher because execute() blocks the thread.
     */
    private suspend inline fun <reified T, reified B> post(
        path: String,
        body: B,
    ): T =
        withContext(Dispatchers.IO) {
            // The body is built from a string, so the same Request can be sent a second time by
            // the retry below.
            val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE)
            val request =
                Request.Builder()
                    .url(resolveUrl(path))
                    .headersWithAuth()
                    .post(requestBody)
                    .build()
            if (request.method == "GET") {
                val authorization = request.header("Authorization")?.removePrefix("Bearer ")
                if (appContext != null && authorization != null && VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                    val target = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" }.orEmpty())
                    val routed = ApiBootstrapClient.read(appContext, settings, target, authorization)
                    if (routed != null) {
                        val status = routed.getInt("status")
                        val body = routed.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try {
                            json.decodeFromString<T>(body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                var lastError: IOException? = null
                val origins = ApiOriginPolicy.recoveryOrigins(
                    activeBaseUrl = settings.baseUrl,
                    lastWorkingBaseUrl = lastWorkingReadOrigin,
                    preferRecentRoute = false,
                )
                val httpClients = if (VpnStateStore.state == "connected") {
                    listOf(fallbackClient, client)
                } else {
                    listOf(client, fallbackClient)
                }.distinct()
                for (httpClient in httpClients) {
                    val clientForRead = httpClient.newBuilder()
                        .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS)
                        .build()
                    for (origin in origins) {
                        val uri = URI(origin)
                        val originRequest = request.newBuilder().url(request.url.newBuilder().scheme(uri.scheme).host(uri.host).port(uri.port.takeIf { it > 0 } ?: 443).build()).build()
                        try {
                            val decoded = clientForRead.newCall(originRequest).execute().use { response ->
                                val responseBody = response.body?.string().orEmpty()
                                if (!response.isSuccessful) {
                                    throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                                }
                                try { json.decodeFromString<T>(responseBody) } catch (_: Exception) { throw ApiProtocolException() }
                            }
                            lastWorkingReadOrigin = origin
                            return@withContext decoded
                        } catch (error: IOException) {
                            lastError = error
                            val host = URI(origin).host
                            val result = if (httpClient == client) "underlying" else "default"
                            val status = (error as? ApiHttpException)?.statusCode ?: 0
                            Log.w("SatrixApiRecovery", "host=$host network=$result kind=${error.javaClass.simpleName} status=$status cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        }
                    }
                }
                if (appContext != null && authorization != null) {
                    val target = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" }.orEmpty())
                    val routed = ApiBootstrapClient.read(appContext, settings, target, authorization)
                    if (routed != null) {
                        val status = routed.getInt("status")
                        val body = routed.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try {
                            json.decodeFromString<T>(body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                throw (lastError ?: IOException("api_unavailable"))
            }

            // While the VPN is connected the first attempt goes through fallbackClient, otherwise
            // through client.
            val firstHttpClient =
                if (VpnStateStore.state == "connected") {
                    fallbackClient
                } else {
                    client
                }

            try {
                // use closes the response on every path, including the throws inside the block.
                firstHttpClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    // The body is read before the status check so that parseApiMessage gets the
                    // server's error text. A missing body reads as an empty string.
                    if (!response.isSuccessful) {
                        throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                    }

                    // Returning from withContext here skips the retry. Any decode failure becomes
                    // ApiProtocolException and its cause is dropped.
                    return@withContext try { json.decodeFromString<T>(responseBody) } catch (_: Exception) { throw ApiProtocolException() }
                }
            } catch (error: IOException) {
                // ApiHttpException is caught here too, since it is an IOException, so non-2xx
                // replies also go through shouldRetryWithDefaultNetwork. When that returns false,
                // the original error reaches the caller unchanged.
                if (!shouldRetryWithDefaultNetwork(error)) throw error
            }

            // Retry once on the default network.
            fallbackClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                // Errors from this second attempt always propagate, because there is no further
                // retry. While the VPN is connected, this attempt uses the same client as the
                // first one.
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                }

                // This value is the result of use, and so the result of the whole call.
                try { json.decodeFromString<T>(responseBody) } catch (_: Exception) { throw ApiProtocolException() }
            }
        }

}
