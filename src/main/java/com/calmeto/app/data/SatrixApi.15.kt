package com.calmeto.app.data

import android.content.Context

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Posts VPN connection session events. Non-GET requests go through the session client and
// retry on the default network; GET requests try the recovery origins on both clients and
// fall back to the bootstrap client.
// Used here, declared in other parts:
//   private val JSON_MEDIA_TYPE: MediaType
//   private fun headersWithAuth(builder: Request.Builder, token: String? = null): Request.Builder
//   private fun parseApiMessage(body: String): String
//   private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean
//   private fun resolveUrl(path: String): String
class SatrixApi(
    private val settings: AppSettings,
    private val json: Json,
    private val client: OkHttpClient,
    private val sessionClient: OkHttpClient,
    private val fallbackSessionClient: OkHttpClient,
    private val appContext: Context? = null
) {
    /**
     * Written from IO threads and read by later calls; recovery origins start from the last one
     * that answered.
     */
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    suspend fun connectionSession(event: ConnectionSessionEventBody): GenericApiResponse = withContext(Dispatchers.IO) {
        val jsonBody = json.encodeToString(event).toRequestBody(JSON_MEDIA_TYPE)
        val request = headersWithAuth(Request.Builder().url(resolveUrl("/api/client/vpn/sessions")))
            .post(jsonBody)
            .build()

        if (request.method != "GET") {
            return@withContext try {
                // While the VPN is connected, the first attempt goes through the fallback session
                // client.
                val primary = if (com.calmeto.app.vpn.VpnStateStore.state == "connected") fallbackSessionClient else sessionClient
                primary.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    if (!response.isSuccessful) throw ApiHttpException(response.code, raw, parseApiMessage(raw))
                    // Any decode failure is rethrown as ApiProtocolException, so callers handle
                    // one type for unreadable bodies.
                    try { json.decodeFromString<GenericApiResponse>(raw) } catch (_: Exception) { throw ApiProtocolException() }
                }
            } catch (error: IOException) {
                // Only errors this check accepts get a second attempt; any other error propagates
                // unchanged.
                if (!shouldRetryWithDefaultNetwork(error)) throw error
                fallbackSessionClient.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    if (!response.isSuccessful) throw ApiHttpException(response.code, raw, parseApiMessage(raw))
                    try { json.decodeFromString<GenericApiResponse>(raw) } catch (_: Exception) { throw ApiProtocolException() }
                }
            }
        }
        val authorization = request.header("Authorization")
        val token = authorization?.removePrefix("Bearer ")
        // The bootstrap read goes first only off-VPN, with a context, a token and a recent route.
        if (appContext != null && token != null && com.calmeto.app.vpn.VpnStateStore.state != "connected" && com.calmeto.app.diagnostics.ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
            // Keeps the encoded query, so path "/x" with query "a=1" becomes "/x?a=1".
            val relative = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "")
            com.calmeto.app.diagnostics.ApiBootstrapClient.read(appContext, settings, relative, token)?.let { fallback ->
                val inner = fallback.getInt("status"); val raw = fallback.getString("body").orEmpty()
                // Only exactly 200 counts as success here. A null result from read falls through
                // to the origins.
                if (inner != 200) throw ApiHttpException(inner, raw, parseApiMessage(raw))
                return@withContext try { json.decodeFromString<GenericApiResponse>(raw) } catch (_: Exception) { throw ApiProtocolException() }
            }
        }
        val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
        var lastFailure: IOException? = null
        // distinct() drops the second entry when both names refer to one client.
        val networkClients = if (com.calmeto.app.vpn.VpnStateStore.state == "connected") listOf(fallbackSessionClient, sessionClient) else listOf(sessionClient, fallbackSessionClient)
        for (networkClient in networkClients.distinct()) {
            // Paths ending in "/auth/session" get 5 seconds per call; everything else gets 12.
            val timeout = if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L
            val callClient = networkClient.newBuilder().callTimeout(timeout, java.util.concurrent.TimeUnit.SECONDS).build()
            for (origin in origins) {
                val alternate = request.newBuilder().url(request.url.newBuilder().scheme(java.net.URI(origin).scheme).host(java.net.URI(origin).host).port(java.net.URI(origin).port.takeIf { it > 0 } ?: 443).build()).build()
                try {
                    val result = callClient.newCall(alternate).execute().use { response ->
                        val raw = response.body?.string().orEmpty()
                        if (!response.isSuccessful) throw ApiHttpException(response.code, raw, parseApiMessage(raw))
                        try { json.decodeFromString<GenericApiResponse>(raw) } catch (_: Exception) { throw ApiProtocolException() }
                    }
                    // Saved only after the body decoded, so a failing origin is never remembered.
                    lastWorkingReadOrigin = origin
                    return@withContext result
                }
                catch (error: IOException) { lastFailure = error }
                // Reaching here means the call threw, so lastFailure is set.
                val failure = checkNotNull(lastFailure)
                android.util.Log.w("SatrixApiRecovery", "host=${java.net.URI(origin).host} network=${if (networkClient === sessionClient) "underlying" else "default"} kind=${failure.javaClass.simpleName} status=${(failure as? ApiHttpException)?.statusCode ?: 0} cause=${failure.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(failure)}")
                // A status that is not retryable stops every remaining origin and client.
                if (failure is ApiHttpException && !ApiOriginPolicy.retryReadStatus(failure.statusCode)) throw failure
            }
        }
        // Last resort; unlike the first bootstrap read, this ignores VPN state and recent route.
        if (appContext != null && token != null) {
            val relative = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "")
            com.calmeto.app.diagnostics.ApiBootstrapClient.read(appContext, settings, relative, token)?.let { fallback ->
                val inner = fallback.getInt("status"); val raw = fallback.getString("body").orEmpty()
                if (inner != 200) throw ApiHttpException(inner, raw, parseApiMessage(raw))
                return@withContext try { json.decodeFromString<GenericApiResponse>(raw) } catch (_: Exception) { throw ApiProtocolException() }
            }
        }
        // "api_unavailable" is thrown only when no origin was tried.
        throw lastFailure ?: IOException("api_unavailable")
    }

}
