package com.calmeto.app.data

import android.content.Context
import android.util.Log
import com.calmeto.app.diagnostics.ApiBootstrapClient
import com.calmeto.app.vpn.VpnStateStore
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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
    private val client: OkHttpClient,
) {
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    suspend fun telemetry(events: List<MobileTelemetryEvent>, sessionToken: String): GenericApiResponse = withContext(Dispatchers.IO) {
        val bodyJson = json.encodeToString(MobileTelemetryBatchBody(events = events)).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(resolveUrl("/api/mobile/telemetry/events"))
            .headersWithAuth(sessionToken)
            .post(bodyJson)
            .build()
        executeTelemetry(request)
    }

    private fun executeTelemetry(request: Request): GenericApiResponse {
        val primaryClient = client
        val defaultNetworkClient = fallbackClient
        // Only GET requests get past this branch; any other method is sent once per network and is
        // never replayed against other origins or through the bootstrap reader.
        if (request.method != "GET") {
            try {
                // While the VPN reports connected, the default network client is used first.
                val preferDefaultNetwork = VpnStateStore.state == "connected"
                return (if (preferDefaultNetwork) defaultNetworkClient else primaryClient).newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw ApiHttpException(response.code, body, parseApiMessage(body))
                    }
                    try {
                        json.decodeFromString(GenericApiResponse.serializer(), body)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            } catch (error: IOException) {
                // HTTP error responses are caught here too, because the read loop below treats
                // ApiHttpException as an IOException.
                if (shouldRetryWithDefaultNetwork(error)) {
                    return defaultNetworkClient.newCall(request).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            throw ApiHttpException(response.code, body, parseApiMessage(body))
                        }
                        try {
                            json.decodeFromString(GenericApiResponse.serializer(), body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                throw error
            }
        }
        var lastFailure: IOException? = null
        val token = request.header("Authorization")?.removePrefix("Bearer ")
        // The bootstrap route is tried first only while the VPN is not connected and a recent
        // route id exists.
        val protectedBootstrap = token != null && appContext != null && VpnStateStore.state != "connected" &&
            ApiBootstrapClient.recentRouteId(appContext, settings) != null
        if (appContext != null && token != null && protectedBootstrap) {
            val bootstrapPath = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            val bootstrapResponse = ApiBootstrapClient.read(appContext, settings, bootstrapPath, token)
            if (bootstrapResponse != null) {
                // Any status other than exactly 200 is treated as an error, including other 2xx
                // codes.
                val status = bootstrapResponse.getInt("status")
                val body = bootstrapResponse.getString("body").orEmpty()
                if (status != 200) {
                    throw ApiHttpException(status, body, parseApiMessage(body))
                }
                return try {
                    json.decodeFromString(GenericApiResponse.serializer(), body)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
        val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
        val preferDefaultNetwork = VpnStateStore.state == "connected"
        // distinct() drops the second entry when both clients are the same instance, so each
        // origin is tried once.
        val readClients = (if (preferDefaultNetwork) listOf(defaultNetworkClient, primaryClient) else listOf(primaryClient, defaultNetworkClient)).distinct()
        readClients.forEach { activeClient ->
            val transportClient = activeClient.newBuilder()
                .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS)
                .build()
            origins.forEach { origin ->
                val base = URI(origin)
                val recovered = request.url.newBuilder()
                    .scheme(base.scheme)
                    .host(base.host)
                    .port(base.port.takeIf { it > 0 } ?: 443)
                    .build()
                val recoveredRequest = request.newBuilder().url(recovered).build()
                try {
                    val result = transportClient.newCall(recoveredRequest).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            throw ApiHttpException(response.code, body, parseApiMessage(body))
                        }
                        try {
                            json.decodeFromString(GenericApiResponse.serializer(), body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                    // The next call passes this origin to recoveryOrigins.
                    lastWorkingReadOrigin = origin
                    return result
                } catch (error: IOException) {
                    // The status is logged as 0 for failures that are not HTTP errors.
                    Log.w("SatrixApiRecovery", "host=${base.host} network=${if (activeClient === primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${error.networkFailureReason()}")
                    // Retryable statuses go on to the next origin or client, but any other HTTP
                    // status ends the whole loop at once.
                    if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) {
                        throw error
                    }
                    lastFailure = error
                }
            }
        }
        // As a last resort, bootstrap is tried whatever the VPN state or recent route.
        if (appContext != null && token != null) {
            val bootstrapPath = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            val bootstrapResponse = ApiBootstrapClient.read(appContext, settings, bootstrapPath, token)
            if (bootstrapResponse != null) {
                val status = bootstrapResponse.getInt("status")
                val body = bootstrapResponse.getString("body").orEmpty()
                if (status != 200) {
                    throw ApiHttpException(status, body, parseApiMessage(body))
                }
                return try {
                    json.decodeFromString(GenericApiResponse.serializer(), body)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
        // api_unavailable is thrown only when no attempt failed with an IOException, for example
        // when origins is empty.
        throw (lastFailure ?: IOException("api_unavailable"))
    }
}
