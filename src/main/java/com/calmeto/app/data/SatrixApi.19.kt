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
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

// The suspending read path performs a call, tries the bootstrap client and recovery
// origins, and decodes the JSON body into the requested type. Members used here and
// declared elsewhere in the class:
// private fun parseApiMessage(body: String): String
// private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean
// private fun resolveUrl(path: String): String
// private fun headersWithAuth(builder: Request.Builder, authToken: String? = null): Request.Builder
class SatrixApi(
    private val settings: AppSettings,
    private val json: Json,
    private val client: OkHttpClient,
    private val fallbackClient: OkHttpClient,
    private val appContext: Context? = null,
) {
    /**
     * Written by the IO threads that run reads and read by later calls, so each call sees the last
     * origin that worked.
     */
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    // ── HTTP internals ────────────────────────────────────────────────────────

    private suspend inline fun <reified T> get(path: String): T = withContext(Dispatchers.IO) {
        val request = headersWithAuth(Request.Builder().url(resolveUrl(path))).get().build()
        val normalClient = client
        val directClient = fallbackClient
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            val bootstrapContext = appContext
            val bootstrapPath = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            // The bootstrap path is tried first only when a token is present, the VPN is not
            // connected and a recent route exists.
            if (
                bootstrapContext != null &&
                token != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(bootstrapContext, settings) != null
            ) {
                // A null result falls through to the direct origin attempts below.
                ApiBootstrapClient.read(bootstrapContext, settings, bootstrapPath, token)?.let { response ->
                    val status = response.getInt("status")
                    val body = response.getString("body").orEmpty()
                    // A non-200 bootstrap status is final and skips the origin attempts.
                    if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                    return@withContext try {
                        json.decodeFromString<T>(body)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            var lastFailure: IOException? = null
            // With the VPN connected the fallback client goes first. distinct() stops a client
            // passed as both arguments from running twice.
            val candidates = if (VpnStateStore.state == "connected") {
                listOf(directClient, normalClient)
            } else {
                listOf(normalClient, directClient)
            }.distinct()
            for (candidate in candidates) {
                // Session checks give up after 5 seconds so a dead route is abandoned quickly, and
                // other reads get 12.
                val timeoutSeconds = if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L
                val attemptClient = candidate.newBuilder()
                    .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .build()
                for (origin in origins) {
                    val attempt = try {
                        val attemptRequest = request.newBuilder()
                            .url(request.url.newBuilder().scheme(URI(origin).scheme).host(URI(origin).host).port(URI(origin).port.takeIf { it > 0 } ?: 443).build())
                            .build()
                        attemptClient.newCall(attemptRequest).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            // HTTP errors are caught below as IOException, so a retryable status
                            // moves on to the next origin.
                            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                            try {
                                json.decodeFromString<T>(body)
                            } catch (e: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                    } catch (error: IOException) {
                        lastFailure = error
                        val network = if (candidate === normalClient) "underlying" else "default"
                        val status = (error as? ApiHttpException)?.statusCode ?: 0
                        val cause = error.cause?.javaClass?.simpleName ?: "none"
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${URI(origin).host} network=$network kind=${error.javaClass.simpleName} " +
                                "status=$status cause=$cause reason=${networkFailureReason(error)}",
                        )
                        // A status that retryReadStatus rejects is rethrown at once instead of
                        // trying more origins or clients.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        continue
                    }
                    // Stored only on success, so the recovery order next time starts from this
                    // origin.
                    lastWorkingReadOrigin = origin
                    return@withContext attempt
                }
            }
            // Last resort: unlike the first bootstrap attempt, this one ignores VPN state and
            // recent-route checks.
            if (bootstrapContext != null && token != null) {
                ApiBootstrapClient.read(bootstrapContext, settings, bootstrapPath, token)?.let { response ->
                    val status = response.getInt("status")
                    val body = response.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                    return@withContext try {
                        json.decodeFromString<T>(body)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // lastFailure stays null only when no attempt was made, for example when there are no
            // origins.
            throw lastFailure ?: IOException("api_unavailable")
        }

        try {
            val attemptClient = if (VpnStateStore.state == "connected") {
                directClient
            } else {
                normalClient
            }
            attemptClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try {
                    json.decodeFromString<T>(body)
                } catch (e: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            if (!shouldRetryWithDefaultNetwork(error)) throw error
            directClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try {
                    json.decodeFromString<T>(body)
                } catch (e: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
    }

}
