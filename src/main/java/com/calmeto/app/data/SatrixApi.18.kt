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
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context? = null,
    private val json: Json = Json { ignoreUnknownKeys = true },
    fallbackClient: OkHttpClient = OkHttpClient(),
    client: OkHttpClient? = null,
) {
    // newBuilder keeps the given client's pools and timeouts and changes only DNS, which here
    // prefers the default network.
    private val fallbackClient: OkHttpClient = fallbackClient.newBuilder()
        .dns(NetworkDns(preferDefaultNetwork = true))
        .build()

    // An injected client is used exactly as passed. Otherwise this copies the default-network
    // client above and swaps its DNS so the default network is not preferred.
    private val client: OkHttpClient = client ?: this.fallbackClient.newBuilder()
        .dns(NetworkDns(preferDefaultNetwork = false))
        .build()

    // This is written and read by calls running on IO threads, and @Volatile makes each write
    // visible to later calls.
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    // Posts an empty JSON object to the logout endpoint. Read (GET) requests would instead
    // try the recovery origins on each network and then the bootstrap client.
    suspend fun logout(): GenericApiResponse = withContext(Dispatchers.IO) {
        // An empty map encodes to "{}", so the POST always carries a JSON object body.
        val payload = emptyMap<String, String>()
        val request = headersWithAuth(Request.Builder().url(resolveUrl("/api/mobile/auth/logout")))
            .post(json.encodeToString(MapSerializer(String.serializer(), String.serializer()), payload).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val primaryClient = client
        val defaultNetworkClient = fallbackClient
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            if (
                appContext != null &&
                token != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null
            ) {
                val query = request.url.encodedQuery?.let { "?$it" }.orEmpty()
                val status = ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + query, token)
                if (status != null) {
                    val body = status.getString("body").orEmpty()
                    val code = status.getInt("status")
                    if (code != 200) throw ApiHttpException(code, body, parseApiMessage(body))
                    return@withContext try { json.decodeFromString<GenericApiResponse>(body) } catch (e: Exception) { throw ApiProtocolException() }
                }
            }
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            var lastFailure: IOException? = null
            val httpClients = mapOf(primaryClient to "underlying", defaultNetworkClient to "default").keys.toList()
                .let { configured ->
                    if (VpnStateStore.state == "connected") listOf(defaultNetworkClient, primaryClient).distinct() else configured
                }
            for (httpClient in httpClients) {
                val activeClient = httpClient.newBuilder().callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5 else 12, TimeUnit.SECONDS).build()
                for (origin in origins) {
                try {
                    val originUri = URI(origin)
                    val port = if (originUri.port > 0) originUri.port else 443
                    val url = request.url.newBuilder().scheme(originUri.scheme).host(originUri.host).port(port).build()
                    val attempt = request.newBuilder().url(url).build()
                    val parsed = activeClient.newCall(attempt).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                        try { json.decodeFromString<GenericApiResponse>(body) } catch (e: Exception) { throw ApiProtocolException() }
                    }
                    lastWorkingReadOrigin = origin
                    return@withContext parsed
                } catch (error: IOException) {
                    lastFailure = error
                    Log.w("SatrixApiRecovery", "host=${URI(origin).host} network=${if (httpClient === client) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                    if ((error is ApiHttpException) && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                }
            }
            }
            if (appContext != null && token != null) {
                val query = request.url.encodedQuery?.let { "?$it" }.orEmpty()
                val status = ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + query, token)
                if (status != null) {
                    val body = status.getString("body").orEmpty()
                    val code = status.getInt("status")
                    if (code != 200) throw ApiHttpException(code, body, parseApiMessage(body))
                    return@withContext try { json.decodeFromString<GenericApiResponse>(body) } catch (e: Exception) { throw ApiProtocolException() }
                }
            }
            throw lastFailure ?: IOException("api_unavailable")
        }
        // With the VPN connected, the default-network client goes first; otherwise the client
        // whose DNS does not prefer the default network does. Any failure that
        // shouldRetryWithDefaultNetwork accepts gets one more try on the default-network client.
        val firstClient = if (VpnStateStore.state == "connected") defaultNetworkClient else primaryClient
        val firstResult = try {
            firstClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                // Any decode failure becomes ApiProtocolException, and the underlying exception is
                // not kept.
                try { json.decodeFromString<GenericApiResponse>(body) } catch (e: Exception) { throw ApiProtocolException() }
            }
        } catch (error: IOException) {
            // A null result means the request is retried below on the default network. Any other
            // IOException, including an HTTP error status, reaches the caller unchanged.
            if (shouldRetryWithDefaultNetwork(error)) null else throw error
        }
        if (firstResult != null) return@withContext firstResult
        // This second attempt has no catch of its own, so its failure replaces the first one.
        return@withContext defaultNetworkClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
            try { json.decodeFromString<GenericApiResponse>(body) } catch (e: Exception) { throw ApiProtocolException() }
        }
    }

}
