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

/**
 * Holds two HTTP clients: recovery logs call "client" the underlying network and "fallbackClient"
 * the default network.
 */
class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context?,
    private val client: OkHttpClient,
    private val fallbackClient: OkHttpClient
) {
    /**
     * Written and read from IO threads, so it is volatile to keep the latest value visible.
     */
    @Volatile private var lastWorkingReadOrigin: String? = null

    /**
     * Extra server fields are ignored, null fields are left out when encoding, default values are
     * always written, and non-strict JSON input is accepted.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        isLenient = true
    }

    /**
     * Asks the backend about a scanned QR login challenge, authorised by the current session.
     */
    suspend fun inspectQrLogin(
        payload: QrLoginPayload,
        sessionToken: String
    ): QrLoginInspectResponse = withContext(Dispatchers.IO) {
        val body = QrLoginInspectBody(
            challengeId = payload.challengeId,
            approvalToken = payload.approvalToken
        )
        val context = appContext
        val request = Request.Builder()
            .url(resolveUrl("/api/mobile/auth/qr/inspect"))
            .headersWithAuth(sessionToken)
            .post(json.encodeToString(QrLoginInspectBody.serializer(), body).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        if (request.method != "GET") {
            try {
                // When the VPN reports "connected", the client labelled "default" in recovery logs
                // is tried first; otherwise the "underlying" one is.
                val primaryClient = if (VpnStateStore.state == "connected") fallbackClient else client
                // The body is read fully inside use so the response is closed on every path,
                // including the throws.
                return@withContext primaryClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // Keeps the raw body alongside the parsed message so callers can inspect
                        // either; the message reads like "http_403".
                        throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                    }
                    try {
                        json.decodeFromString(QrLoginInspectResponse.serializer(), responseBody)
                    } catch (_: Exception) {
                        // Any decoding failure is collapsed into one protocol error, so callers
                        // handle a single IOException subtype for malformed replies.
                        throw ApiProtocolException()
                    }
                }
            } catch (error: IOException) {
                // ApiHttpException and ApiProtocolException are IOExceptions too, so HTTP errors
                // and bad payloads also pass through this check before any retry on the
                // default-network client.
                if (!shouldRetryWithDefaultNetwork(error)) throw error
                return@withContext fallbackClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                    }
                    try {
                        json.decodeFromString(QrLoginInspectResponse.serializer(), responseBody)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
        }
        // Reads may be served through the bootstrap route or through alternate origins.
        val bearerToken = request.header("Authorization")?.removePrefix("Bearer ")
        if (context != null && bearerToken != null && VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(context, settings) != null) {
            val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            val bootstrapResult = ApiBootstrapClient.read(
                context = context,
                settings = settings,
                path = path,
                sessionToken = bearerToken
            )
            if (bootstrapResult != null) {
                val status = bootstrapResult.getInt("status")
                val responseBody = bootstrapResult.getString("body").orEmpty()
                if (status != 200) {
                    throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
                }
                return@withContext try {
                    json.decodeFromString(QrLoginInspectResponse.serializer(), responseBody)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
        val callTimeoutSeconds = if (request.url.encodedPath.endsWith("/auth/session")) 5 else 12
        val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, includePinned = false)
        var finalError: IOException? = null
        val clients = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
        clients.distinct().forEach { selectedClient ->
            val timedClient = selectedClient.newBuilder().callTimeout(callTimeoutSeconds.toLong(), TimeUnit.SECONDS).build()
            origins.forEach { origin ->
                val scopedRequest = request.newBuilder()
                    .url(request.url.newBuilder().scheme(URI(origin).scheme).host(URI(origin).host).port(URI(origin).port.takeIf { it > 0 } ?: 443).build())
                    .build()
                try {
                    return@withContext timedClient.newCall(scopedRequest).execute().use { response ->
                        val responseBody = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                        }
                        try {
                            json.decodeFromString(QrLoginInspectResponse.serializer(), responseBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }.also { lastWorkingReadOrigin = origin }
                } catch (error: IOException) {
                    finalError = error
                    Log.w("SatrixApiRecovery", "host=${URI(origin).host} network=${if (selectedClient === client) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                    if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                }
            }
        }
        if (context != null && bearerToken != null) {
            val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            val bootstrapResult = ApiBootstrapClient.read(context, settings, path, bearerToken)
            if (bootstrapResult != null) {
                val status = bootstrapResult.getInt("status")
                val responseBody = bootstrapResult.getString("body").orEmpty()
                if (status != 200) {
                    throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
                }
                return@withContext try {
                    json.decodeFromString(QrLoginInspectResponse.serializer(), responseBody)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
        throw finalError ?: IOException("api_unavailable")
    }

}

/**
 * Extends IOException so HTTP failures travel through the same catch blocks as network errors; a
 * 503 gives the message "http_503".
 */
class ApiHttpException(
    val statusCode: Int,
    val responseBody: String,
    val apiMessage: String?
) : IOException("http_$statusCode")

/**
 * Raised when a successful response body cannot be decoded into the expected type.
 */
class ApiProtocolException : IOException("api_protocol")
