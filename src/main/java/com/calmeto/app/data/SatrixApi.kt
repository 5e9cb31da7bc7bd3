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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SatrixApi(
    private val settings: AppSettings,
    context: Context? = null,
) {
    /**
     * Keeps only the application context, so no Activity is held past its lifetime.
     */
    private val appContext = context?.applicationContext
    /**
     * Response fields that DeviceRenameResponse lacks are ignored instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Keeps the default socket factory and DNS, so its calls follow the system's default network.
     */
    private val fallbackClient = createHttpClientBuilder().build()
    /**
     * With a context, sockets and DNS lookups for this client go through the underlying network.
     * Without one, it is configured the same as fallbackClient.
     */
    private val client = createHttpClientBuilder().apply {
        appContext?.let {
            socketFactory(UnderlyingNetworkSocketFactory(it))
            dns(FirstPartyDns(UnderlyingNetworkDns(it)))
        }
    }.build()
    private val fallbackSessionClient = fallbackClient.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()
    /**
     * callTimeout caps the whole call, including DNS, connect, writing and reading, at 5 seconds.
     */
    private val sessionClient = client.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()

    /**
     * Volatile so a value written on one IO thread is seen by calls running on another.
     */
    @Volatile private var lastWorkingReadOrigin: String? = null

    /**
     * Switches to Dispatchers.IO because execute() blocks the thread until the response arrives.
     */
    suspend fun renameDevice(key: String, name: String, sessionToken: String): DeviceRenameResponse =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(DeviceRenameBody.serializer(), DeviceRenameBody(key = key, name = name))
                .toRequestBody(JSON_MEDIA_TYPE)
            val request = headersWithAuth(Request.Builder().url(resolveUrl("/api/client/devices")), sessionToken)
                .post(body)
                .build()
            if (request.method == "GET") {
                val bearerToken = request.header("Authorization")?.removePrefix("Bearer ")
                if (appContext != null && bearerToken != null && VpnStateStore.state != "connected" &&
                    ApiBootstrapClient.recentRouteId(appContext, settings) != null
                ) {
                    val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    ApiBootstrapClient.read(appContext, settings, path, bearerToken)?.let { fallback ->
                        val status = fallback.getInt("status")
                        val fallbackBody = fallback.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, fallbackBody, parseApiMessage(fallbackBody))
                        return@withContext try {
                            json.decodeFromString(DeviceRenameResponse.serializer(), fallbackBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                // Reads try every recovery origin on both networks before the bootstrap fallback.
                val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
                var lastFailure: IOException? = null
                val attemptClients = if (VpnStateStore.state == "connected") {
                    listOf(fallbackClient, client)
                } else {
                    listOf(client, fallbackClient)
                }
                attemptClients.distinct().forEach { attemptClient ->
                    val timedClient = attemptClient.newBuilder()
                        .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5 else 12, TimeUnit.SECONDS)
                        .build()
                    origins.forEach { origin ->
                        val url = request.url.newBuilder()
                            .scheme(URI(origin).scheme)
                            .host(URI(origin).host)
                            .port(URI(origin).port.takeIf { it > 0 } ?: 443)
                            .build()
                        val originRequest = request.newBuilder().url(url).build()
                        try {
                            val result = timedClient.newCall(originRequest).execute().use { response ->
                                val responseBody = response.body?.string().orEmpty()
                                if (!response.isSuccessful) throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                                try {
                                    json.decodeFromString(DeviceRenameResponse.serializer(), responseBody)
                                } catch (_: Exception) {
                                    throw ApiProtocolException()
                                }
                            }
                            lastWorkingReadOrigin = origin
                            return@withContext result
                        } catch (error: IOException) {
                            lastFailure = error
                            val network = if (attemptClient == client) "underlying" else "default"
                            Log.w(
                                "SatrixApiRecovery",
                                "host=${URI(origin).host} network=$network kind=${error::class.java.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}",
                            )
                            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        }
                    }
                }
                if (appContext != null && bearerToken != null) {
                    val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    ApiBootstrapClient.read(appContext, settings, path, bearerToken)?.let { fallback ->
                        val status = fallback.getInt("status")
                        val fallbackBody = fallback.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, fallbackBody, parseApiMessage(fallbackBody))
                        return@withContext try {
                            json.decodeFromString(DeviceRenameResponse.serializer(), fallbackBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                throw lastFailure ?: IOException("api_unavailable")
            }
            try {
                // With the VPN connected, the first attempt uses the default network. Otherwise it
                // uses the client bound to the underlying network.
                val routedClient = if (VpnStateStore.state == "connected") fallbackClient else client
                routedClient.newCall(request).execute().use { response ->
                        val responseBody = response.body?.string().orEmpty()
                        // Any status outside 200 to 299 fails, carrying both the raw body and the
                        // parsed message.
                        if (!response.isSuccessful) {
                            throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                        }
                        // Every decode failure becomes ApiProtocolException, and the original
                        // cause is dropped.
                        try {
                            json.decodeFromString(DeviceRenameResponse.serializer(), responseBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
            } catch (error: IOException) {
                // Status errors and decode errors thrown inside the block can also reach this
                // check if they are IOExceptions, so shouldRetryWithDefaultNetwork decides which
                // failures get the second attempt. Any error it rejects is rethrown unchanged.
                if (!shouldRetryWithDefaultNetwork(error)) {
                    throw error
                }
                // The retry always goes through fallbackClient, even when routedClient was already
                // fallbackClient. It reuses the same request, which works because a body built
                // from a String can be written more than once.
                fallbackClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                    }
                    try {
                        json.decodeFromString(DeviceRenameResponse.serializer(), responseBody)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
        }

    private companion object {
        /**
         * 8 * 1024 gives 8192 bytes.
         */
        const val MAX_ERROR_BODY_BYTES = 8 * 1024L
        /**
         * The charset parameter makes OkHttp encode the String body as UTF-8.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
