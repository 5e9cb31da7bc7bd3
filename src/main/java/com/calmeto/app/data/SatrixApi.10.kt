package com.calmeto.app.data

import android.content.Context
import android.util.Log
import com.calmeto.app.diagnostics.ApiBootstrapClient
import com.calmeto.app.vpn.ProtocolOutboundFactory
import com.calmeto.app.vpn.VpnStateStore
import com.calmeto.app.vpn.verifiedMobileVariants
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context?,
    private val json: Json,
    private val fallbackClient: OkHttpClient,
    private val client: OkHttpClient,
) {
    /**
     * Written after a successful read and passed to recoveryOrigins on later calls; volatile
     * because routes runs on IO threads and several calls may overlap.
     */
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    suspend fun routes(networkKind: String?, operator: String?, device: String?, sessionToken: String): RouteBundleResponse {
        val query = listOf(
            networkKind?.takeIf { it.isNotBlank() }?.let { "networkKind" to it },
            operator?.takeIf { it.isNotBlank() }?.let { "operator" to it },
            device?.takeIf { it.isNotBlank() }?.let { "device" to it },
            "capabilities" to ProtocolOutboundFactory.implementedCapabilities.joinToString(","),
        ).filterNotNull().joinToString("&") { (key, value) -> urlEncode(key) + "=" + urlEncode(value) }
        val path = if (query.isBlank()) "/api/mobile/vpn/routes" else "/api/mobile/vpn/routes?$query"
        return withContext(Dispatchers.IO) {
            fun decode(response: Response): RouteBundleResponse {
                // The body is read before the status check so the error message can be parsed from
                // it.
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                // Any decode failure is reported as ApiProtocolException, without the parser's
                // details.
                return try { json.decodeFromString(body) } catch (_: Exception) { throw ApiProtocolException() }
            }
            val base = Request.Builder().url(resolveUrl(path)).headersWithAuth(sessionToken).get().build()
            val apiPath = base.url.encodedPath + base.url.encodedQuery?.let { "?$it" }.orEmpty()
            if (base.method == "GET") {
                val token = base.header("Authorization")?.removePrefix("Bearer ")
                // While the tunnel is down and a recent route is known, read through the bootstrap client first.
                if (appContext != null && token != null && VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                    ApiBootstrapClient.read(appContext, settings, apiPath, token)?.let { bootstrap ->
                        val status = bootstrap.getInt("status")
                        val body = bootstrap.getString("body").orEmpty()
                        // Only exactly 200 counts as success here, unlike isSuccessful, which
                        // accepts any 2xx.
                        if (status != HttpURLConnection.HTTP_OK) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try { json.decodeFromString(body) } catch (_: Exception) { throw ApiProtocolException() }
                    }
                }
                val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
                var lastReadFailure: IOException? = null
                // With the tunnel connected, fallbackClient is tried first. distinct() keeps a
                // shared instance from being tried twice.
                val clients = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
                for (clientCandidate in clients.distinct()) {
                    // The call timeout bounds the whole call, not each phase: 5 s for paths ending
                    // in /auth/session, 12 s for everything else.
                    val timedClient = clientCandidate.newBuilder().callTimeout(if (base.url.encodedPath.endsWith("/auth/session")) 5L else 12L, TimeUnit.SECONDS).build()
                    for (origin in origins) {
                        val uri = URI(origin)
                        // Only scheme, host and port are swapped, so path, query and auth headers
                        // carry over. URI.port is -1 when the origin names no port, which becomes
                        // 443.
                        val request = base.newBuilder().url(base.url.newBuilder().scheme(uri.scheme).host(uri.host).port(if (uri.port > 0) uri.port else 443).build()).build()
                        try {
                            val decoded = timedClient.newCall(request).execute().use { response -> decode(response) }
                            lastWorkingReadOrigin = origin
                            return@withContext decoded
                        } catch (ex: IOException) {
                            lastReadFailure = ex
                            val host = URI(origin).host
                            val networkName = if (clientCandidate === client) "underlying" else "default"
                            val failureType = ex.javaClass.simpleName
                            val status = (ex as? ApiHttpException)?.statusCode ?: 0
                            val cause = ex.cause?.javaClass?.simpleName ?: "none"
                            Log.w("SatrixApiRecovery", "host=$host network=$networkName kind=$failureType status=$status cause=$cause reason=${networkFailureReason(ex)}")
                            // A non-retryable HTTP status ends the whole loop at once; other IO
                            // failures go on to the next origin, then the next client.
                            if (ex is ApiHttpException && !ApiOriginPolicy.retryReadStatus(ex.statusCode)) throw ex
                        }
                    }
                }
                // Last resort: this bootstrap read also runs when the tunnel is up or no recent
                // route is known.
                appContext?.let { context ->
                    token?.let { sessionToken -> ApiBootstrapClient.read(context, settings, apiPath, sessionToken)?.let { bootstrap -> val status = bootstrap.getInt("status"); val body = bootstrap.getString("body").orEmpty(); if (status != HttpURLConnection.HTTP_OK) throw ApiHttpException(status, body, parseApiMessage(body)); return@withContext try { json.decodeFromString(body) } catch (_: Exception) { throw ApiProtocolException() } } }
                }
                throw lastReadFailure ?: IOException("api_unavailable")
            }
            val primaryClient = if (VpnStateStore.state == "connected") fallbackClient else client
            // The retry on fallbackClient happens only when shouldRetryWithDefaultNetwork accepts
            // the failure.
            try { primaryClient.newCall(base).execute().use { return@withContext decode(it) } } catch (ex: IOException) { if (!shouldRetryWithDefaultNetwork(ex)) throw ex }
            fallbackClient.newCall(base).execute().use { decode(it) }
        }.let { response -> response.copy(routes = verifiedMobileVariants(response.routes)) }
    }
}
