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
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody

class SatrixApi(
    private val client: OkHttpClient,
    private val fallbackClient: OkHttpClient,
    private val json: Json,
    private val settings: AppSettings,
    private val appContext: Context? = null
) {
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    // Sends the update check with the session token. GET reads go through the bootstrap
    // route and the recovery origins; other requests try the primary client and then
    // the default network client.
    suspend fun appUpdateCheck(body: AppUpdateCheckBody, sessionToken: String): AppUpdateCheckResponse =
        withContext(Dispatchers.IO) {
            val payload = json.encodeToString(AppUpdateCheckBody.serializer(), body)
            val request = Request.Builder()
                .url(resolveUrl("/api/client/app/update-check"))
                .headersWithAuth(sessionToken)
                .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                .build()

            // Reads the whole body before checking the status so an error response's text can
            // travel in ApiHttpException. Unparseable success bodies become ApiProtocolException
            // without the parse cause.
            fun decode(response: Response): AppUpdateCheckResponse {
                // A missing body is treated as an empty string rather than null.
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(
                        response.code,
                        raw,
                        parseApiMessage(raw)
                    )
                }
                return try {
                    json.decodeFromString(AppUpdateCheckResponse.serializer(), raw)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }

            if (request.method == "GET") {
                val authHeader = request.header("Authorization")
                val readToken = authHeader?.removePrefix("Bearer ")
                // The bootstrap route is tried first only when the VPN is not connected and a
                // recent route exists.
                if (appContext != null && readToken != null && VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                    val bootstrap = ApiBootstrapClient.read(
                        appContext,
                        settings,
                        request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(),
                        readToken
                    )
                    if (bootstrap != null) {
                        val status = bootstrap.getInt("status")
                        val raw = bootstrap.getString("body").orEmpty()
                        // Only 200 is decoded. Any other status, including other 2xx codes, is
                        // thrown.
                        if (status == 200) {
                            return@withContext try {
                                json.decodeFromString(AppUpdateCheckResponse.serializer(), raw)
                            } catch (_: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        throw ApiHttpException(status, raw, parseApiMessage(raw))
                    }
                }

                val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
                val orderedClients = if (VpnStateStore.state == "connected") {
                    listOf(fallbackClient, client)
                } else {
                    listOf(client, fallbackClient)
                }
                var lastError: IOException? = null

                // distinct() keeps the same client instance from being tried twice.
                for (readClient in orderedClients.distinct()) {
                    val attemptClient = readClient.newBuilder()
                        .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS)
                        .build()
                    for (origin in origins) {
                        val originUri = URI(origin)
                        // URI.port is -1 when the origin names no port, so 443 is used then.
                        val originPort = originUri.port
                        // Only scheme, host and port change; path, query and headers stay as
                        // built.
                        val originUrl = request.url.newBuilder()
                            .scheme(originUri.scheme)
                            .host(originUri.host)
                            .port(if (originPort > 0) originPort else 443)
                            .build()
                        val originRequest = request.newBuilder().url(originUrl).build()
                        try {
                            val result = attemptClient.newCall(originRequest).execute().use { response ->
                                decode(response)
                            }
                            // Remembered so later reads can start from this origin. @Volatile
                            // makes the write visible to other threads but does not serialise
                            // concurrent callers.
                            lastWorkingReadOrigin = origin
                            return@withContext result
                        } catch (error: IOException) {
                            lastError = error
                            Log.w(
                                "SatrixApiRecovery",
                                "host=${URI(origin).host} network=${if (readClient === client) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}"
                            )
                            // Statuses the policy will not retry stop the whole read. Retryable
                            // ones and plain network errors move on to the next origin.
                            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        }
                    }
                }

                // Last resort after every origin failed, tried even without a recent route.
                if (appContext != null && readToken != null) {
                    val bootstrap = ApiBootstrapClient.read(
                        appContext,
                        settings,
                        request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(),
                        readToken
                    )
                    if (bootstrap != null) {
                        val status = bootstrap.getInt("status")
                        val raw = bootstrap.getString("body").orEmpty()
                        if (status == 200) {
                            return@withContext try {
                                json.decodeFromString(AppUpdateCheckResponse.serializer(), raw)
                            } catch (_: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        throw ApiHttpException(status, raw, parseApiMessage(raw))
                    }
                }

                // With no origins to try, nothing was recorded, so "api_unavailable" is thrown.
                throw lastError ?: IOException("api_unavailable")
            }

            val primary = if (VpnStateStore.state == "connected") fallbackClient else client

            try {
                primary.newCall(request).execute().use(::decode)
            } catch (firstError: IOException) {
                // Only errors the retry rule accepts get a second attempt.
                if (!shouldRetryWithDefaultNetwork(firstError)) throw firstError
                fallbackClient.newCall(request).execute().use(::decode)
            }
        }

}
