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

class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context? = null,
) {
    private val json = Json
    private val client = OkHttpClient()
    private val fallbackClient = OkHttpClient.Builder().build()
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    /**
     * Sends the session-authenticated approval for a shared QR token on the IO dispatcher.
     * Reads retry across origins and networks before falling back to the bootstrap route;
     * other requests retry once on the default network when the first attempt fails.
     */
suspend fun approveSharedQr(publicToken: String, sessionToken: String): SharedQrApproveResponse =
        withContext(Dispatchers.IO) {
            // Built once and reused unchanged by the retry below, so both attempts send the same
            // URL, headers and body.
            val request = Request.Builder()
                .url(resolveUrl("/api/v1/device-auth/mobile-approve"))
                .headersWithAuth(sessionToken)
                .post(
                    json.encodeToString(SharedQrApproveBody.serializer(), SharedQrApproveBody(publicToken))
                        .toRequestBody(JSON_MEDIA_TYPE),
                ).build()
            if (request.method == "GET") {
                val token = request.header("Authorization")?.removePrefix("Bearer ")
                if (
                    appContext != null &&
                    token != null &&
                    VpnStateStore.state != "connected" &&
                    ApiBootstrapClient.recentRouteId(appContext, settings) != null
                ) {
                    val bootstrapPath = request.url.encodedPath +
                        request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    val bootstrap = ApiBootstrapClient.read(appContext, settings, bootstrapPath, token)
                    if (bootstrap != null) {
                        val status = bootstrap.getInt("status")
                        val body = bootstrap.getString("body") ?: ""
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try {
                            json.decodeFromString(SharedQrApproveResponse.serializer(), body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                val origins = ApiOriginPolicy.recoveryOrigins(
                    settings.baseUrl,
                    lastWorkingReadOrigin,
                    false,
                )
                var lastFailure: IOException? = null
                val candidates = (
                    if (VpnStateStore.state == "connected") {
                        listOf(fallbackClient, client)
                    } else {
                        listOf(client, fallbackClient)
                    }
                ).distinct()
                for (candidate in candidates) {
                    val timedCandidate = candidate.newBuilder()
                        .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS)
                        .build()
                    for (origin in origins) {
                        val originUrl = URI(origin)
                        val routed = request.url.newBuilder()
                            .scheme(originUrl.scheme)
                            .host(originUrl.host)
                            .port(if (originUrl.port > 0) originUrl.port else 443)
                            .build()
                        val routedRequest = request.newBuilder().url(routed).build()
                        try {
                            timedCandidate.newCall(routedRequest).execute().use {
                                val body = it.body?.string().orEmpty()
                                if (!it.isSuccessful) {
                                    throw ApiHttpException(it.code, body, parseApiMessage(body))
                                }
                                val decoded = try {
                                    json.decodeFromString(SharedQrApproveResponse.serializer(), body)
                                } catch (_: Exception) {
                                    throw ApiProtocolException()
                                }
                                lastWorkingReadOrigin = origin
                                return@withContext decoded
                            }
                        } catch (existing: IOException) {
                            lastFailure = existing
                            Log.w(
                                "SatrixApiRecovery",
                                "host=${originUrl.host} network=${if (candidate == client) "underlying" else "default"} kind=${existing.javaClass.simpleName} status=${(existing as? ApiHttpException)?.statusCode ?: 0} cause=${existing.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(existing)}",
                            )
                            if (existing is ApiHttpException && !ApiOriginPolicy.retryReadStatus(existing.statusCode)) {
                                throw existing
                            }
                        }
                    }
                }
                if (appContext != null && token != null) {
                    val bootstrapPath = request.url.encodedPath +
                        request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    val bootstrap = ApiBootstrapClient.read(appContext, settings, bootstrapPath, token)
                    if (bootstrap != null) {
                        val status = bootstrap.getInt("status")
                        val body = bootstrap.getString("body") ?: ""
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try {
                            json.decodeFromString(SharedQrApproveResponse.serializer(), body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                throw lastFailure ?: IOException("api_unavailable")
            }
            // When VpnStateStore reports "connected", fallbackClient makes the first attempt; in
            // any other state only the plain client is tried first.
            val clients = if (VpnStateStore.state == "connected") {
                listOf(fallbackClient, client)
            } else {
                listOf(client)
            }
            // runCatching turns any failure of the first attempt (HTTP status, undecodable body or
            // I/O) into a value. Because runCatching is inline, a success leaves through
            // return@withContext, so whatever reaches the next statement is always an error.
            val first = runCatching {
                // The body is read before the status check so that error bodies still reach
                // ApiHttpException and parseApiMessage. A missing body becomes "".
                clients[0].newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, body, parseApiMessage(body))
                }
                // Any decoding failure is reported as ApiProtocolException, and the parser's own
                // message is not kept.
                return@withContext try {
                    json.decodeFromString(SharedQrApproveResponse.serializer(), body)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
                }
            }.getOrElse { firstError -> firstError }
            // Only IOExceptions that shouldRetryWithDefaultNetwork accepts get a second attempt.
            // The retry always goes through fallbackClient, whichever client made the first
            // attempt.
            if (first is IOException && shouldRetryWithDefaultNetwork(first)) {
                // Failures of this second attempt propagate directly, and the first error is
                // dropped.
                fallbackClient.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw ApiHttpException(response.code, body, parseApiMessage(body))
                    }
                    return@withContext try {
                        json.decodeFromString(SharedQrApproveResponse.serializer(), body)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // Anything not retried is rethrown unchanged, including ApiProtocolException and
            // non-IO errors caught by runCatching.
            throw first
        }

}
