package com.calmeto.app.data

import android.content.Context
import android.util.Log
import com.calmeto.app.diagnostics.ApiBootstrapClient
import com.calmeto.app.vpn.VpnStateStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

class SatrixApi(
    private val settings: AppSettings,
    private val json: Json = Json {
        /**
         * Extra server fields are ignored, and nulls or unknown enum values fall back to property
         * defaults instead of failing decoding.
         */
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    },
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(75, TimeUnit.SECONDS)
        .connectTimeout(18, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .writeTimeout(18, TimeUnit.SECONDS)
        .build(),
    private val fallbackClient: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(90, TimeUnit.SECONDS)
        .connectTimeout(18, TimeUnit.SECONDS)
        .readTimeout(22, TimeUnit.SECONDS)
        .writeTimeout(18, TimeUnit.SECONDS)
        .build(),
    private val appContext: Context? = null,
) {
    // Volatile because concurrent calls on IO threads read and write it. It feeds the next
    // recoveryOrigins call.
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    // Authorized GET of the support chat. GET requests try the bootstrap route, then every
    // client against every recovery origin, then the bootstrap route again; other methods
    // use a single client with one retry on the default network.
    suspend fun supportChat(sessionToken: String): SupportChatResponse = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(resolveUrl("/api/mobile/support/chat"))
            .headersWithAuth(sessionToken)
            .get()
            .build()
        if (request.method == "GET") {
            val bearer = request.header("Authorization")?.removePrefix("Bearer ")
            // The bootstrap route is tried first only off-VPN and only when a recent route id
            // exists. A null body falls through to the direct attempts.
            if (
                appContext != null &&
                bearer != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null
            ) {
                val body = ApiBootstrapClient.read(
                    appContext,
                    settings,
                    request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""),
                    bearer,
                )
                if (body != null) {
                    val status = body.getInt("status")
                    val text = body.getString("body").orEmpty()
                    // A non-200 status from the bootstrap route is thrown without trying any
                    // origin.
                    if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                    return@withContext try {
                        json.decodeFromString(SupportChatResponse.serializer(), text)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }

            // The path check picks 5 s for session reads and 12 s for everything else.
            val hostTimeoutMillis = if (request.url.encodedPath.endsWith("/auth/session")) 5_000L else 12_000L
            val origins = ApiOriginPolicy.recoveryOrigins(
                settings.baseUrl,
                lastWorkingReadOrigin,
                false,
            )
            // On VPN the fallback client goes first. distinct() drops the second entry when both
            // parameters are the same instance.
            val clients = if (VpnStateStore.state == "connected") {
                listOf(fallbackClient, client)
            } else {
                listOf(client, fallbackClient)
            }.distinct()
            var lastFailure: IOException? = null
            for (candidate in clients) {
                // This replaces the 75/90 s call timeouts per attempt. The worst case is clients ×
                // origins × 12 s, for example 2 × 3 × 12 = 72 s before the final bootstrap read.
                val timed = candidate.newBuilder()
                    .callTimeout(hostTimeoutMillis, TimeUnit.MILLISECONDS)
                    .build()
                for (origin in origins) {
                    // URI.port is -1 when the origin has no explicit port, so it becomes 443.
                    val target = URI(origin)
                    val routedRequest = request.newBuilder()
                        .url(
                            request.url.newBuilder()
                                .scheme(target.scheme)
                                .host(target.host)
                                .port(target.port.takeIf { it > 0 } ?: 443)
                                .build(),
                        )
                        .build()
                    try {
                        val sent = timed.newCall(routedRequest).execute()
                        val parsed = sent.use {
                            val body = it.body?.string().orEmpty()
                            // HTTP failures are ApiHttpException, which the IOException catch
                            // below also receives.
                            if (!it.isSuccessful) throw ApiHttpException(it.code, body, parseApiMessage(body))
                            try {
                                json.decodeFromString(SupportChatResponse.serializer(), body)
                            } catch (decodeError: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        // Only a fully decoded success records the origin.
                        lastWorkingReadOrigin = origin
                        return@withContext parsed
                    } catch (e: IOException) {
                        lastFailure = e
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${target.host} network=${if (candidate === client) "underlying" else "default"} " +
                                "kind=${e.javaClass.simpleName} status=${(e as? ApiHttpException)?.statusCode ?: 0} " +
                                "cause=${e.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(e)}",
                        )
                        // A status that retryReadStatus rejects stops all remaining origins and
                        // clients at once.
                        if (e is ApiHttpException && !ApiOriginPolicy.retryReadStatus(e.statusCode)) throw e
                    }
                }
            }
            // This last bootstrap read runs whatever the VPN state is and whether or not a recent
            // route exists.
            if (appContext != null && bearer != null) {
                val body = ApiBootstrapClient.read(
                    appContext,
                    settings,
                    request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""),
                    bearer,
                )
                if (body != null) {
                    val status = body.getInt("status")
                    val text = body.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                    return@withContext try {
                        json.decodeFromString(SupportChatResponse.serializer(), text)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // The generic error is used only when no attempt threw an IOException.
            throw lastFailure ?: IOException("api_unavailable")
        }

        val send = if (VpnStateStore.state == "connected") fallbackClient else client
        try {
            send.newCall(request).execute().use {
                val body = it.body?.string().orEmpty()
                if (!it.isSuccessful) throw ApiHttpException(it.code, body, parseApiMessage(body))
                return@withContext try {
                    json.decodeFromString(SupportChatResponse.serializer(), body)
                } catch (e: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            // Only errors that shouldRetryWithDefaultNetwork accepts get the single retry on
            // fallbackClient. Everything else propagates.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
        }
        fallbackClient.newCall(request).execute().use {
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) throw ApiHttpException(it.code, body, parseApiMessage(body))
            return@withContext try {
                json.decodeFromString(SupportChatResponse.serializer(), body)
            } catch (e: Exception) {
                throw ApiProtocolException()
            }
        }
    }

}
