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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Wraps the mobile research endpoint. Which of the two OkHttp clients is tried first follows
 * VpnStateStore.state, read again on every call.
 */
class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context?,
    private val json: Json,
    private val fallbackClient: OkHttpClient,
    private val client: OkHttpClient,
) {
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    // Reads recover through alternate origins and the bootstrap client;
    // other requests retry once on the default network when allowed.
    suspend fun research(body: ResearchRequest, sessionToken: String): ResearchResponse = withContext(Dispatchers.IO) {
        // Every response path goes through here. A non-2xx status throws ApiHttpException carrying
        // the code, the raw body and any parsed API message, and the body is never decoded in that
        // case.
        fun parse(successful: Boolean, statusCode: Int, responseBody: String): ResearchResponse {
            if (!successful) {
                throw ApiHttpException(
                    statusCode,
                    responseBody,
                    parseApiMessage(responseBody),
                )
            }
            // Any decode failure, such as malformed JSON or a missing required field, becomes
            // ApiProtocolException without the original cause, so callers cannot tell these
            // failures apart.
            return try {
                json.decodeFromString<ResearchResponse>(responseBody)
            } catch (_: Exception) {
                throw ApiProtocolException()
            }
        }
        // The request is built once and reused unchanged by the retry below, so both attempts send
        // the same JSON body and session token.
        val request = Request.Builder().url(resolveUrl("/api/mobile/research"))
            .headersWithAuth(sessionToken)
            .post(json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        if (request.method == "GET") {
            val authToken = request.header("Authorization")?.removePrefix("Bearer ")
            val target = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            val context = appContext
            if (
                context != null &&
                authToken != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(context, settings) != null
            ) {
                ApiBootstrapClient.read(context, settings, target, authToken)?.let { bundle ->
                    val status = bundle.getInt("status")
                    return@withContext parse(status == 200, status, bundle.getString("body").orEmpty())
                }
            }
            var lastError: IOException? = null
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            val candidates = if (VpnStateStore.state == "connected") {
                listOf(fallbackClient, client)
            } else {
                listOf(client, fallbackClient)
            }
            candidates.distinct().forEach { candidate ->
                val timedClient = candidate.newBuilder()
                    .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS)
                    .build()
            origins.forEach { originUrl ->
                val originUri = URI(originUrl)
                val originUrlBuilder = request.url.newBuilder()
                    .scheme(originUri.scheme)
                    .host(originUri.host)
                if (originUri.port > 0) {
                    originUrlBuilder.port(originUri.port)
                } else {
                    originUrlBuilder.port(443)
                }
                val originRequest = request.newBuilder()
                    .url(originUrlBuilder.build())
                    .build()
                try {
                    val result = timedClient.newCall(originRequest).execute().use { response ->
                        parse(response.isSuccessful, response.code, response.body?.string().orEmpty())
                    }
                    lastWorkingReadOrigin = originUrl
                    return@withContext result
                } catch (error: IOException) {
                    lastError = error
                    Log.w(
                        "SatrixApiRecovery",
                        "host=${URI(originUrl).host} network=${if (candidate == client) "underlying" else "default"} " +
                            "kind=${error::class.java.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} " +
                            "cause=${error.cause?.javaClass?.simpleName ?: "none"} " +
                            "reason=${networkFailureReason(error)}"
                    )
                    if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) {
                        throw error
                    }
                }
            }
            }
            if (context != null && authToken != null) {
                ApiBootstrapClient.read(context, settings, target, authToken)?.let { bundle ->
                    val status = bundle.getInt("status")
                    return@withContext parse(status == 200, status, bundle.getString("body").orEmpty())
                }
            }
            throw (lastError ?: IOException("api_unavailable"))
        }
        // With the VPN connected the first attempt goes through fallbackClient; otherwise it goes
        // through client.
        val primaryClient = if (VpnStateStore.state == "connected") fallbackClient else client
        try {
            primaryClient.newCall(request).execute().use { response ->
                parse(
                    response.isSuccessful,
                    response.code,
                    response.body?.string().orEmpty(),
                )
            }
        } catch (error: IOException) {
            // IOExceptions thrown inside use, including any raised by parse, arrive here.
            // shouldRetryWithDefaultNetwork alone decides whether a second attempt is made, and
            // errors it rejects propagate unchanged.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
            // This is the single retry, and it always uses fallbackClient, which is the same
            // client as the first attempt when the VPN is connected. The POST is sent again, so
            // the server may receive the research request twice. A failure here is not caught.
            fallbackClient.newCall(request).execute().use { response ->
                parse(
                    response.isSuccessful,
                    response.code,
                    response.body?.string().orEmpty(),
                )
            }
        }
    }

}
