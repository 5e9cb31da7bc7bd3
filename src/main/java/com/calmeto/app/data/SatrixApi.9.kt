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
    private val appContext: Context? = null
) {
    /**
     * ignoreUnknownKeys lets extra server fields pass without failing the decode. With
     * explicitNulls off, null properties are left out when encoding, and missing nullable fields
     * decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Both clients share the 12-second read timeout and differ only in whether the underlying
     * network may be used.
     */
    private val client: OkHttpClient = settings.createHttpClient(
        readTimeoutMillis = 12_000L,
        allowUnderlyingNetwork = true
    )

    private val fallbackClient: OkHttpClient = settings.createHttpClient(
        readTimeoutMillis = 12_000L,
        allowUnderlyingNetwork = false
    )

    /**
     * Calls on Dispatchers.IO threads can write this at the same time, so writes must be visible
     * across threads.
     */
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    suspend fun decideQrLogin(
        payload: QrLoginPayload,
        approved: Boolean,
        sessionToken: String
    ): QrLoginDecisionResponse = withContext(Dispatchers.IO) {
        // The challenge id and approval token are copied unchanged from the scanned QR payload,
        // alongside the user's decision.
        val body = QrLoginDecisionBody(
            challengeId = payload.challengeId,
            approvalToken = payload.approvalToken,
            approved = approved
        )
        val request = Request.Builder()
            .url(resolveUrl("/api/mobile/auth/qr/approve"))
            .headersWithAuth(sessionToken)
            .post(json.encodeToString(QrLoginDecisionBody.serializer(), body).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // Reads try the bootstrap channel, then every recovery origin on both networks,
        // then the bootstrap channel once more.
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            if (appContext != null && token != null && VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""), token)?.let { restored ->
                    val status = restored.getInt("status")
                    val text = restored.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                    return@withContext try { json.decodeFromString<QrLoginDecisionResponse>(text) } catch (error: Exception) { throw ApiProtocolException() }
                }
            }
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            var lastReadError: IOException? = null
            val executors = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
            for (executor in executors.distinct()) {
                val timeout = executor.newBuilder()
                    .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS)
                    .build()
                for (origin in origins) {
                    val adaptedRequest = request.newBuilder()
                        .url(request.url.newBuilder().scheme(URI(origin).scheme).host(URI(origin).host)
                            .port(URI(origin).port.takeIf { it > 0 } ?: 443).build())
                        .build()
                    try {
                        val decoded = timeout.newCall(adaptedRequest).execute().use { response ->
                            val text = response.body?.string().orEmpty()
                            if (!response.isSuccessful) throw ApiHttpException(response.code, text, parseApiMessage(text))
                            try { json.decodeFromString<QrLoginDecisionResponse>(text) } catch (error: Exception) { throw ApiProtocolException() }
                        }
                        lastWorkingReadOrigin = origin
                        return@withContext decoded
                    } catch (error: IOException) {
                        lastReadError = error
                        Log.w("SatrixApiRecovery", "host=${URI(origin).host} network=${if (executor == client) "underlying" else "default"} kind=${error::class.java.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                    }
                }
            }
            if (appContext != null && token != null) {
                ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""), token)?.let { restored ->
                    val status = restored.getInt("status")
                    val text = restored.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                    return@withContext try { json.decodeFromString<QrLoginDecisionResponse>(text) } catch (error: Exception) { throw ApiProtocolException() }
                }
            }
            throw lastReadError ?: IOException("api_unavailable")
        }

        try {
            // With the VPN connected, the call starts on the client without underlying-network
            // access; otherwise it starts on the one that allows it.
            val preferred = if (VpnStateStore.state == "connected") fallbackClient else client
            preferred.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                }
                try {
                    json.decodeFromString<QrLoginDecisionResponse>(responseBody)
                } catch (error: Exception) {
                    // Any decoding failure is reported as ApiProtocolException, and the original
                    // cause is not kept.
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            // ApiHttpException is a subtype of IOException, so non-2xx replies land in this catch
            // along with network failures. shouldRetryWithDefaultNetwork decides which errors get
            // one more attempt; all others are rethrown unchanged.
            if (!shouldRetryWithDefaultNetwork(error)) {
                throw error
            }
            // The retry always goes through fallbackClient, which does not use the underlying
            // network. When the VPN was connected, this repeats the call on the client the first
            // attempt already used.
            fallbackClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                }
                try {
                    json.decodeFromString<QrLoginDecisionResponse>(responseBody)
                } catch (error: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
    }
}
