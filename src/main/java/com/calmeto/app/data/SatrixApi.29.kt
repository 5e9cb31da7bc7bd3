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

class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context?,
    private val json: Json,
    private val client: OkHttpClient,
    private val fallbackClient: OkHttpClient,
) {
    @Volatile private var lastWorkingReadOrigin: String? = null

    suspend fun account(sessionToken: String): MobileAccountResponse = withContext(Dispatchers.IO) {
        val request = headersWithAuth(
            Request.Builder().url(resolveUrl("/api/mobile/account")),
            sessionToken
        ).get().build()
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            // With the VPN down and a recent bootstrap route, read through the bootstrap client first.
            if (appContext != null && token != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null
            ) {
                ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(), token)?.let { bootstrap ->
                    val code = bootstrap.getInt("status")
                    val body = bootstrap.getString("body").orEmpty()
                    // A non-200 bootstrap status is raised as the same ApiHttpException a direct
                    // response would give.
                    if (code != 200) throw ApiHttpException(code, body, parseApiMessage(body))
                    return@withContext try { json.decodeFromString(MobileAccountResponse.serializer(), body) } catch (_: Exception) { throw ApiProtocolException() }
                }
            }
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            var lastFailure: IOException? = null
            // While the VPN is connected, fallbackClient is tried first. The log reports
            // "underlying" only for client.
            val clients = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
            // distinct() avoids trying the same client twice when both parameters are one
            // instance.
            for (routeClient in clients.distinct()) {
                // The timeout is 5 s for paths ending in /auth/session and 12 s otherwise, so this
                // account read gets 12 s per attempt.
                val recoveryClient = routeClient.newBuilder().callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS).build()
                for (origin in origins) {
                    val uri = URI(origin)
                    // URI.port is -1 when the origin gives no port, so 443 is used in that case.
                    val url = request.url.newBuilder().scheme(uri.scheme).host(uri.host).port(if (uri.port > 0) uri.port else 443).build()
                    val originRequest = request.newBuilder().url(url).build()
                    try {
                        val decoded = recoveryClient.newCall(originRequest).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                            try { json.decodeFromString(MobileAccountResponse.serializer(), body) } catch (_: Exception) { throw ApiProtocolException() }
                        }
                        // The recorded origin is passed to recoveryOrigins on the next call. The
                        // field is @Volatile because calls run on IO threads.
                        lastWorkingReadOrigin = origin
                        return@withContext decoded
                    } catch (error: IOException) {
                        lastFailure = error
                        Log.w("SatrixApiRecovery", "host=${URI(origin).host} network=${if (routeClient === client) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                        // HTTP errors arrive here as IOException too. A status that
                        // retryReadStatus rejects ends the whole loop, and a retryable one moves
                        // on to the next origin.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                    }
                }
            }
            // This is the last resort after every client and origin has failed, and unlike the
            // first bootstrap read it does not need a recent route.
            if (appContext != null && token != null) {
                ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(), token)?.let { bootstrap ->
                    val code = bootstrap.getInt("status"); val body = bootstrap.getString("body").orEmpty()
                    if (code != 200) throw ApiHttpException(code, body, parseApiMessage(body))
                    return@withContext try { json.decodeFromString(MobileAccountResponse.serializer(), body) } catch (_: Exception) { throw ApiProtocolException() }
                }
            }
            // "api_unavailable" is thrown only when no IOException was recorded, for example when
            // there are no origins.
            throw lastFailure ?: IOException("api_unavailable")
        }

        val protectedClient = if (VpnStateStore.state == "connected") fallbackClient else client
        try {
            protectedClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try { json.decodeFromString(MobileAccountResponse.serializer(), body) } catch (_: Exception) { throw ApiProtocolException() }
            }
        } catch (error: IOException) {
            if (!shouldRetryWithDefaultNetwork(error)) throw error
            fallbackClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try { json.decodeFromString(MobileAccountResponse.serializer(), body) } catch (_: Exception) { throw ApiProtocolException() }
            }
        }
    }

}
