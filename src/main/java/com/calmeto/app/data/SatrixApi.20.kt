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
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

class SatrixApi(
    private val settings: AppSettings,
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    },
    private val appContext: Context? = null,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(0, 1, TimeUnit.MILLISECONDS))
        .build(),
    private val fallbackClient: OkHttpClient = client.newBuilder().build(),
) {
    // Written after a successful read on an IO thread and read by later calls, so writes must be
    // visible across threads.
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    private suspend inline fun <reified T> getWithSessionToken(path: String, sessionToken: String): T = withContext(Dispatchers.IO) {
        val url = resolveUrl(path)
        val request = headersWithAuth(Request.Builder().url(url), sessionToken).get().build()
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            // The stored response is tried before the network only when the VPN is not connected,
            // a token is present and a recent route id exists.
            if (
                token != null &&
                VpnStateStore.state != "connected" &&
                (appContext?.let { ApiBootstrapClient.recentRouteId(it, settings) } != null)
            ) {
                // Cache key is the encoded path plus query: "/v1/me" with query "a=1" gives
                // "/v1/me?a=1"; without a query it is just "/v1/me".
                val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                val cached = ApiBootstrapClient.read(appContext, settings, path, token)
                if (cached != null) {
                    val status = cached.getInt("status")
                    val body = cached.getString("body").orEmpty()
                    // A stored non-200 answer is raised like a live HTTP error.
                    if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                    return@withContext try {
                        json.decodeFromString<T>(body)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }

            val origins = ApiOriginPolicy.recoveryOrigins(
                configuredOrigin = settings.baseUrl,
                lastSuccessfulOrigin = lastWorkingReadOrigin,
                forceRecovery = false,
            )
            var lastFailure: IOException? = null
            // The client order follows the VPN state; distinct() drops the second entry when both
            // clients are the same instance.
            val candidateClients = if (VpnStateStore.state == "connected") {
                listOf(fallbackClient, client)
            } else {
                listOf(client, fallbackClient)
            }
            candidateClients.distinct().forEach { candidateClient ->
                val networkClient = candidateClient.newBuilder()
                    .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS)
                    .build()
                origins.forEach { origin ->
                    val originUri = URI(origin)
                    val originalUrl = request.url
                    // Only scheme, host and port come from the origin; path, query and headers
                    // stay. An origin without a port (URI port -1) gets 443.
                    val requestUrl = originalUrl.newBuilder()
                        .scheme(originUri.scheme)
                        .host(originUri.host)
                        .port(if (originUri.port > 0) originUri.port else 443)
                        .build()
                    val requestWithUrl = request.newBuilder().url(requestUrl).build()
                    try {
                        networkClient.newCall(requestWithUrl).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            if (!response.isSuccessful) {
                                throw ApiHttpException(response.code, body, parseApiMessage(body))
                            }
                            // The origin is remembered only after the body decodes, so it is tried
                            // first next time.
                            return@withContext try {
                                json.decodeFromString<T>(body)
                            } catch (_: Exception) {
                                throw ApiProtocolException()
                            }.also { lastWorkingReadOrigin = origin }
                        }
                    } catch (error: IOException) {
                        lastFailure = error
                        val clientName = if (candidateClient === client) "underlying" else "default"
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${URI(origin).host} network=$clientName kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}",
                        )
                        val status = (error as? ApiHttpException)?.statusCode
                        // A status the policy says not to retry stops all remaining origins and
                        // clients at once.
                        if (status != null && !ApiOriginPolicy.retryReadStatus(status)) throw error
                    }
                }
            }
            // After every network attempt fails, the stored response is used whatever the VPN
            // state or route id.
            if (token != null) {
                val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                val cached = appContext?.let { ApiBootstrapClient.read(it, settings, path, token) }
                if (cached != null) {
                    val status = cached.getInt("status")
                    val body = cached.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                    return@withContext try {
                        json.decodeFromString<T>(body)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // With no IOException recorded, a generic api_unavailable error is raised.
            throw lastFailure ?: IOException("api_unavailable")
        }
        val firstClient = if (VpnStateStore.state == "connected") fallbackClient else client
        // Any I/O failure of the first attempt, including reading or rejecting the response, may fall back to the default network
        try {
            firstClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, body, parseApiMessage(body))
                }
                return@withContext try {
                    json.decodeFromString<T>(body)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            if (!shouldRetryWithDefaultNetwork(error)) throw error
        }
        fallbackClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiHttpException(response.code, body, parseApiMessage(body))
            }
            return@withContext try {
                json.decodeFromString<T>(body)
            } catch (_: Exception) {
                throw ApiProtocolException()
            }
        }
    }

}
