package com.calmeto.app.data

import android.content.Context
import android.util.Log
import com.calmeto.app.diagnostics.ApiBootstrapClient
import com.calmeto.app.vpn.VpnStateStore
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context? = null,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Volatile so a value written by one thread's call is seen by the others.
     */
    @Volatile private var lastWorkingReadOrigin: String? = null

    private inline fun <reified T> execute(
        request: Request,
        primaryClient: OkHttpClient,
        defaultNetworkClient: OkHttpClient,
    ): T {
        if (request.method == "GET") {
            // Null when the header is absent; a value without the "Bearer " prefix is kept
            // unchanged.
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            // Bootstrap is tried first only off-VPN and with a recent route; a null result falls
            // through to direct HTTP.
            if (appContext != null && token != null && VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                ApiBootstrapClient.read(appContext, settings, path, token)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val body = bundle.getString("body").orEmpty()
                    if (status != 200) {
                        throw ApiHttpException(status, body, parseApiMessage(body))
                    }
                    return try {
                        json.decodeFromString<T>(body)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            var lastFailure: IOException? = null
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            // Clients are ordered by VPN state; distinct() drops the second entry when both are
            // the same instance, so it is not tried twice.
            val clients = (if (VpnStateStore.state == "connected") {
                listOf(defaultNetworkClient, primaryClient)
            } else {
                listOf(primaryClient, defaultNetworkClient)
            }).distinct()
            for (client in clients) {
                val clientWithDeadline = client.newBuilder()
                    .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS)
                    .build()
                for (base in origins) {
                    val replacement = URI(base)
                    val recoveryUrl = request.url.newBuilder()
                        .scheme(replacement.scheme).host(replacement.host)
                        .port(replacement.port.takeIf { it > 0 } ?: 443).build()
                    val recoveryRequest = request.newBuilder().url(recoveryUrl).build()
                    try {
                        val value = clientWithDeadline.newCall(recoveryRequest).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                            try { json.decodeFromString<T>(body) } catch (e: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        // Stored so the next read passes this origin to recoveryOrigins.
                        lastWorkingReadOrigin = base
                        return value
                    } catch (error: IOException) {
                        lastFailure = error
                        val failedHost = URI(base).host
                        val networkPath = if (client === primaryClient) "underlying" else "default"
                        Log.w("SatrixApiRecovery", "host=$failedHost network=$networkPath kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                        val httpError = error as? ApiHttpException
                        // HTTP errors are IOExceptions here; a status that retryReadStatus rejects
                        // is thrown at once instead of trying further origins or clients.
                        if (httpError != null && !ApiOriginPolicy.retryReadStatus(httpError.statusCode)) {
                            throw error
                        }
                    }
                }
            }
            // Final fallback after every client and origin failed, run whatever the VPN state is.
            if (appContext != null && token != null) {
                val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                ApiBootstrapClient.read(appContext, settings, path, token)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val body = bundle.getString("body").orEmpty()
                    if (status != 200) {
                        throw ApiHttpException(status, body, parseApiMessage(body))
                    }
                    return try {
                        json.decodeFromString<T>(body)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // lastFailure stays null only if no attempt threw an IOException, for example when
            // origins is empty.
            throw lastFailure ?: IOException("api_unavailable")
        }
        // Non-GET requests keep their own URL and get at most two attempts, the second only if
        // shouldRetryWithDefaultNetwork accepts the failure.
        val initialClient = if (VpnStateStore.state == "connected") defaultNetworkClient else primaryClient
        val failure = try {
            return initialClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try { json.decodeFromString<T>(body) } catch (e: Exception) { throw ApiProtocolException() }
            }
        } catch (error: IOException) { error }
        if (!shouldRetryWithDefaultNetwork(failure)) { throw failure }
        return defaultNetworkClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
            try { json.decodeFromString<T>(body) } catch (e: Exception) { throw ApiProtocolException() }
        }
    }

    private inline fun <reified T> executeWithClient(httpClient: OkHttpClient, request: Request): T {
        return httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
            try { json.decodeFromString<T>(body) } catch (e: Exception) { throw ApiProtocolException() }
        }
    }

    /**
     * Prefers message over error, capped at 300 characters; a body that is not this envelope
     * yields null.
     */
    private fun parseApiMessage(body: String): String? =
        runCatching {
            json.decodeFromString<GenericApiResponse>(body)
        }.getOrNull()?.let { envelope -> (envelope.message ?: envelope.error)?.take(300) }

    private fun createHttpClientBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .dns(FirstPartyDns(Dns.SYSTEM))
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
    }
}
