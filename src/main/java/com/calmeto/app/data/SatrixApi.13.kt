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
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlinx.serialization.json.Json

class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context? = null,
) {
    private val json = Json {
        // Extra server fields are ignored instead of failing decoding.
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * Volatile because calls run on IO dispatcher threads and may read and write this
     * concurrently.
     */
    @Volatile private var lastWorkingReadOrigin: String? = null

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val fallbackClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    // GET requests go through the bootstrap channel and the recovery origins;
    // other requests retry once on the default network.
    suspend fun sendSupportChatMessage(body: String, sessionToken: String): SupportChatResponse {
        val chatBody = SupportChatSendBody(body)
        val path = "/api/mobile/support/chat"

        return withContext(Dispatchers.IO) {
            val requestBody = json.encodeToString(
                SupportChatSendBody.serializer(),
                chatBody,
            ).toRequestBody(JSON_MEDIA_TYPE)

            fun parseResponse(response: Response): SupportChatResponse {
                // The body is read before the status check so an error body can still supply the
                // API message; a missing body becomes "".
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val message = parseApiMessage(text)
                    throw ApiHttpException(response.code, text, message)
                }
                return try {
                    json.decodeFromString(SupportChatResponse.serializer(), text)
                } catch (_: Exception) {
                    // Any decoding failure becomes ApiProtocolException, and the original cause is
                    // dropped.
                    throw ApiProtocolException()
                }
            }

            val request = headersWithAuth(
                Request.Builder().url(resolveUrl(path)),
                sessionToken,
            ).post(requestBody).build()

            if (request.method == "GET") {
                val authHeader = request.header("Authorization")
                val token = authHeader?.removePrefix("Bearer ")
                if (appContext != null && token != null && VpnStateStore.state != "connected" &&
                    ApiBootstrapClient.recentRouteId(appContext, settings) != null
                ) {
                    val bootstrap = ApiBootstrapClient.read(
                        appContext,
                        settings,
                        request.url.encodedPath + request.url.encodedQuery.let { if (it == null) "" else "?$it" },
                        token,
                    )
                    if (bootstrap != null) {
                        val status = bootstrap.getInt("status")
                        val text = bootstrap.getString("body").orEmpty()
                        // Only 200 counts as success here, while the direct path accepts any 2xx.
                        if (status != 200) {
                            val message = parseApiMessage(text)
                            throw ApiHttpException(status, text, message)
                        }
                        return@withContext try {
                            json.decodeFromString(SupportChatResponse.serializer(), text)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
                var lastFailure: IOException? = null
                val clients = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
                for (candidateClient in clients.distinct()) {
                    val perRequestClient = candidateClient.newBuilder()
                        .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS)
                        .build()
                    for (origin in origins) {
                        val originUri = URI(origin)
                        val translatedUrl = request.url.newBuilder()
                            .scheme(originUri.scheme)
                            .host(originUri.host)
                            .port(originUri.port.takeIf { it > 0 } ?: 443)
                            .build()
                        val translatedRequest = request.newBuilder().url(translatedUrl).build()
                        try {
                            val result = perRequestClient.newCall(translatedRequest).execute().use { response ->
                                parseResponse(response)
                            }
                            // Passed to recoveryOrigins on later calls.
                            lastWorkingReadOrigin = origin
                            return@withContext result
                        } catch (error: IOException) {
                            lastFailure = error
                        }
                        val host = URI(origin).host
                        val net = if (candidateClient === client) "underlying" else "default"
                        // Non-null here, since a successful call has already returned.
                        val cause = lastFailure!!::class.java.simpleName
                        val isHttpError = lastFailure is ApiHttpException
                        val status2 = (lastFailure as? ApiHttpException)?.statusCode ?: 0
                        val causeType = lastFailure.cause?.javaClass?.simpleName ?: "none"
                        Log.w("SatrixApiRecovery", "host=$host network=$net kind=$cause status=$status2 cause=$causeType reason=${lastFailure.networkFailureReason()}")
                        // An HTTP status that retryReadStatus rejects ends the whole search; other
                        // statuses and network errors move on to the next origin and then the next
                        // client.
                        if (isHttpError && !ApiOriginPolicy.retryReadStatus((lastFailure as ApiHttpException).statusCode)) throw lastFailure
                    }
                }
                // After every origin has failed, the bootstrap channel is tried again without the
                // VPN-state and recent-route checks.
                if (appContext != null && token != null) {
                    ApiBootstrapClient.read(
                        appContext,
                        settings,
                        request.url.encodedPath + request.url.encodedQuery.let { if (it == null) "" else "?$it" },
                        token,
                    )?.let { bootstrap ->
                        val status = bootstrap.getInt("status")
                        val text = bootstrap.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                        return@withContext try {
                            json.decodeFromString(SupportChatResponse.serializer(), text)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                // With no origins and no recorded failure, this reports api_unavailable.
                throw lastFailure ?: IOException("api_unavailable")
            }

            val originalError = try {
                val firstClient = if (VpnStateStore.state == "connected") fallbackClient else client
                firstClient.newCall(request).execute().use { response ->
                    return@withContext parseResponse(response)
                }
            } catch (error: IOException) {
                error
            }
            // Errors that shouldRetryWithDefaultNetwork rejects are rethrown unchanged; otherwise
            // the request is sent once more on fallbackClient, and any failure from that attempt
            // propagates.
            if (!shouldRetryWithDefaultNetwork(originalError)) throw originalError
            fallbackClient.newCall(request).execute().use { response ->
                parseResponse(response)
            }
        }
    }

}
