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
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val appContext: Context? = null
) {
    // Falls back to SatrixApp.instance when no context is passed.
    private val settings = AppSettings(appContext ?: SatrixApp.instance)

    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    // Same timeouts as client; only the socket factory differs, which the recovery log uses to
    // tell the two apart by identity.
    private val fallbackClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .socketFactory(TunnelSafeSocketFactory)
        .build()

    // Volatile so that an origin recorded on one IO thread is seen by later calls on other
    // threads.
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    // Posts the device revoke request with the session token on the IO dispatcher.
    // GET requests are tried across recovery origins and bootstrap routes; other
    // requests retry once on the default network when the error allows it.
    suspend fun revokeDevice(key: String, sessionToken: String): DeviceRevokeResponse {
        val revokeBody = DeviceRevokeBody(key)
        return withContext(Dispatchers.IO) {
            val payload = json.encodeToString(DeviceRevokeBody.serializer(), revokeBody)
            val request = headersWithAuth(
                Request.Builder().url(resolveUrl("/api/client/devices")),
                sessionToken
            )
                .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                .build()

            if (request.method == "GET") {
                val bearerToken = request.header("Authorization")?.removePrefix("Bearer ")
                val context = appContext
                // Bootstrap is tried first only when the tunnel is not connected and a recent
                // route exists.
                if (context != null && bearerToken != null && VpnStateStore.state != "connected" &&
                    ApiBootstrapClient.recentRouteId(context, settings) != null
                ) {
                    // Path plus "?query" when a query is present, for example
                    // "/api/client/devices".
                    val endpoint = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    val bootstrap = ApiBootstrapClient.read(context, settings, endpoint, bearerToken)
                    if (bootstrap != null) {
                        val status = bootstrap.getInt("status")
                        val body = bootstrap.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try {
                            json.decodeFromString(DeviceRevokeResponse.serializer(), body)
                        } catch (e: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }

                val configuredOrigin = settings.baseUrl
                val origins = ApiOriginPolicy.recoveryOrigins(configuredOrigin, lastWorkingReadOrigin, false)
                var finalError: IOException? = null
                val readClients = if (VpnStateStore.state == "connected") {
                    listOf(fallbackClient, client)
                } else listOf(client, fallbackClient)
                readClients.distinct().forEach { readClient ->
                    val clientForRead = readClient.newBuilder().callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS).build()
                    origins.forEach { origin ->
                        val originUri = URI(origin)
                        // URI.port is -1 when the origin has no explicit port, so 443 is used
                        // instead.
                        val port = if (originUri.port > 0) originUri.port else 443
                        val deviceHost = originUri.host

                        val recoveryRequest = request.newBuilder()
                            .url(
                                request.url.newBuilder()
                                    .scheme(originUri.scheme)
                                    .host(deviceHost)
                                    .port(port)
                                    .build()
                            )
                            .build()

                        try {
                            val decoded = clientForRead.newCall(recoveryRequest).execute().use { response ->
                                val responsePayload = response.body?.string().orEmpty()
                                if (!response.isSuccessful) {
                                    throw ApiHttpException(response.code, responsePayload, parseApiMessage(responsePayload))
                                }
                                try {
                                    json.decodeFromString(DeviceRevokeResponse.serializer(), responsePayload)
                                } catch (e: Exception) {
                                    throw ApiProtocolException()
                                }
                            }
                            // Recorded only after the body decoded, then handed to recoveryOrigins
                            // on later reads.
                            lastWorkingReadOrigin = origin
                            return@withContext decoded
                        } catch (error: IOException) {
                            finalError = error
                            Log.w("SatrixApiRecovery", "host=$deviceHost network=${if (readClient === client) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${error.networkFailureReason()}")
                            // A status that retryReadStatus rejects ends all attempts at once;
                            // other statuses and network errors move on to the next origin, then
                            // to the next client.
                            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        }
                    }
                }
                // Once every origin and client has failed, bootstrap is tried whatever the VPN
                // state and even without a recent route.
                if (context != null && bearerToken != null) {
                    val endpoint = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    ApiBootstrapClient.read(context, settings, endpoint, bearerToken)?.let { bootstrap ->
                        val status = bootstrap.getInt("status")
                        val body = bootstrap.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try {
                            json.decodeFromString(DeviceRevokeResponse.serializer(), body)
                        } catch (e: Exception) { throw ApiProtocolException() }
                    }
                }
                // Rethrows the last IOException seen; "api_unavailable" is used only when no
                // attempt threw, for example with an empty origin list.
                throw finalError ?: IOException("api_unavailable")
            }

            // When the VPN state is "connected", the request goes through fallbackClient and its
            // TunnelSafeSocketFactory sockets; in any other state the plain client is used.
            val requestClient = if (VpnStateStore.state == "connected") fallbackClient else client
            try {
                requestClient.newCall(request).execute().use { response ->
                    val responsePayload = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw ApiHttpException(response.code, responsePayload, parseApiMessage(responsePayload))
                    }

                    return@withContext try {
                        json.decodeFromString(DeviceRevokeResponse.serializer(), responsePayload)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            } catch (error: IOException) {
                // Only errors accepted by shouldRetryWithDefaultNetwork get one more attempt, and
                // that attempt uses fallbackClient whichever client failed first; any other error
                // propagates unchanged.
                if (!shouldRetryWithDefaultNetwork(error)) throw error
                fallbackClient.newCall(request).execute().use { response ->
                    val responsePayload = response.body?.string().orEmpty()
                    if (!response.isSuccessful) throw ApiHttpException(response.code, responsePayload, parseApiMessage(responsePayload))
                    try {
                        return@withContext json.decodeFromString(DeviceRevokeResponse.serializer(), responsePayload)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
        }
    }
}
