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

private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
private const val AuthReadCallTimeoutSeconds = 5L
private const val CallTimeoutSeconds = 12L

class SatrixApi(
    private val settings: AppSettings,
    client: OkHttpClient,
    private val appContext: Context? = null,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = true
    }
    private val fallbackClient = client
    /**
     * The original client stays in fallbackClient, and this field shadows the constructor
     * parameter. Code in this class that says client means this copy.
     */
    private val client = client.newBuilder()
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Written after a successful read and passed to the origin recovery order. Volatile because
     * calls run on IO-dispatcher threads.
     */
    @Volatile private var lastWorkingReadOrigin: String? = null

    // Sends the event with the session token. GET requests go through bootstrap reads and origin
    // recovery; other requests use the network chosen by the VPN state and may retry on the default one.
    suspend fun appUpdateEvent(body: AppUpdateEventBody, sessionToken: String): GenericApiResponse = withContext(Dispatchers.IO) {
        val payload = json.encodeToString(AppUpdateEventBody.serializer(), body).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url(resolveUrl("/api/client/app/update-events"))
            .headersWithAuth(sessionToken)
            .post(payload).build()
        val primaryClient = client
        val roleClient = fallbackClient
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            // Bootstrap is tried first only off-VPN and only if a recent route exists.
            if (appContext != null && token != null && VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                val response = ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(), token)
                if (response != null) {
                    val status = response.getInt("status")
                    val text = response.getString("body").orEmpty()
                    if (status == 200) return@withContext try { json.decodeFromString(GenericApiResponse.serializer(), text) } catch (_: Exception) { throw ApiProtocolException() }
                    throw ApiHttpException(status, text, parseApiMessage(text))
                }
            }
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            val authSessionRead = request.url.encodedPath.endsWith("/auth/session")
            // Session checks give up after 5 seconds instead of 12, so each origin costs less
            // time.
            val callTimeoutSeconds = if (authSessionRead) AuthReadCallTimeoutSeconds else CallTimeoutSeconds
            var lastFailure: IOException? = null
            // With the VPN connected, the original client is tried before the retrying copy.
            // Otherwise the order is reversed.
            val readClients = if (VpnStateStore.state == "connected") listOf(roleClient, primaryClient) else listOf(primaryClient, roleClient)
            readClients.distinct().forEach { httpClient ->
                val timedClient = httpClient.newBuilder().callTimeout(callTimeoutSeconds, TimeUnit.SECONDS).build()
                for (base in origins) {
                    val baseUri = URI(base)
                    val scopedUrl = request.url.newBuilder()
                        .scheme(baseUri.scheme)
                        .host(baseUri.host)
                        .port(if (baseUri.port > 0) baseUri.port else 443)
                        .build()
                    val scopedRequest = request.newBuilder().url(scopedUrl).build()
                    try {
                        val decoded = timedClient.newCall(scopedRequest).execute().use { response ->
                            val text = response.body?.string().orEmpty()
                            if (!response.isSuccessful) {
                                throw ApiHttpException(response.code, text, parseApiMessage(text))
                            }
                            try { json.decodeFromString(GenericApiResponse.serializer(), text) } catch (_: Exception) { throw ApiProtocolException() }
                        }
                        // Recorded only after the body decoded, so an origin that answers with bad
                        // JSON is never preferred.
                        lastWorkingReadOrigin = base
                        return@withContext decoded
                    } catch (error: IOException) {
                        lastFailure = error
                        Log.w("SatrixApiRecovery", "host=${baseUri.host} network=${if (httpClient === primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                        // A status that retryReadStatus rejects ends the loop at once. A retryable
                        // status moves on to the next origin or client.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) {
                            throw error
                        }
                    }
                }
            }
            // After every client and origin fails, the bootstrap read is tried once more, but only
            // with a context and token.
            if (appContext != null && token != null) {
                val response = ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(), token)
                if (response != null) {
                    val status = response.getInt("status")
                    val text = response.getString("body").orEmpty()
                    if (status == 200) return@withContext try { json.decodeFromString(GenericApiResponse.serializer(), text) } catch (_: Exception) { throw ApiProtocolException() }
                    throw ApiHttpException(status, text, parseApiMessage(text))
                }
            }
            // If no attempt was made, for example because the origin list is empty, a generic
            // IOException carries "api_unavailable".
            throw lastFailure ?: IOException("api_unavailable")
        }
        // When the VPN is connected, the first attempt goes through fallbackClient. Otherwise it
        // goes through the copy with retryOnConnectionFailure set.
        val underlyingClient = if (VpnStateStore.state == "connected") roleClient else primaryClient
        try {
            underlyingClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, text, parseApiMessage(text))
                return@withContext try { json.decodeFromString(GenericApiResponse.serializer(), text) } catch (_: Exception) { throw ApiProtocolException() }
            }
        } catch (error: IOException) {
            // Errors that shouldRetryWithDefaultNetwork rejects propagate. Only accepted ones fall
            // through to a second attempt on fallbackClient.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
        }
        roleClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiHttpException(response.code, text, parseApiMessage(text))
            try { json.decodeFromString(GenericApiResponse.serializer(), text) } catch (_: Exception) { throw ApiProtocolException() }
        }
    }
}
