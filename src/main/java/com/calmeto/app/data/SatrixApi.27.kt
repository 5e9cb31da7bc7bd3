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
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context? = null,
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val fallbackClient: OkHttpClient = NetworkClients.appFallback,
    private val client: OkHttpClient = NetworkClients.app,
) {
    // Volatile because reads run on the IO dispatcher and may overlap; each success records its
    // origin here, and later reads pass it to recoveryOrigins.
    @Volatile private var lastWorkingReadOrigin: String? = null
    // Only socket-to-network binding failures qualify, and never without a context or for HTTP
    // status errors.
    private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean {
        if (appContext == null || error is ApiHttpException) return false
        // Walks the whole cause chain and matches lowercased messages, so a wrapped bind failure
        // still counts.
        return generateSequence<Throwable>(error) { it.cause }
            .mapNotNull { it.message?.lowercase() }
            .any { message ->
                message.contains("binding socket to network") ||
                    message.contains("bindsocket failed") ||
                    message.contains("bind socket to network")
            }
    }

    private fun resolveUrl(path: String): String =
        ApiOriginPolicy.resolve(settings.baseUrl, path, false)

    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun headersWithAuth(
        builder: Request.Builder,
        sessionToken: String? = settings.sessionToken,
    ): Request.Builder {
        // A null or blank token sends no Authorization header rather than an empty bearer.
        val bearer = sessionToken
            ?.takeIf { it.isNotBlank() }
            ?.let { "Bearer $it" }
        return builder
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("x-satrix-device-install-id", settings.deviceInstallId)
            .apply { bearer?.let { header("Authorization", it) } }
    }

    suspend fun session(sessionToken: String?): SessionResponse =
        getWithSessionToken("/api/mobile/auth/session", sessionToken)

    // Inline and reified so decodeFromString can resolve the serializer for T.
    private suspend inline fun <reified T : Any> getWithSessionToken(
        path: String,
        sessionToken: String?,
    ): T = withContext(Dispatchers.IO) {
        val request = headersWithAuth(Request.Builder().url(resolveUrl(path)), sessionToken)
            .get()
            .build()
        // Any decode failure becomes ApiProtocolException and the parser's own error is dropped.
        val parseSession: (String) -> T = { text ->
            try {
                json.decodeFromString<T>(text)
            } catch (error: Exception) {
                throw ApiProtocolException()
            }
        }
        if (request.method == "GET") {
            val bearer = request.header("Authorization")?.removePrefix("Bearer ")
            // The bootstrap route is tried first only with a context, a bearer token, a recent
            // route and the VPN not connected.
            if (appContext != null && bearer != null && VpnStateStore.state != "connected") {
                val hasBootstrap = ApiBootstrapClient.recentRouteId(appContext, settings) != null
                if (hasBootstrap) {
                    // Path plus query, for example "/api/mobile/auth/session?x=1".
                    val nativePath = "${request.url.encodedPath}${request.url.encodedQuery?.let { "?$it" }.orEmpty()}"
                    // A null result falls through to the direct attempts below.
                    ApiBootstrapClient.read(appContext, settings, nativePath, bearer)?.let { bundle ->
                        val status = bundle.getInt("status")
                        val text = bundle.getString("body").orEmpty()
                        // Only exactly 200 counts as success here, while the direct attempts
                        // accept any 2xx.
                        if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                        return@withContext parseSession(text)
                    }
                }
            }
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            var lastReadFailure: IOException? = null
            // With the VPN connected, the fallback client goes first.
            val transportClients = if (VpnStateStore.state == "connected") {
                listOf(fallbackClient, client)
            } else {
                listOf(client, fallbackClient)
            }
            // Distinct avoids calling the same client twice when both parameters are one instance.
            for (transport in transportClients.distinct()) {
                val routeClient = transport.newBuilder()
                    .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5 else 12, TimeUnit.SECONDS)
                    .build()
                for (origin in origins) {
                    val originUri = URI(origin)
                    val candidate = request.url.newBuilder()
                        .scheme(originUri.scheme)
                        .host(originUri.host)
                        .port(originUri.port.takeIf { value -> value > 0 } ?: 443)
                        .build()
                    val candidateRequest = request.newBuilder().url(candidate).build()
                    try {
                        return@withContext routeClient.newCall(candidateRequest).execute().use { response ->
                            val text = response.body?.string().orEmpty()
                            if (!response.isSuccessful) throw ApiHttpException(response.code, text, parseApiMessage(text))
                            parseSession(text)
                        }.also {
                            lastWorkingReadOrigin = origin
                        }
                    } catch (error: IOException) {
                        lastReadFailure = error
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${URI(origin).host} " +
                                "network=${if (transport === client) "underlying" else "default"} " +
                                "kind=${error.javaClass.simpleName} " +
                                "status=${(error as? ApiHttpException)?.statusCode ?: 0} " +
                                "cause=${error.cause?.javaClass?.simpleName ?: "none"} " +
                                "reason=${networkFailureReason(error)}",
                        )
                        // A status that retryReadStatus rejects ends the whole loop; other
                        // failures move on to the next origin, then the next client.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                    }
                }
            }
            // Last resort: this bootstrap read runs whatever the VPN state and without checking
            // for a recent route.
            if (appContext != null && bearer != null) {
                val nativePath = "${request.url.encodedPath}${request.url.encodedQuery?.let { "?$it" }.orEmpty()}"
                ApiBootstrapClient.read(appContext, settings, nativePath, bearer)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val text = bundle.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                    return@withContext parseSession(text)
                }
            }
            // If no origin was tried, this is a generic api_unavailable error.
            throw lastReadFailure ?: IOException("api_unavailable")
        }
        val executeSession: (OkHttpClient) -> T = { transport ->
            transport.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, text, parseApiMessage(text))
                parseSession(text)
            }
        }

        // While the VPN is connected, the first attempt goes through the fallback client.
        val firstAttemptClient = if (VpnStateStore.state == "connected") {
            fallbackClient
        } else {
            client
        }

        runCatching { executeSession(firstAttemptClient) }
            .onSuccess { return@withContext it }
            .onFailure { error ->
                val networkError = error as? IOException ?: throw error
                if (shouldRetryWithDefaultNetwork(networkError)) {
                    return@withContext executeSession(fallbackClient)
                }
                throw networkError
            }
        @Suppress("UNREACHABLE_CODE")
        throw IOException("api_unavailable")
    }

}
