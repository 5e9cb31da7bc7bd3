package com.calmeto.app.data

import android.content.Context
import android.util.Log
import com.calmeto.app.diagnostics.ApiBootstrapClient
import com.calmeto.app.vpn.VpnStateStore
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context? = null,
    private val json: Json,
    private val fallbackClient: OkHttpClient,
    private val client: OkHttpClient
) {
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    // GET requests try the bootstrap route, then every client against each recovery origin,
    // then the bootstrap route again; other requests use one client with a default-network retry.
    private inline fun <reified T> execute(
        request: Request,
        primaryClient: OkHttpClient = client,
        defaultNetworkClient: OkHttpClient = fallbackClient
    ): T {
        if (request.method == "GET") {
            // Requests without an Authorization header never use the bootstrap route, neither
            // before nor after the direct attempts.
            val bearer = request.header("Authorization")?.removePrefix("Bearer ")
            // The early bootstrap read runs only while the VPN is not connected and a recent route
            // exists; a null result falls through to the direct attempts.
            if (
                appContext != null &&
                bearer != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null
            ) {
                val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                ApiBootstrapClient.read(appContext, settings, path, bearer)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val body = bundle.getString("body") ?: ""
                    if (status != 200) {
                        throw ApiHttpException(status, body, parseApiMessage(body))
                    }
                    return try {
                        json.decodeFromString(body)
                    } catch (error: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }

            val recoveryOrigins = ApiOriginPolicy.recoveryOrigins(
                settings.baseUrl,
                lastWorkingReadOrigin,
                false
            )
            var last: IOException? = null
            // With the VPN connected, the default network is tried first; distinct() drops the
            // second entry when both parameters are the same client, so no attempt is repeated.
            val readClients = if (VpnStateStore.state == "connected") {
                listOf(defaultNetworkClient, primaryClient)
            } else {
                listOf(primaryClient, defaultNetworkClient)
            }.distinct()
            for (clientCandidate in readClients) {
                // The timeout applies per attempt: 5 s for /auth/session, 12 s otherwise. With 2
                // clients and 3 origins, a failing read can take up to 6 × 12 = 72 s.
                val attemptClient = clientCandidate.newBuilder()
                    .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS)
                    .build()
                for (origin in recoveryOrigins) {
                    val originUri = URI(origin)
                    val originRequest = request.newBuilder()
                        .url(
                            request.url.newBuilder()
                                .scheme(originUri.scheme)
                                .host(originUri.host)
                                .port(originUri.port.takeIf { it > 0 } ?: 443)
                                .build()
                        )
                        .build()

                    try {
                        val decoded = attemptClient.newCall(originRequest).execute().use { response ->
                            val body = response.body?.string() ?: ""
                            if (!response.isSuccessful) {
                                throw ApiHttpException(response.code, body, parseApiMessage(body))
                            }
                            try {
                                json.decodeFromString<T>(body)
                            } catch (error: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        // Passed to recoveryOrigins on later reads.
                        lastWorkingReadOrigin = origin
                        return decoded
                    } catch (error: IOException) {
                        last = error
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${URI(origin).host} network=${if (clientCandidate == primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}"
                        )
                        // ApiHttpException is caught here as an IOException; only statuses that
                        // retryReadStatus accepts move on to the next origin or client.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                    }
                }
            }

            // This last bootstrap read skips the VPN-state and recent-route checks.
            if (appContext != null && bearer != null) {
                val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                ApiBootstrapClient.read(appContext, settings, path, bearer)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val body = bundle.getString("body") ?: ""
                    if (status != 200) {
                        throw ApiHttpException(status, body, parseApiMessage(body))
                    }
                    return try {
                        json.decodeFromString(body)
                    } catch (error: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // If nothing recorded a failure, for example with no recovery origins, a generic error
            // is thrown.
            throw last ?: IOException("api_unavailable")
        }
        val useDefaultNetworkFirst = VpnStateStore.state == "connected"
        try {
            val selectedClient = if (useDefaultNetworkFirst) defaultNetworkClient else primaryClient
            selectedClient.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                return try {
                    json.decodeFromString(body)
                } catch (error: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            // Non-GET requests get one retry on the default network, and only for failures that
            // shouldRetryWithDefaultNetwork accepts.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
        }

        defaultNetworkClient.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
            return try {
                json.decodeFromString(body)
            } catch (error: Exception) {
                throw ApiProtocolException()
            }
        }
    }

}
