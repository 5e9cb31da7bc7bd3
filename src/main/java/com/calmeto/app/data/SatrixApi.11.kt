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

// Members used here that are declared elsewhere in this class:
//   JSON_MEDIA_TYPE: MediaType (in the private companion object)
//   private fun parseApiMessage(body: String): String
//   private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean
//   private fun resolveUrl(path: String): String
//   private fun Request.Builder.headersWithAuth(sessionToken: String): Request.Builder
class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context?,
    private val json: Json,
    private val fallbackClient: OkHttpClient
) {
    private val client: OkHttpClient = fallbackClient.newBuilder()
        .retryOnConnectionFailure(true)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(18, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Written only after a read succeeds, and passed to recoveryOrigins for later reads. Volatile
     * because reads can run on several IO threads.
     */
    @Volatile private var lastWorkingReadOrigin: String? = null

    /**
     * A POST, so it takes the single-origin path in execute.
     */
    suspend fun renewAwgLease(sessionToken: String): GenericApiResponse =
        postWithSessionToken("/api/mobile/vpn/awg-lease", sessionToken, mapOf("action" to "renew"))

    private suspend inline fun <reified T, reified B> postWithSessionToken(
        path: String,
        sessionToken: String,
        body: B
    ): T = withContext(Dispatchers.IO) {
        val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(resolveUrl(path))
            .headersWithAuth(sessionToken)
            .post(requestBody)
            .build()

        execute<T>(request, client, fallbackClient)
    }

    private inline fun <reified T> execute(
        request: Request,
        primaryClient: OkHttpClient,
        defaultNetworkClient: OkHttpClient
    ): T {
        val isReadRequest = request.method == "GET"
        // Rebuilt for the bootstrap route, for example "/api/x?y=1". With no query there is no
        // "?".
        val pathAndQuery = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "")

        if (isReadRequest) {
            // With no Authorization header, both bootstrap paths are skipped.
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            // While the tunnel is down, reads go through a recently used bootstrap route first.
            if (appContext != null && token != null && VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                ApiBootstrapClient.read(appContext, settings, pathAndQuery, token)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val responseBody = bundle.getString("body").orEmpty()
                    // Any status other than exactly 200 is treated as an HTTP error, including
                    // other 2xx codes.
                    if (status != 200) throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
                    return try {
                        json.decodeFromString<T>(responseBody)
                    } catch (error: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            var primary: IOException? = null
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, allowStatic = false)
            // When the tunnel is connected, the default network goes first; otherwise the
            // underlying client does. distinct() drops the second entry when both are the same
            // instance.
            val networkClients = if (VpnStateStore.state == "connected") listOf(defaultNetworkClient, primaryClient) else listOf(primaryClient, defaultNetworkClient)
            // Each network is tried against every recovery origin before moving on.
            for (networkClient in networkClients.distinct()) {
                // Each attempt is capped at 5 s for /auth/session and 12 s otherwise, so a sweep
                // stays bounded. For example, 2 networks × 3 origins × 12 s gives at most 72 s.
                val boundedClient = networkClient.newBuilder()
                    .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS)
                    .build()
                for (origin in origins) {
                    val parsedOrigin = URI(origin)
                    val originUrl = request.url.newBuilder()
                        .scheme(parsedOrigin.scheme)
                        .host(parsedOrigin.host)
                        .port(if (parsedOrigin.port > 0) parsedOrigin.port else 443)
                        .build()
                    val originRequest = request.newBuilder().url(originUrl).build()
                    val result = try {
                        boundedClient.newCall(originRequest).execute().use { response ->
                            val responseBody = response.body?.string() ?: ""
                            if (!response.isSuccessful) {
                                throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                            }
                            try { json.decodeFromString<T>(responseBody) } catch (error: Exception) { throw ApiProtocolException() }
                        }
                    } catch (error: IOException) {
                        primary = error
                        Log.w("SatrixApiRecovery", "host=${parsedOrigin.host} network=${if (networkClient === primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                        // ApiHttpException is caught here, so it is an IOException. Statuses that
                        // retryReadStatus rejects end the sweep at once; the rest move on to the
                        // next origin.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        continue
                    }
                    lastWorkingReadOrigin = origin
                    return result
                }
            }
            // The last resort does not require a recent bootstrap route. If read returns null, the
            // call falls through to the throw below.
            if (appContext != null && token != null) {
                ApiBootstrapClient.read(appContext, settings, pathAndQuery, token)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val responseBody = bundle.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
                    return try { json.decodeFromString<T>(responseBody) } catch (error: Exception) { throw ApiProtocolException() }
                }
            }
            // Rethrows the last failure seen. "api_unavailable" appears only when no attempt
            // threw, for example when there are no origins.
            throw primary ?: IOException("api_unavailable")
        }

        // Non-GET requests never rotate origins. They get one attempt, plus one retry on the
        // default network if shouldRetryWithDefaultNetwork allows it.
        try {
            (if (VpnStateStore.state == "connected") defaultNetworkClient else primaryClient).newCall(request).execute().use { response ->
                val bodyContent = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, bodyContent, parseApiMessage(bodyContent))
                }
                return try {
                    json.decodeFromString<T>(bodyContent)
                } catch (e: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            // HTTP errors are IOExceptions too, so they also pass through this check.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
        }
        defaultNetworkClient.newCall(request).execute().use { response ->
            val bodyContent = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw ApiHttpException(response.code, bodyContent, parseApiMessage(bodyContent))
            }
            return try {
                json.decodeFromString<T>(bodyContent)
            } catch (e: Exception) {
                throw ApiProtocolException()
            }
        }
    }
}
