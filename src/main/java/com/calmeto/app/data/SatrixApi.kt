/*
 * Talks to the app backend over HTTP: each public suspend method builds a JSON request with device
 * and bearer headers, runs it on Dispatchers.IO through OkHttp and decodes the reply with one
 * shared Json instance. Non-2xx replies become ApiHttpException and undecodable bodies become
 * ApiProtocolException. client binds sockets and DNS to the underlying non-VPN network when a
 * Context is given, fallbackClient uses the default network, and VpnStateStore.state picks which
 * goes first. Non-GET calls get one retry on fallbackClient after a socket-binding failure. GET
 * calls may use ApiBootstrapClient, then walk recovery origins on both clients, remembering the
 * one that worked in lastWorkingReadOrigin.
 */
package com.calmeto.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.calmeto.app.diagnostics.ApiBootstrapClient
import com.calmeto.app.vpn.ProtocolOutboundFactory
import com.calmeto.app.vpn.VpnStateStore
import com.calmeto.app.vpn.verifiedMobileVariants
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Whole-call deadline, in seconds, for a recovery read of /api/mobile/auth/session. With two
 * clients and, say, three recovery origins, such a read can spend up to 2 × 3 × 5 = 30 seconds in
 * the origin loop before the final bootstrap try.
 */
private const val AuthReadCallTimeoutSeconds = 5L
/**
 * Deadline for every other recovery read; a GET of /api/mobile/account gets 12 seconds per origin
 * attempt. Because callTimeout bounds the whole call, it also caps the 15-second read timeout set
 * in createHttpClientBuilder for those attempts.
 */
private const val CallTimeoutSeconds = 12L

// Session reads (paths ending in "/auth/session") give up sooner than every other call.
private fun callTimeoutSecondsFor(path: String) = if (path.endsWith("/auth/session")) AuthReadCallTimeoutSeconds else CallTimeoutSeconds

/**
 * One instance owns four OkHttp clients and the shared lastWorkingReadOrigin, so every call on the
 * same instance shares the remembered recovery origin. Passing no context switches off
 * underlying-network routing, the default-network retry in shouldRetryWithDefaultNetwork, and
 * every ApiBootstrapClient path, since each of those checks appContext first.
 */
class SatrixApi(
    private val settings: AppSettings,
    context: Context? = null,
) {
    /**
     * applicationContext lives as long as the process, so keeping it does not pin a shorter-lived
     * Activity or Service; it stays null when no context is given.
     */
    private val appContext = context?.applicationContext

    /**
     * ignoreUnknownKeys keeps decoding working when the server adds fields; explicitNulls = false
     * leaves null properties out of encoded bodies and lets absent nullable keys decode as null;
     * coerceInputValues replaces a JSON null or unknown enum value with the property's default
     * when it has one; encodeDefaults writes default-valued fields into request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        // Example: a reply with null for a non-null property that declares a default decodes to
        // that default instead of failing into ApiProtocolException.
        coerceInputValues = true
        encodeDefaults = true
    }

    /**
     * Client on the system default network with FirstPartyDns over Dns.SYSTEM. It goes first while
     * the VPN is connected, receives every default-network retry, and appears as network=default
     * in the recovery log.
     */
    private val fallbackClient = createHttpClientBuilder().build()

    /**
     * Same timeouts as fallbackClient. With a context, sockets come from
     * UnderlyingNetworkSocketFactory and DNS goes through UnderlyingNetworkDns wrapped in
     * FirstPartyDns, replacing the builder's system DNS. Without a context it is configured like
     * fallbackClient but is a separate instance, so lists passed through distinct() still keep
     * both.
     */
    private val client = createHttpClientBuilder().apply {
        appContext?.let {
            socketFactory(UnderlyingNetworkSocketFactory(it))
            dns(FirstPartyDns(UnderlyingNetworkDns(it)))
        }
    }.build()

    /**
     * newBuilder copies fallbackClient's configuration and adds a 5-second whole-call deadline;
     * only connectionSession and connectionSessions use it.
     */
    private val fallbackSessionClient = fallbackClient.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()

    /**
     * Same 5-second deadline on top of client's underlying-network socket factory and DNS; used as
     * the first choice for session uploads while the VPN is not connected.
     */
    private val sessionClient = client.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()

    @Volatile private var lastWorkingReadOrigin: String? = null

    /**
     * Posts the key and new name to /api/client/devices using the caller's session token rather
     * than the stored one. A POST takes the code after the GET block: one call on the client
     * chosen by the VPN state and, if that throws a socket-binding failure, one more on
     * fallbackClient.
     */
    suspend fun renameDevice(key: String, name: String, sessionToken: String): DeviceRenameResponse =
        withContext(Dispatchers.IO) {
            // Encoding happens before the request is built, so a serialization failure surfaces
            // before any network call is made.
            val body = json.encodeToString(DeviceRenameBody.serializer(), DeviceRenameBody(key = key, name = name))
                .toRequestBody(JSON_MEDIA_TYPE)
            // headersWithAuth adds Accept, Content-Type, the device install id and, for a
            // non-blank token, Authorization: Bearer plus the token; a blank sessionToken sends
            // the call without authorization.
            val request = headersWithAuth(Request.Builder().url(resolveUrl("/api/client/devices")), sessionToken)
                .post(body)
                .build()
            // The method comes from the builder call above; only a GET enters the bootstrap and
            // origin-recovery code, and anything else continues at the single-attempt path further
            // down.
            if (request.method == "GET") {
                // Reads the raw token back from the header; it is null when headersWithAuth added
                // no Authorization header, and a null token disables both bootstrap tries below.
                val bearerToken = request.header("Authorization")?.removePrefix("Bearer ")
                // The first bootstrap read needs a context, a token, a VPN state other than
                // "connected" and a recent route id; the bootstrap try after the origin loop drops
                // the last two conditions.
                if (appContext != null && bearerToken != null && VpnStateStore.state != "connected" &&
                    ApiBootstrapClient.recentRouteId(appContext, settings) != null
                ) {
                    // Encoded path plus query, e.g. /api/client/devices?x=1, or just the path when
                    // there is no query; the bootstrap client receives this relative path, not a
                    // full URL.
                    val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    // A null result means the bootstrap route gave no answer and execution falls
                    // through to the origin loop; a non-null result ends the call by returning or
                    // throwing.
                    ApiBootstrapClient.read(appContext, settings, path, bearerToken)?.let { fallback ->
                        val status = fallback.getInt("status")
                        val fallbackBody = fallback.getString("body").orEmpty()
                        // Bootstrap replies count as success only at exactly 200, while the direct
                        // path's isSuccessful accepts any 2xx: a bootstrap 204 becomes
                        // ApiHttpException(204, ...) here.
                        if (status != 200) throw ApiHttpException(status, fallbackBody, parseApiMessage(fallbackBody))
                        return@withContext try {
                            // Decoded with the explicit DeviceRenameResponse serializer; any
                            // decoding failure is replaced by ApiProtocolException in the catch
                            // below.
                            json.decodeFromString(DeviceRenameResponse.serializer(), fallbackBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                // Reads try every recovery origin on both networks before the bootstrap fallback.
                val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
                // Holds the most recent failure so the final throw reports the error of the last
                // attempt made, not the first.
                var lastFailure: IOException? = null
                // With the VPN "connected", fallbackClient (network=default) goes first; any other
                // state string, including one not listed here, starts with client.
                val attemptClients = if (VpnStateStore.state == "connected") {
                    listOf(fallbackClient, client)
                } else {
                    listOf(client, fallbackClient)
                }
                // distinct() removes duplicates by OkHttpClient identity; the two fields are
                // different instances, so both networks stay in the list.
                attemptClients.distinct().forEach { attemptClient ->
                    val timedClient = attemptClient.newBuilder()
                        .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                        .build()
                    // Network is the outer loop and origin the inner one: with clients [client,
                    // fallbackClient] and origins [A, B] the order is client/A, client/B,
                    // fallbackClient/A, fallbackClient/B.
                    origins.forEach { origin ->
                        val url = request.url.newBuilder()
                            .scheme(URI(origin).scheme)
                            .host(URI(origin).host)
                            .port(URI(origin).port.takeIf { it > 0 } ?: 443)
                            .build()
                        // Only scheme, host and port change; path, query, headers and body carry
                        // over. URI.port is -1 when the origin string has no port, which becomes
                        // 443, while an origin ending in :8443 keeps 8443.
                        val originRequest = request.newBuilder().url(url).build()
                        try {
                            // use closes the response even when the status check or decoding
                            // throws, so a failed attempt releases its connection before the next
                            // origin is tried.
                            val result = timedClient.newCall(originRequest).execute().use { response ->
                                val responseBody = response.body?.string().orEmpty()
                                // A non-2xx reply becomes ApiHttpException with the code, the raw
                                // body and the message from parseApiMessage, which is null when
                                // the body does not decode as GenericApiResponse.
                                if (!response.isSuccessful) throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                                try {
                                    json.decodeFromString(DeviceRenameResponse.serializer(), responseBody)
                                } catch (_: Exception) {
                                    // Malformed JSON or a missing required field is replaced by
                                    // ApiProtocolException, which carries no cause from the
                                    // decoder.
                                    throw ApiProtocolException()
                                }
                            }
                            // Stored only after both the status check and decoding passed, so a
                            // 2xx reply with an undecodable body never becomes the preferred
                            // origin.
                            lastWorkingReadOrigin = origin
                            return@withContext result
                        } catch (error: IOException) {
                            lastFailure = error
                            // attemptClient is the untimed original from the list, so comparing it
                            // with client still works even though the call ran on a timed copy; ==
                            // on OkHttpClient is identity.
                            val network = if (attemptClient == client) "underlying" else "default"
                            Log.w(
                                "SatrixApiRecovery",
                                "host=${URI(origin).host} network=$network kind=${error::class.java.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}",
                            )
                            // A status that retryReadStatus rejects ends the whole read at once,
                            // skipping the remaining origins, the other network and the final
                            // bootstrap try; transport errors and retryable statuses move on to
                            // the next origin.
                            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        }
                    }
                }
                // Last resort after every origin on every client failed; unlike the first
                // bootstrap try it runs even with the VPN connected or no recent route.
                if (appContext != null && bearerToken != null) {
                    val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    ApiBootstrapClient.read(appContext, settings, path, bearerToken)?.let { fallback ->
                        val status = fallback.getInt("status")
                        val fallbackBody = fallback.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, fallbackBody, parseApiMessage(fallbackBody))
                        return@withContext try {
                            json.decodeFromString(DeviceRenameResponse.serializer(), fallbackBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                // Throws the last recorded failure, or IOException("api_unavailable") when nothing
                // was attempted, for example when recoveryOrigins returns an empty list.
                throw lastFailure ?: IOException("api_unavailable")
            }
            try {
                // While connected the first attempt already uses fallbackClient, so a retry below
                // sends the same request through the same client a second time.
                val routedClient = if (VpnStateStore.state == "connected") fallbackClient else client
                routedClient.newCall(request).execute().use { response ->
                        val responseBody = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                        }
                        try {
                            json.decodeFromString(DeviceRenameResponse.serializer(), responseBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
            } catch (error: IOException) {
                // Only socket-binding failures are retried; HTTP errors, timeouts and every
                // failure when appContext is null are rethrown unchanged.
                if (!shouldRetryWithDefaultNetwork(error)) {
                    throw error
                }
                // Second and last attempt; any error from it propagates as is.
                fallbackClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                    }
                    try {
                        json.decodeFromString(DeviceRenameResponse.serializer(), responseBody)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
        }

    // Posts the device revoke request with the session token on the IO dispatcher.
    // GET requests are tried across recovery origins and bootstrap routes; other
    // requests retry once on the default network when the error allows it.
    suspend fun revokeDevice(key: String, sessionToken: String): DeviceRevokeResponse {
        // The body object is built on the caller's dispatcher; encoding and every network call
        // below run on Dispatchers.IO.
        val revokeBody = DeviceRevokeBody(key)
        return withContext(Dispatchers.IO) {
            val payload = json.encodeToString(DeviceRevokeBody.serializer(), revokeBody)
            // Same /api/client/devices path as renameDevice; only the body differs,
            // DeviceRevokeBody carrying just the key, and the reply decodes as
            // DeviceRevokeResponse.
            val request = headersWithAuth(
                Request.Builder().url(resolveUrl("/api/client/devices")),
                sessionToken
            )
                .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                .build()

            // Same recovery order as renameDevice: bootstrap while the VPN is down and a route is
            // known, every origin on both clients, then bootstrap again whenever context and token
            // exist.
            if (request.method == "GET") {
                val bearerToken = request.header("Authorization")?.removePrefix("Bearer ")
                // A local copy of the property lets the compiler smart-cast it to non-null for the
                // ApiBootstrapClient calls.
                val context = appContext
                if (context != null && bearerToken != null && VpnStateStore.state != "connected" &&
                    ApiBootstrapClient.recentRouteId(context, settings) != null
                ) {
                    val endpoint = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    val bootstrap = ApiBootstrapClient.read(context, settings, endpoint, bearerToken)
                    if (bootstrap != null) {
                        val status = bootstrap.getInt("status")
                        val body = bootstrap.getString("body").orEmpty()
                        // A bootstrap status such as 401 is thrown at once with the server
                        // message, without trying any origin.
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try {
                            json.decodeFromString(DeviceRevokeResponse.serializer(), body)
                        } catch (e: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }

                // settings.baseUrl is read at call time, so a changed base URL takes effect on the
                // next call without rebuilding this object.
                val configuredOrigin = settings.baseUrl
                val origins = ApiOriginPolicy.recoveryOrigins(configuredOrigin, lastWorkingReadOrigin, false)
                var finalError: IOException? = null
                val readClients = if (VpnStateStore.state == "connected") {
                    listOf(fallbackClient, client)
                } else listOf(client, fallbackClient)
                readClients.distinct().forEach { readClient ->
                    val clientForRead = readClient.newBuilder().callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS).build()
                    origins.forEach { origin ->
                        val originUri = URI(origin)
                        // A port of -1 means the origin string named none, and 443 is used
                        // instead.
                        val port = if (originUri.port > 0) originUri.port else 443
                        val deviceHost = originUri.host

                        val recoveryRequest = request.newBuilder()
                            .url(
                                request.url.newBuilder()
                                    .scheme(originUri.scheme)
                                    .host(deviceHost)
                                    .port(port)
                                    .build()
                            )
                            .build()

                        try {
                            val decoded = clientForRead.newCall(recoveryRequest).execute().use { response ->
                                val responsePayload = response.body?.string().orEmpty()
                                if (!response.isSuccessful) {
                                    throw ApiHttpException(response.code, responsePayload, parseApiMessage(responsePayload))
                                }
                                try {
                                    json.decodeFromString(DeviceRevokeResponse.serializer(), responsePayload)
                                } catch (e: Exception) {
                                    throw ApiProtocolException()
                                }
                            }
                            lastWorkingReadOrigin = origin
                            return@withContext decoded
                        } catch (error: IOException) {
                            finalError = error
                            // The log records host, network label, exception class, HTTP status or
                            // 0, cause class or none, and networkFailureReason; the label uses ===
                            // against client.
                            Log.w("SatrixApiRecovery", "host=$deviceHost network=${if (readClient === client) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                            // Non-retryable statuses abort the read here, before the next origin.
                            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        }
                    }
                }
                // Reached only after every client and origin failed with a transport error or a
                // retryable status.
                if (context != null && bearerToken != null) {
                    val endpoint = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    ApiBootstrapClient.read(context, settings, endpoint, bearerToken)?.let { bootstrap ->
                        val status = bootstrap.getInt("status")
                        val body = bootstrap.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try {
                            json.decodeFromString(DeviceRevokeResponse.serializer(), body)
                        } catch (e: Exception) { throw ApiProtocolException() }
                    }
                }
                // finalError is null only when no origin was tried at all.
                throw finalError ?: IOException("api_unavailable")
            }

            // The client is picked before the try, so the VPN state read here governs only the
            // first attempt; the retry always uses fallbackClient.
            val requestClient = if (VpnStateStore.state == "connected") fallbackClient else client
            try {
                requestClient.newCall(request).execute().use { response ->
                    val responsePayload = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw ApiHttpException(response.code, responsePayload, parseApiMessage(responsePayload))
                    }

                    // return@withContext leaves the whole block from inside use, after use has
                    // closed the response.
                    return@withContext try {
                        json.decodeFromString(DeviceRevokeResponse.serializer(), responsePayload)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            } catch (error: IOException) {
                // A non-binding failure is rethrown at once; a binding failure leads to the single
                // attempt on fallbackClient.
                if (!shouldRetryWithDefaultNetwork(error)) throw error
                fallbackClient.newCall(request).execute().use { response ->
                    val responsePayload = response.body?.string().orEmpty()
                    if (!response.isSuccessful) throw ApiHttpException(response.code, responsePayload, parseApiMessage(responsePayload))
                    try {
                        // Errors from the retry, including a second binding failure, are not
                        // caught again.
                        return@withContext json.decodeFromString(DeviceRevokeResponse.serializer(), responsePayload)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
        }
    }

    // Sent without a session token; execute picks the network and retries on the default one.
    suspend fun requestEmailCode(
        email: String,
        login: String?,
        password: String?,
    ): EmailRequestResponse {
        // login and password are optional; with explicitNulls off, null values are left out of the
        // JSON rather than sent as null.
        val body = EmailRequestBody(email = email, login = login, password = password)
        return withContext(Dispatchers.IO) {
            // encodeToString without a serializer argument resolves EmailRequestBody's serializer
            // from the static type.
            val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE)
            // headersWithAuth(null) passes null explicitly, overriding the default
            // settings.sessionToken, so no Authorization header is sent even for a signed-in user.
            val request = Request.Builder()
                .url(resolveUrl("/api/mobile/auth/email/request"))
                .headersWithAuth(null)
                .post(requestBody)
                .build()
            // execute is inlined with T = EmailRequestResponse; for this POST it makes one attempt
            // on the VPN-chosen client and one retry on fallbackClient after a binding failure.
            // With no Authorization header, its bootstrap branches would find no token.
            execute<EmailRequestResponse>(request, client, fallbackClient)
        }
    }

    // Email-code verification: builds a JSON POST and decodes the reply. GET requests additionally try the
    // read-recovery origins over the primary and default networks.
    // Members used here, declared elsewhere in the class:
    //   private val JSON_MEDIA_TYPE: MediaType (companion)
    //   private fun Request.Builder.headersWithAuth(sessionToken: String?): Request.Builder
    //   private fun resolveUrl(path: String): String
    //   private fun parseApiMessage(body: String): String
    //   private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean
    suspend fun verifyEmailCode(email: String, code: String): EmailVerifyResponse = withContext(Dispatchers.IO) {
        // EmailCodeBody takes email and code positionally; the request is sent without a session
        // token.
        val body = json.encodeToString(EmailCodeBody.serializer(), EmailCodeBody(email, code))
            .toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url(resolveUrl("/api/mobile/auth/email/verify")).headersWithAuth(null)
            .post(body)
            .build()
        // executeApiResponse blocks the calling thread, so it has to run inside this
        // Dispatchers.IO block.
        executeApiResponse(request)
    }

    /**
     * Blocking helper fixed to EmailVerifyResponse: a GET goes through bootstrap and origin
     * recovery, anything else through one attempt plus a default-network retry; it returns with
     * plain return since it is an ordinary function.
     */
    private fun executeApiResponse(request: Request): EmailVerifyResponse {
        if (request.method == "GET") {
            val readToken = request.header("Authorization")?.removePrefix("Bearer ")
            // The context, token and VPN checks come first so recentRouteId is only queried when
            // the bootstrap read could actually be used.
            if (appContext != null && readToken != null && VpnStateStore.state != "connected") {
                val hasRoute = ApiBootstrapClient.recentRouteId(appContext, settings) != null
                if (hasRoute) {
                    ApiBootstrapClient.read(
                        appContext,
                        settings,
                        request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(),
                        readToken,
                    )?.let { data ->
                        val status = data.getInt("status")
                        val body = data.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return try {
                            json.decodeFromString(EmailVerifyResponse.serializer(), body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
            }
            // Origins are computed after the bootstrap try, so a bootstrap success never touches
            // lastWorkingReadOrigin.
            val candidates = ApiOriginPolicy.recoveryOrigins(
                settings.baseUrl,
                lastWorkingReadOrigin,
                false,
            )
            var lastError: IOException? = null
            // With the VPN connected, the default network is tried first.
            val networks = if (VpnStateStore.state == "connected") {
                listOf(fallbackClient, client)
            } else {
                listOf(client, fallbackClient)
            }.distinct()
            // Each network gets its own timed copy; the copy is what executes, while networkClient
            // is kept for the log label.
            for (networkClient in networks) {
                val attemptClient = networkClient.newBuilder()
                    .callTimeout(
                        callTimeoutSecondsFor(request.url.encodedPath),
                        TimeUnit.SECONDS,
                    )
                    .build()
                // Each candidate is parsed with URI three times while building the URL; a string
                // URI cannot parse throws URISyntaxException, which this catch does not handle.
                for (candidate in candidates) {
                    val candidateUrl = request.url.newBuilder()
                        .scheme(URI(candidate).scheme)
                        .host(URI(candidate).host)
                        .port(URI(candidate).port.takeIf { it > 0 } ?: 443)
                        .build()
                    val candidateRequest = request.newBuilder().url(candidateUrl).build()
                    try {
                        // The use block returns the decoded EmailVerifyResponse, despite the
                        // variable being named response.
                        val response = attemptClient.newCall(candidateRequest).execute().use { response ->
                            val responseBody = response.body?.string().orEmpty()
                            if (!response.isSuccessful) throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                            try {
                                json.decodeFromString(EmailVerifyResponse.serializer(), responseBody)
                            } catch (_: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        // Recorded only after decoding, then returned.
                        lastWorkingReadOrigin = candidate
                        return response
                    } catch (error: IOException) {
                        lastError = error
                        val kind = error.javaClass.simpleName
                        val status = (error as? ApiHttpException)?.statusCode ?: 0
                        val reason = networkFailureReason(error)
                    val origin = URI(candidate).host
                    // == on OkHttpClient is identity, so only the client field itself is labeled
                    // underlying.
                    val networkKind = if (networkClient == client) "underlying" else "default"
                    Log.w("SatrixApiRecovery", "host=$origin network=$networkKind kind=$kind status=$status cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=$reason")
                        // A rejected status ends the read; anything else continues to the next
                        // candidate.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                    }
                }
            }
            // Final bootstrap try, independent of VPN state and of recent routes.
            if (appContext != null && readToken != null) {
                ApiBootstrapClient.read(
                    appContext,
                    settings,
                    request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(),
                    readToken,
                )?.let { data ->
                    val status = data.getInt("status")
                    val body = data.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                    return try {
                        json.decodeFromString(EmailVerifyResponse.serializer(), body)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // Throws the last failure, or api_unavailable when no candidate was tried.
            throw lastError ?: IOException("api_unavailable")
        }

        // Non-GET requests stay on the configured origin; only the network is retried.
        try {
            // The VPN state is read inline at the call, so the first client is fixed at that
            // moment.
            return (if (VpnStateStore.state == "connected") fallbackClient else client).newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try {
                    json.decodeFromString(EmailVerifyResponse.serializer(), body)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            // A retryable failure falls out of the catch to the attempt below; any other
            // IOException leaves the function here.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
        }
        // Reached only after a binding failure on the first attempt, since a success returns
        // inside the try.
        return fallbackClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
            try {
                json.decodeFromString(EmailVerifyResponse.serializer(), body)
            } catch (_: Exception) {
                throw ApiProtocolException()
            }
        }
    }

    // Sends the credentials without a session token; the reply may ask for email verification.
    suspend fun passwordLogin(login: String, password: String): EmailVerifyResponse = withContext(Dispatchers.IO) {
        // PasswordLoginBody takes login and password positionally; its serializer is inferred from
        // the static type.
        val body = json.encodeToString(PasswordLoginBody(login, password)).toRequestBody(JSON_MEDIA_TYPE)
        // Unauthenticated POST to /api/mobile/auth/password; the reply shares EmailVerifyResponse
        // with verifyEmailCode and telegramLogin.
        val request = Request.Builder()
            .url(resolveUrl("/api/mobile/auth/password"))
            .headersWithAuth(null)
            .post(body)
            .build()
        // execute runs it with client and fallbackClient, giving one attempt and a retry after a
        // socket-binding failure.
        execute<EmailVerifyResponse>(request, client, fallbackClient)
    }

    /**
     * ignoreUnknownKeys lets responses carry extra fields without failing decoding. appContext may be
     * null.
     */
    // Runs on the IO dispatcher; a failed call is retried on the default network when allowed.
    suspend fun telegramLogin(token: String): EmailVerifyResponse = withContext(Dispatchers.IO) {
        // executeVerify is blocking and builds the request itself; this withContext supplies the
        // IO thread it runs on.
        executeVerify(
            TelegramLoginBody(token),
            "/api/mobile/auth/telegram",
        )
    }

    /**
     * Encodes a TelegramLoginBody, posts it without a session token to the given path and decodes
     * EmailVerifyResponse; because the parameter type is fixed, only telegram-style bodies fit.
     */
    private fun executeVerify(
        body: TelegramLoginBody,
        path: String,
    ): EmailVerifyResponse {
        val rawBody = json.encodeToString(TelegramLoginBody.serializer(), body)
        // An explicit null token overrides settings.sessionToken, so no Authorization header is
        // added.
        val request = headersWithAuth(Request.Builder().url(resolveUrl(path)), null)
            .post(rawBody.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // On a GET the token would come from the Authorization header; with the null token above
        // it would be null and both bootstrap tries would be skipped.
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            if (
                appContext != null && token != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null
            ) {
                ApiBootstrapClient.read(
                    appContext,
                    settings,
                    request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(),
                    token
                )?.let {
                    // Two statements on one line: the bootstrap status and body.
                    val status = it.getInt("status"); val raw = it.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, raw, parseApiMessage(raw))
                    return try { json.decodeFromString(EmailVerifyResponse.serializer(), raw) } catch (_: Exception) { throw ApiProtocolException() }
                }
            }
            var lastError: IOException? = null
            // The origin list is built after the bootstrap check, in the same order as the other
            // read paths.
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            // VPN "connected" puts fallbackClient first; otherwise client leads.
            val clients = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
            for (apiClient in clients.distinct()) {
                val attemptClient = apiClient.newBuilder().callTimeout(
                    callTimeoutSecondsFor(request.url.encodedPath),
                    TimeUnit.SECONDS
                ).build()
                for (origin in origins) {
                    val parsed = URI(origin)
                    val recoveryRequest = request.newBuilder().url(
                        request.url.newBuilder()
                            .scheme(parsed.scheme)
                            .host(parsed.host)
                            .port(if (parsed.port > 0) parsed.port else 443)
                            .build()
                    ).build()
                    try {
                        // .also sets lastWorkingReadOrigin only when use produced a decoded value;
                        // a throw inside skips it and lands in the catch.
                        return attemptClient.newCall(recoveryRequest).execute().use { res ->
                            val raw = res.body?.string().orEmpty()
                            if (!res.isSuccessful) throw ApiHttpException(
                                res.code, raw, parseApiMessage(raw)
                            )
                            try {
                                json.decodeFromString(
                                    EmailVerifyResponse.serializer(), raw
                                )
                            } catch (error: Exception) { throw ApiProtocolException() }
                        }.also { lastWorkingReadOrigin = origin }
                    } catch (error: IOException) {
                        lastError = error
                        // The log message is assembled from six fields: host, network, exception
                        // kind, status or 0, cause or none, and the failure reason.
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${parsed.host} " +
                                "network=${if (apiClient === client) "underlying" else "default"} " +
                                "kind=${error.javaClass.simpleName} " +
                                "status=${(error as? ApiHttpException)?.statusCode ?: 0} " +
                                "cause=${error.cause?.javaClass?.simpleName ?: "none"} " +
                                "reason=${networkFailureReason(error)}"
                        )
                        // A non-retryable HTTP status stops the loop and skips the final bootstrap
                        // try.
                        if (
                            error is ApiHttpException &&
                            !ApiOriginPolicy.retryReadStatus(error.statusCode)
                        ) throw error
                    }
                }
            }
            // Runs after all origins failed, whatever the VPN state.
            if (appContext != null && token != null) {
                ApiBootstrapClient.read(
                    appContext,
                    settings,
                    request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(),
                    token
                )?.let {
                    val status = it.getInt("status"); val raw = it.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, raw, parseApiMessage(raw))
                    return try { json.decodeFromString(EmailVerifyResponse.serializer(), raw) } catch (_: Exception) { throw ApiProtocolException() }
                }
            }
            // Last failure or api_unavailable.
            throw lastError ?: IOException("api_unavailable")
        }
        // try is an expression: the first attempt's value is returned directly, and the catch
        // either rethrows or yields the retry's value.
        return try {
            (if (VpnStateStore.state == "connected") fallbackClient else client).newCall(request).execute().use { res ->
                val raw = res.body?.string().orEmpty()
                if (!res.isSuccessful) throw ApiHttpException(res.code, raw, parseApiMessage(raw))
                try {
                    json.decodeFromString(EmailVerifyResponse.serializer(), raw)
                } catch (e: Exception) { throw ApiProtocolException() }
            }
        } catch (error: IOException) {
            // Only a socket-binding failure earns the retry on fallbackClient.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
            fallbackClient.newCall(request).execute().use { res ->
                val raw = res.body?.string().orEmpty()
                if (!res.isSuccessful) throw ApiHttpException(res.code, raw, parseApiMessage(raw))
                try {
                    json.decodeFromString(EmailVerifyResponse.serializer(), raw)
                } catch (e: Exception) { throw ApiProtocolException() }
            }
        }
    }

    /**
     * Sends the session-authenticated approval for a shared QR token on the IO dispatcher.
     * Reads retry across origins and networks before falling back to the bootstrap route;
     * other requests retry once on the default network when the first attempt fails.
     */
    suspend fun approveSharedQr(publicToken: String, sessionToken: String): SharedQrApproveResponse =
        withContext(Dispatchers.IO) {
            // Approves the shared QR with only publicToken in the body and the caller's session
            // token in the header; note the /api/v1 path prefix.
            val request = Request.Builder()
                .url(resolveUrl("/api/v1/device-auth/mobile-approve"))
                .headersWithAuth(sessionToken)
                .post(
                    json.encodeToString(SharedQrApproveBody.serializer(), SharedQrApproveBody(publicToken))
                        .toRequestBody(JSON_MEDIA_TYPE),
                ).build()
            // Same GET recovery sequence as the other methods; a POST skips to the clients list
            // further down.
            if (request.method == "GET") {
                val token = request.header("Authorization")?.removePrefix("Bearer ")
                if (
                    appContext != null &&
                    token != null &&
                    VpnStateStore.state != "connected" &&
                    ApiBootstrapClient.recentRouteId(appContext, settings) != null
                ) {
                    val bootstrapPath = request.url.encodedPath +
                        request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    val bootstrap = ApiBootstrapClient.read(appContext, settings, bootstrapPath, token)
                    if (bootstrap != null) {
                        val status = bootstrap.getInt("status")
                        // A missing body falls back to an empty string, which fails decoding as
                        // ApiProtocolException.
                        val body = bootstrap.getString("body") ?: ""
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try {
                            json.decodeFromString(SharedQrApproveResponse.serializer(), body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                val origins = ApiOriginPolicy.recoveryOrigins(
                    settings.baseUrl,
                    lastWorkingReadOrigin,
                    false,
                )
                var lastFailure: IOException? = null
                // Distinct client order for the GET loop; the POST path further down builds its
                // own list.
                val candidates = (
                    if (VpnStateStore.state == "connected") {
                        listOf(fallbackClient, client)
                    } else {
                        listOf(client, fallbackClient)
                    }
                ).distinct()
                for (candidate in candidates) {
                    val timedCandidate = candidate.newBuilder()
                        .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                        .build()
                    for (origin in origins) {
                        val originUrl = URI(origin)
                        val routed = request.url.newBuilder()
                            .scheme(originUrl.scheme)
                            .host(originUrl.host)
                            .port(if (originUrl.port > 0) originUrl.port else 443)
                            .build()
                        val routedRequest = request.newBuilder().url(routed).build()
                        try {
                            // Success is handled inside use: the origin is recorded and the call
                            // returns before use finishes, while use still closes the response.
                            timedCandidate.newCall(routedRequest).execute().use {
                                val body = it.body?.string().orEmpty()
                                if (!it.isSuccessful) {
                                    throw ApiHttpException(it.code, body, parseApiMessage(body))
                                }
                                val decoded = try {
                                    json.decodeFromString(SharedQrApproveResponse.serializer(), body)
                                } catch (_: Exception) {
                                    throw ApiProtocolException()
                                }
                                // Set only after decoding succeeded.
                                lastWorkingReadOrigin = origin
                                return@withContext decoded
                            }
                        } catch (existing: IOException) {
                            // The failure is kept so the final throw can report it.
                            lastFailure = existing
                            Log.w(
                                "SatrixApiRecovery",
                                "host=${originUrl.host} network=${if (candidate == client) "underlying" else "default"} kind=${existing.javaClass.simpleName} status=${(existing as? ApiHttpException)?.statusCode ?: 0} cause=${existing.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(existing)}",
                            )
                            // A status that retryReadStatus rejects is thrown at once, ending
                            // every remaining attempt.
                            if (existing is ApiHttpException && !ApiOriginPolicy.retryReadStatus(existing.statusCode)) {
                                throw existing
                            }
                        }
                    }
                }
                // Final bootstrap try once all origins failed.
                if (appContext != null && token != null) {
                    val bootstrapPath = request.url.encodedPath +
                        request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    val bootstrap = ApiBootstrapClient.read(appContext, settings, bootstrapPath, token)
                    if (bootstrap != null) {
                        val status = bootstrap.getInt("status")
                        val body = bootstrap.getString("body") ?: ""
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try {
                            json.decodeFromString(SharedQrApproveResponse.serializer(), body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                throw lastFailure ?: IOException("api_unavailable")
            }
            // clients[0] is fallbackClient while connected and client otherwise; whichever it is,
            // the retry below goes to fallbackClient.
            val clients = if (VpnStateStore.state == "connected") {
                listOf(fallbackClient, client)
            } else {
                listOf(client)
            }
            // runCatching turns any Throwable from the first attempt into the value first; a
            // success returns from withContext inside use and never reaches getOrElse.
            val first = runCatching {
                clients[0].newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, body, parseApiMessage(body))
                }
                return@withContext try {
                    json.decodeFromString(SharedQrApproveResponse.serializer(), body)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
                }
            }.getOrElse { firstError -> firstError }
            // Only an IOException that shouldRetryWithDefaultNetwork accepts gets the second
            // attempt; every other failure, IO or not, is rethrown below.
            if (first is IOException && shouldRetryWithDefaultNetwork(first)) {
                fallbackClient.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw ApiHttpException(response.code, body, parseApiMessage(body))
                    }
                    // The retry's decoded value ends the call; its errors propagate.
                    return@withContext try {
                        json.decodeFromString(SharedQrApproveResponse.serializer(), body)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // first is the Throwable caught from the first attempt, rethrown as it was.
            throw first
        }

    /**
     * Asks the backend about a scanned QR login challenge, authorised by the current session.
     */
    suspend fun inspectQrLogin(
        payload: QrLoginPayload,
        sessionToken: String
    ): QrLoginInspectResponse = withContext(Dispatchers.IO) {
        // Copies challengeId and approvalToken from the scanned payload into the inspect body.
        val body = QrLoginInspectBody(
            challengeId = payload.challengeId,
            approvalToken = payload.approvalToken
        )
        // Local copy lets the later checks smart-cast the context to non-null.
        val context = appContext
        val request = Request.Builder()
            .url(resolveUrl("/api/mobile/auth/qr/inspect"))
            .headersWithAuth(sessionToken)
            .post(json.encodeToString(QrLoginInspectBody.serializer(), body).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // Inverted order: a non-GET is handled first and leaves this block by return or throw, so
        // only a GET reaches the recovery code after it.
        if (request.method != "GET") {
            try {
                // Client chosen by VPN state for the first attempt.
                val primaryClient = if (VpnStateStore.state == "connected") fallbackClient else client
                return@withContext primaryClient.newCall(request).execute().use { response ->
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
            } catch (error: IOException) {
                // Non-binding failures are rethrown unchanged.
                if (!shouldRetryWithDefaultNetwork(error)) throw error
                // Retry on fallbackClient; its result or error ends the call.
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
        // Bootstrap first only with context, token, a non-connected VPN and a recent route id.
        if (context != null && bearerToken != null && VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(context, settings) != null) {
            val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            val bootstrapResult = ApiBootstrapClient.read(
                context,
                settings,
                path,
                bearerToken
            )
            // A null bootstrap result falls through to the origin loop.
            if (bootstrapResult != null) {
                val status = bootstrapResult.getInt("status")
                val responseBody = bootstrapResult.getString("body").orEmpty()
                // Exact-200 rule for bootstrap replies.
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
        // Deadline computed once for every attempt: 12 seconds for /api/mobile/auth/qr/inspect.
        val callTimeoutSeconds = callTimeoutSecondsFor(request.url.encodedPath)
        val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
        var finalError: IOException? = null
        // Network order follows the VPN state read at this point.
        val clients = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
        clients.distinct().forEach { selectedClient ->
            val timedClient = selectedClient.newBuilder().callTimeout(callTimeoutSeconds, TimeUnit.SECONDS).build()
            // For each origin the request keeps path, query and headers and swaps scheme, host and
            // port, with 443 when the origin names no port.
            origins.forEach { origin ->
                val scopedRequest = request.newBuilder()
                    .url(request.url.newBuilder().scheme(URI(origin).scheme).host(URI(origin).host).port(URI(origin).port.takeIf { it > 0 } ?: 443).build())
                    .build()
                try {
                    // .also records the origin after decoding; a throw inside use skips it.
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
                    // Logged with === against client for the network label.
                    Log.w("SatrixApiRecovery", "host=${URI(origin).host} network=${if (selectedClient === client) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                    // Rejected statuses abort; others continue to the next origin.
                    if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                }
            }
        }
        // Last bootstrap try, ignoring VPN state and route recency.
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
        // Last failure or api_unavailable when nothing was tried.
        throw finalError ?: IOException("api_unavailable")
    }

    /**
     * Sends approve or reject for a scanned QR challenge; the same /api/mobile/auth/qr/approve
     * path handles both, with approved carrying the choice.
     */
    suspend fun decideQrLogin(
        payload: QrLoginPayload,
        approved: Boolean,
        sessionToken: String
    ): QrLoginDecisionResponse = withContext(Dispatchers.IO) {
        // Body copies the challenge fields from the payload and adds the decision flag.
        val body = QrLoginDecisionBody(
            challengeId = payload.challengeId,
            approvalToken = payload.approvalToken,
            approved = approved
        )
        // Authorized with the caller's session token.
        val request = Request.Builder()
            .url(resolveUrl("/api/mobile/auth/qr/approve"))
            .headersWithAuth(sessionToken)
            .post(json.encodeToString(QrLoginDecisionBody.serializer(), body).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // Reads try the bootstrap channel, then every recovery origin on both networks,
        // then the bootstrap channel once more.
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            // Bootstrap condition split across two lines; all four checks must pass.
            if (appContext != null && token != null && VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                // The query suffix uses ?: instead of orEmpty, giving the same string, e.g. just
                // /api/mobile/auth/qr/approve when there is no query.
                ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""), token)?.let { restored ->
                    val status = restored.getInt("status")
                    val text = restored.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                    // decodeFromString with a type argument resolves the same serializer as
                    // passing QrLoginDecisionResponse.serializer() explicitly.
                    return@withContext try { json.decodeFromString<QrLoginDecisionResponse>(text) } catch (error: Exception) { throw ApiProtocolException() }
                }
            }
            // Origin list for this read, seeded with the last working origin.
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            var lastReadError: IOException? = null
            // Executor order follows VPN state.
            val executors = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
            for (executor in executors.distinct()) {
                // Timed copy named timeout; it is the client that actually runs each origin
                // attempt.
                val timeout = executor.newBuilder()
                    .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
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
                        // Recorded only after a decoded success.
                        lastWorkingReadOrigin = origin
                        return@withContext decoded
                    } catch (error: IOException) {
                        lastReadError = error
                        // The log label uses == against client.
                        Log.w("SatrixApiRecovery", "host=${URI(origin).host} network=${if (executor == client) "underlying" else "default"} kind=${error::class.java.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                        // A rejected status stops all further attempts.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                    }
                }
            }
            // Bootstrap again after every origin failed.
            if (appContext != null && token != null) {
                ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""), token)?.let { restored ->
                    val status = restored.getInt("status")
                    val text = restored.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                    return@withContext try { json.decodeFromString<QrLoginDecisionResponse>(text) } catch (error: Exception) { throw ApiProtocolException() }
                }
            }
            // Last read error, or api_unavailable.
            throw lastReadError ?: IOException("api_unavailable")
        }

        try {
            // Preferred client for the single POST attempt.
            val preferred = if (VpnStateStore.state == "connected") fallbackClient else client
            preferred.newCall(request).execute().use { response ->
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
        } catch (error: IOException) {
            // Only binding failures fall through to the retry.
            if (!shouldRetryWithDefaultNetwork(error)) {
                throw error
            }
            // Retry on fallbackClient.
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

    /**
     * Fetches the route bundle for the given network context. Blank or null filters are dropped,
     * while capabilities is always sent, listing ProtocolOutboundFactory.implementedCapabilities
     * joined with commas.
     */
    suspend fun routes(networkKind: String?, operator: String?, device: String?, sessionToken: String): RouteBundleResponse {
        // Example: networkKind "wifi", operator "My Net" and device null give
        // networkKind=wifi&operator=My+Net&capabilities= followed by the encoded list, since
        // URLEncoder turns a space into + and each comma into %2C.
        val query = listOf(
            networkKind?.takeIf { it.isNotBlank() }?.let { "networkKind" to it },
            operator?.takeIf { it.isNotBlank() }?.let { "operator" to it },
            device?.takeIf { it.isNotBlank() }?.let { "device" to it },
            "capabilities" to ProtocolOutboundFactory.implementedCapabilities.joinToString(","),
        ).filterNotNull().joinToString("&") { (key, value) -> urlEncode(key) + "=" + urlEncode(value) }
        // Path and query are assembled before resolveUrl, which receives them as one string.
        val path = if (query.isBlank()) "/api/mobile/vpn/routes" else "/api/mobile/vpn/routes?$query"
        // The withContext result passes through .let at the end, so every path below, bootstrap
        // included, returns a copy whose routes list is replaced by
        // verifiedMobileVariants(response.routes).
        return withContext(Dispatchers.IO) {
            // Local helper shared by the origin loop and both single attempts: reads the body
            // once, checks the status and decodes with the inferred RouteBundleResponse type.
            fun decode(response: Response): RouteBundleResponse {
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                return try { json.decodeFromString(body) } catch (_: Exception) { throw ApiProtocolException() }
            }
            // .get() builds a GET, so this method takes the recovery branch below.
            val base = Request.Builder().url(resolveUrl(path)).headersWithAuth(sessionToken).get().build()
            // apiPath is computed once and reused by both bootstrap tries.
            val apiPath = base.url.encodedPath + base.url.encodedQuery?.let { "?$it" }.orEmpty()
            if (base.method == "GET") {
                val token = base.header("Authorization")?.removePrefix("Bearer ")
                // While the tunnel is down and a recent route is known, read through the bootstrap client first.
                if (appContext != null && token != null && VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                    ApiBootstrapClient.read(appContext, settings, apiPath, token)?.let { bootstrap ->
                        val status = bootstrap.getInt("status")
                        val body = bootstrap.getString("body").orEmpty()
                        // HttpURLConnection.HTTP_OK is 200, the same exact-match rule other
                        // methods write as a literal.
                        if (status != HttpURLConnection.HTTP_OK) throw ApiHttpException(status, body, parseApiMessage(body))
                        // The target type is inferred from the withContext result, which the final
                        // .let fixes as RouteBundleResponse.
                        return@withContext try { json.decodeFromString(body) } catch (_: Exception) { throw ApiProtocolException() }
                    }
                }
                // Recovery origins seeded with the last origin that worked.
                val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
                var lastReadFailure: IOException? = null
                val clients = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
                for (clientCandidate in clients.distinct()) {
                    // Timeout from the encoded path: /api/mobile/vpn/routes gets 12 seconds.
                    val timedClient = clientCandidate.newBuilder().callTimeout(callTimeoutSecondsFor(base.url.encodedPath), TimeUnit.SECONDS).build()
                    for (origin in origins) {
                        val uri = URI(origin)
                        // Swaps scheme, host and port into the base URL, with 443 when the origin
                        // has no port.
                        val request = base.newBuilder().url(base.url.newBuilder().scheme(uri.scheme).host(uri.host).port(if (uri.port > 0) uri.port else 443).build()).build()
                        try {
                            // decode throws on non-2xx or bad JSON, so reaching the next line
                            // means success.
                            val decoded = timedClient.newCall(request).execute().use { response -> decode(response) }
                            // Only a decoded success updates the remembered origin.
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
                            // Rejected statuses end the read without the final bootstrap try.
                            if (ex is ApiHttpException && !ApiOriginPolicy.retryReadStatus(ex.statusCode)) throw ex
                        }
                    }
                }
                // Final bootstrap try as nested lets; it runs only when both appContext and token
                // are non-null, then applies the same exact-200 and decode rules.
                appContext?.let { context ->
                    token?.let { sessionToken -> ApiBootstrapClient.read(context, settings, apiPath, sessionToken)?.let { bootstrap -> val status = bootstrap.getInt("status"); val body = bootstrap.getString("body").orEmpty(); if (status != HttpURLConnection.HTTP_OK) throw ApiHttpException(status, body, parseApiMessage(body)); return@withContext try { json.decodeFromString(body) } catch (_: Exception) { throw ApiProtocolException() } } }
                }
                // Last read failure, or api_unavailable.
                throw lastReadFailure ?: IOException("api_unavailable")
            }
            // The single-attempt path for non-GET requests.
            val primaryClient = if (VpnStateStore.state == "connected") fallbackClient else client
            // Success returns from inside use; a non-retryable IOException is rethrown, and a
            // retryable one falls through to the next line.
            try { primaryClient.newCall(base).execute().use { return@withContext decode(it) } } catch (ex: IOException) { if (!shouldRetryWithDefaultNetwork(ex)) throw ex }
            // Retry on fallbackClient; its value becomes the withContext result that .let then
            // transforms.
            fallbackClient.newCall(base).execute().use { decode(it) }
        }.let { response -> response.copy(routes = verifiedMobileVariants(response.routes)) }
    }

    // Members used here that are declared elsewhere in this class:
    //   JSON_MEDIA_TYPE: MediaType (in the private companion object)
    //   private fun parseApiMessage(body: String): String
    //   private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean
    //   private fun resolveUrl(path: String): String
    //   private fun Request.Builder.headersWithAuth(sessionToken: String): Request.Builder
    suspend fun renewAwgLease(sessionToken: String): GenericApiResponse =
        postWithSessionToken("/api/mobile/vpn/awg-lease", sessionToken, mapOf("action" to "renew"))

    /**
     * Overload with the token before the body; renewAwgLease resolves to it because its third
     * argument is a Map, not a String. Encodes the body with the serializer inferred for B,
     * attaches the token and hands the POST to execute.
     */
    private suspend inline fun <reified T, reified B> postWithSessionToken(
        path: String,
        sessionToken: String,
        body: B
    ): T = withContext(Dispatchers.IO) {
        // With encodeDefaults on, a Map body encodes as a plain JSON object, e.g.
        // {"action":"renew"} for renewAwgLease.
        val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(resolveUrl(path))
            .headersWithAuth(sessionToken)
            .post(requestBody)
            .build()

        // execute is not suspending; it blocks the IO thread this withContext provides.
        execute<T>(request, client, fallbackClient)
    }

    // Sends a support request. Reads fall back across recovery origins, both networks and the bootstrap route.
    suspend fun support(name: String, email: String, message: String): GenericApiResponse = withContext(Dispatchers.IO) {
        // Name, email and message are encoded positionally into SupportRequestBody.
        val body = json.encodeToString(SupportRequestBody.serializer(), SupportRequestBody(name, email, message))
            .toRequestBody(JSON_MEDIA_TYPE)
        // No token argument, so headersWithAuth uses settings.sessionToken: the request carries
        // the stored session when there is one and goes unauthenticated otherwise.
        val request = headersWithAuth(Request.Builder().url(resolveUrl("/api/support")))
            .post(body)
            .build()

        if (request.method == "GET") {
            val authToken = request.header("Authorization")?.removePrefix("Bearer ")
            // Path and query computed once for both bootstrap reads.
            val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            if (appContext != null && authToken != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null
            ) {
                // A non-null bootstrap reply ends the call; null falls through to origin recovery.
                val fresh = ApiBootstrapClient.read(appContext, settings, path, authToken)
                if (fresh != null) {
                    val status = fresh.getInt("status")
                    val text = fresh.getString("body").orEmpty()
                    // Bootstrap success requires exactly 200.
                    if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                    return@withContext try {
                        json.decodeFromString(GenericApiResponse.serializer(), text)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            var lastNetworkError: IOException? = null
            // Origins seeded with lastWorkingReadOrigin.
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            // VPN-dependent network order.
            val orderedClients = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
            for (candidateClient in orderedClients.distinct()) {
                // Timed copy; the untimed candidateClient is kept for the log label.
                val probeClient = candidateClient.newBuilder()
                    .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                    .build()
                for (origin in origins) {
                    val parsed = URI(origin)
                    val candidate = request.newBuilder()
                        .url(request.url.newBuilder()
                            .scheme(parsed.scheme)
                            .host(parsed.host)
                            .port(parsed.port.takeIf { it > 0 } ?: 443)
                            .build())
                        .build()
                    try {
                        probeClient.newCall(candidate).execute().use { response ->
                            val responseBody = response.body?.string().orEmpty()
                            if (!response.isSuccessful) {
                                throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                            }
                            // .also records the origin only after decoding succeeded, still inside
                            // use and before the response closes.
                            return@withContext try {
                                json.decodeFromString(GenericApiResponse.serializer(), responseBody)
                            } catch (e: Exception) {
                                throw ApiProtocolException()
                            }.also { lastWorkingReadOrigin = origin }
                        }
                    } catch (error: IOException) {
                        lastNetworkError = error
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${parsed.host} network=${if (candidateClient === client) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}"
                        )
                        // A rejected status aborts the whole read.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                    }
                }
            }
            // Bootstrap try after all origins failed.
            if (appContext != null && authToken != null) {
                val fresh = ApiBootstrapClient.read(appContext, settings, path, authToken)
                if (fresh != null) {
                    val status = fresh.getInt("status")
                    val text = fresh.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                    return@withContext try {
                        json.decodeFromString(GenericApiResponse.serializer(), text)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // Last network error, or api_unavailable.
            throw lastNetworkError ?: IOException("api_unavailable")
        }

        // Non-GET path: the first attempt's outcome is kept as a value instead of being rethrown
        // at once.
        val selectedClient = if (VpnStateStore.state == "connected") fallbackClient else client
        // A successful decode returns from withContext inside use, so firstAttempt only ever holds
        // an IOException.
        val firstAttempt = try {
            selectedClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, text, parseApiMessage(text))
                }
                return@withContext try {
                    json.decodeFromString(GenericApiResponse.serializer(), text)
                } catch (e: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            error
        }
        // Retried on fallbackClient only for a binding failure; otherwise the original error is
        // thrown after the if.
        if (shouldRetryWithDefaultNetwork(firstAttempt)) {
            fallbackClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, text, parseApiMessage(text))
                }
                return@withContext try {
                    json.decodeFromString(GenericApiResponse.serializer(), text)
                } catch (e: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
        // Reached when the first failure was not retryable.
        throw firstAttempt
    }

    // GET requests go through the bootstrap channel and the recovery origins;
    // other requests retry once on the default network.
    suspend fun sendSupportChatMessage(body: String, sessionToken: String): SupportChatResponse {
        // The message text becomes the single field of SupportChatSendBody.
        val chatBody = SupportChatSendBody(body)
        // The same path serves supportChat's GET and this POST.
        val path = "/api/mobile/support/chat"

        return withContext(Dispatchers.IO) {
            val requestBody = json.encodeToString(
                SupportChatSendBody.serializer(),
                chatBody,
            ).toRequestBody(JSON_MEDIA_TYPE)

            // Shared by every attempt: reads the body once, throws ApiHttpException with the
            // parsed message for non-2xx, and otherwise decodes SupportChatResponse.
            fun parseResponse(response: Response): SupportChatResponse {
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val message = parseApiMessage(text)
                    throw ApiHttpException(response.code, text, message)
                }
                return try {
                    json.decodeFromString(SupportChatResponse.serializer(), text)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }

            // Authorized with the caller's session token.
            val request = headersWithAuth(
                Request.Builder().url(resolveUrl(path)),
                sessionToken,
            ).post(requestBody).build()

            if (request.method == "GET") {
                val authHeader = request.header("Authorization")
                val token = authHeader?.removePrefix("Bearer ")
                // Bootstrap first only while the VPN is down and a recent route exists.
                if (appContext != null && token != null && VpnStateStore.state != "connected" &&
                    ApiBootstrapClient.recentRouteId(appContext, settings) != null
                ) {
                    // The query suffix uses let with an explicit null check; the result matches
                    // the ?.let forms elsewhere.
                    val bootstrap = ApiBootstrapClient.read(
                        appContext,
                        settings,
                        request.url.encodedPath + request.url.encodedQuery.let { if (it == null) "" else "?$it" },
                        token,
                    )
                    if (bootstrap != null) {
                        val status = bootstrap.getInt("status")
                        val text = bootstrap.getString("body").orEmpty()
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
                // Origins and clients follow the same order rules as the other read paths.
                val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
                var lastFailure: IOException? = null
                val clients = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
                for (candidateClient in clients.distinct()) {
                    // Per-request timed copy of each network's client.
                    val perRequestClient = candidateClient.newBuilder()
                        .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                        .build()
                    for (origin in origins) {
                        val originUri = URI(origin)
                        // URL for this origin, keeping path and query.
                        val translatedUrl = request.url.newBuilder()
                            .scheme(originUri.scheme)
                            .host(originUri.host)
                            .port(originUri.port.takeIf { it > 0 } ?: 443)
                            .build()
                        val translatedRequest = request.newBuilder().url(translatedUrl).build()
                        try {
                            // parseResponse throws on failure, so the lines after it run only on a
                            // decoded success.
                            val result = perRequestClient.newCall(translatedRequest).execute().use { response ->
                                parseResponse(response)
                            }
                            lastWorkingReadOrigin = origin
                            return@withContext result
                        } catch (error: IOException) {
                            lastFailure = error
                        }
                        // Logging follows the try instead of sitting in the catch; a success has
                        // already returned, so these lines run only after a failure stored in
                        // lastFailure.
                        val host = URI(origin).host
                        val net = if (candidateClient === client) "underlying" else "default"
                        val cause = lastFailure::class.java.simpleName
                        val isHttpError = lastFailure is ApiHttpException
                        val status = (lastFailure as? ApiHttpException)?.statusCode ?: 0
                        val causeType = lastFailure.cause?.javaClass?.simpleName ?: "none"
                        Log.w("SatrixApiRecovery", "host=$host network=$net kind=$cause status=$status cause=$causeType reason=${networkFailureReason(lastFailure)}")
                        // A status that retryReadStatus rejects is rethrown and ends the read.
                        if (isHttpError && !ApiOriginPolicy.retryReadStatus(lastFailure.statusCode)) throw lastFailure
                    }
                }
                // Bootstrap try after every origin failed.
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
                // Last failure, or api_unavailable.
                throw lastFailure ?: IOException("api_unavailable")
            }

            // originalError holds the first attempt's IOException; a success returns from inside
            // use.
            val originalError = try {
                val firstClient = if (VpnStateStore.state == "connected") fallbackClient else client
                firstClient.newCall(request).execute().use { response ->
                    return@withContext parseResponse(response)
                }
            } catch (error: IOException) {
                error
            }
            // Non-binding failures end the call here.
            if (!shouldRetryWithDefaultNetwork(originalError)) throw originalError
            // The retry's result is the value of withContext.
            fallbackClient.newCall(request).execute().use { response ->
                parseResponse(response)
            }
        }
    }

    /**
     * Wraps the events in MobileTelemetryBatchBody and posts them with the caller's token through
     * executeTelemetry.
     */
    suspend fun telemetry(events: List<MobileTelemetryEvent>, sessionToken: String): GenericApiResponse = withContext(Dispatchers.IO) {
        // Serializer inferred from the static body type; the event list is sent whole, with no
        // size cap here.
        val bodyJson = json.encodeToString(MobileTelemetryBatchBody(events = events)).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(resolveUrl("/api/mobile/telemetry/events"))
            .headersWithAuth(sessionToken)
            .post(bodyJson)
            .build()
        // executeTelemetry blocks, running on this IO dispatcher.
        executeTelemetry(request)
    }

    /**
     * Blocking helper for telemetry returning GenericApiResponse: the non-GET path comes first
     * with one attempt and a default-network retry, and any GET falls through to bootstrap and
     * origin recovery.
     */
    private fun executeTelemetry(request: Request): GenericApiResponse {
        // Local names for the two clients; the log label compares the loop variable with
        // primaryClient, which is client.
        val primaryClient = client
        val defaultNetworkClient = fallbackClient
        if (request.method != "GET") {
            try {
                // Connected VPN sends the first attempt over the default network.
                val preferDefaultNetwork = VpnStateStore.state == "connected"
                return (if (preferDefaultNetwork) defaultNetworkClient else primaryClient).newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw ApiHttpException(response.code, body, parseApiMessage(body))
                    }
                    try {
                        json.decodeFromString(GenericApiResponse.serializer(), body)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            } catch (error: IOException) {
                // A binding failure gets one attempt on the default-network client.
                if (shouldRetryWithDefaultNetwork(error)) {
                    return defaultNetworkClient.newCall(request).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            throw ApiHttpException(response.code, body, parseApiMessage(body))
                        }
                        try {
                            json.decodeFromString(GenericApiResponse.serializer(), body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                // Any other failure, or a non-retryable one, is rethrown.
                throw error
            }
        }
        var lastFailure: IOException? = null
        val token = request.header("Authorization")?.removePrefix("Bearer ")
        // protectedBootstrap holds all four bootstrap conditions; the if below repeats the token
        // and context checks so the compiler can smart-cast them.
        val protectedBootstrap = token != null && appContext != null && VpnStateStore.state != "connected" &&
            ApiBootstrapClient.recentRouteId(appContext, settings) != null
        if (appContext != null && token != null && protectedBootstrap) {
            val bootstrapPath = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            val bootstrapResponse = ApiBootstrapClient.read(appContext, settings, bootstrapPath, token)
            if (bootstrapResponse != null) {
                val status = bootstrapResponse.getInt("status")
                val body = bootstrapResponse.getString("body").orEmpty()
                if (status != 200) {
                    throw ApiHttpException(status, body, parseApiMessage(body))
                }
                return try {
                    json.decodeFromString(GenericApiResponse.serializer(), body)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
        // Origins seeded with the last working origin.
        val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
        val preferDefaultNetwork = VpnStateStore.state == "connected"
        // Network order, then distinct by identity.
        val readClients = (if (preferDefaultNetwork) listOf(defaultNetworkClient, primaryClient) else listOf(primaryClient, defaultNetworkClient)).distinct()
        readClients.forEach { activeClient ->
            val transportClient = activeClient.newBuilder()
                .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                .build()
            origins.forEach { origin ->
                val base = URI(origin)
                // Same path and query, origin's scheme and host, port 443 when none is given.
                val recovered = request.url.newBuilder()
                    .scheme(base.scheme)
                    .host(base.host)
                    .port(base.port.takeIf { it > 0 } ?: 443)
                    .build()
                val recoveredRequest = request.newBuilder().url(recovered).build()
                try {
                    val result = transportClient.newCall(recoveredRequest).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            throw ApiHttpException(response.code, body, parseApiMessage(body))
                        }
                        try {
                            json.decodeFromString(GenericApiResponse.serializer(), body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                    // Recorded after a decoded success.
                    lastWorkingReadOrigin = origin
                    return result
                } catch (error: IOException) {
                    // Here the failure is logged and its status checked before it is stored; a
                    // rejected status is thrown straight away.
                    Log.w("SatrixApiRecovery", "host=${base.host} network=${if (activeClient === primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                    if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) {
                        throw error
                    }
                    // Stored only for failures that allow moving on.
                    lastFailure = error
                }
            }
        }
        // Bootstrap try after the origin loop.
        if (appContext != null && token != null) {
            val bootstrapPath = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            val bootstrapResponse = ApiBootstrapClient.read(appContext, settings, bootstrapPath, token)
            if (bootstrapResponse != null) {
                val status = bootstrapResponse.getInt("status")
                val body = bootstrapResponse.getString("body").orEmpty()
                if (status != 200) {
                    throw ApiHttpException(status, body, parseApiMessage(body))
                }
                return try {
                    json.decodeFromString(GenericApiResponse.serializer(), body)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
        // Last failure, or api_unavailable.
        throw (lastFailure ?: IOException("api_unavailable"))
    }

    // Posts VPN connection session events. Non-GET requests go through the session client and
    // retry on the default network; GET requests try the recovery origins on both clients and
    // fall back to the bootstrap client.
    // Used here, declared in other parts:
    //   private val JSON_MEDIA_TYPE: MediaType
    //   private fun headersWithAuth(builder: Request.Builder, token: String? = null): Request.Builder
    //   private fun parseApiMessage(body: String): String
    //   private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean
    //   private fun resolveUrl(path: String): String
    suspend fun connectionSession(event: ConnectionSessionEventBody): GenericApiResponse = withContext(Dispatchers.IO) {
        // Serializer inferred from ConnectionSessionEventBody.
        val jsonBody = json.encodeToString(event).toRequestBody(JSON_MEDIA_TYPE)
        // No token argument, so the stored settings.sessionToken is used.
        val request = headersWithAuth(Request.Builder().url(resolveUrl("/api/client/vpn/sessions")))
            .post(jsonBody)
            .build()

        // Non-GET first, on the session clients whose field definitions carry a 5-second
        // whole-call deadline.
        if (request.method != "GET") {
            return@withContext try {
                // The fully qualified VpnStateStore is the same object as the import; connected
                // picks fallbackSessionClient.
                val primary = if (com.calmeto.app.vpn.VpnStateStore.state == "connected") fallbackSessionClient else sessionClient
                primary.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    if (!response.isSuccessful) throw ApiHttpException(response.code, raw, parseApiMessage(raw))
                    try { json.decodeFromString<GenericApiResponse>(raw) } catch (_: Exception) { throw ApiProtocolException() }
                }
            } catch (error: IOException) {
                // Only a binding failure leads to the second attempt.
                if (!shouldRetryWithDefaultNetwork(error)) throw error
                // Retry on fallbackSessionClient, again bounded by 5 seconds.
                fallbackSessionClient.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    if (!response.isSuccessful) throw ApiHttpException(response.code, raw, parseApiMessage(raw))
                    try { json.decodeFromString<GenericApiResponse>(raw) } catch (_: Exception) { throw ApiProtocolException() }
                }
            }
        }
        val authorization = request.header("Authorization")
        val token = authorization?.removePrefix("Bearer ")
        // Bootstrap first when context, token, a non-connected VPN and a recent route are all
        // present.
        if (appContext != null && token != null && com.calmeto.app.vpn.VpnStateStore.state != "connected" && com.calmeto.app.diagnostics.ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
            val relative = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "")
            com.calmeto.app.diagnostics.ApiBootstrapClient.read(appContext, settings, relative, token)?.let { fallback ->
                val inner = fallback.getInt("status"); val raw = fallback.getString("body").orEmpty()
                if (inner != 200) throw ApiHttpException(inner, raw, parseApiMessage(raw))
                // Exact 200 decodes; other statuses throw.
                return@withContext try { json.decodeFromString<GenericApiResponse>(raw) } catch (_: Exception) { throw ApiProtocolException() }
            }
        }
        val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
        var lastFailure: IOException? = null
        // Session clients here instead of client and fallbackClient; the copy below replaces their
        // 5-second deadline with callTimeoutSecondsFor's 12 seconds for /api/client/vpn/sessions.
        val networkClients = if (com.calmeto.app.vpn.VpnStateStore.state == "connected") listOf(fallbackSessionClient, sessionClient) else listOf(sessionClient, fallbackSessionClient)
        for (networkClient in networkClients.distinct()) {
            val timeout = callTimeoutSecondsFor(request.url.encodedPath)
            // Timed copy per network.
            val callClient = networkClient.newBuilder().callTimeout(timeout, java.util.concurrent.TimeUnit.SECONDS).build()
            for (origin in origins) {
                // Builds each alternate URL inline, parsing the origin with java.net.URI three
                // times.
                val alternate = request.newBuilder().url(request.url.newBuilder().scheme(java.net.URI(origin).scheme).host(java.net.URI(origin).host).port(java.net.URI(origin).port.takeIf { it > 0 } ?: 443).build()).build()
                try {
                    val result = callClient.newCall(alternate).execute().use { response ->
                        val raw = response.body?.string().orEmpty()
                        if (!response.isSuccessful) throw ApiHttpException(response.code, raw, parseApiMessage(raw))
                        try { json.decodeFromString<GenericApiResponse>(raw) } catch (_: Exception) { throw ApiProtocolException() }
                    }
                    // Recorded only after decoding.
                    lastWorkingReadOrigin = origin
                    return@withContext result
                }
                catch (error: IOException) { lastFailure = error }
                // checkNotNull gives a non-null value for the log; this line runs only after the
                // catch assigned lastFailure, since a success returned.
                val failure = checkNotNull(lastFailure)
                android.util.Log.w("SatrixApiRecovery", "host=${java.net.URI(origin).host} network=${if (networkClient === sessionClient) "underlying" else "default"} kind=${failure.javaClass.simpleName} status=${(failure as? ApiHttpException)?.statusCode ?: 0} cause=${failure.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(failure)}")
                // Rejected statuses abort all remaining attempts.
                if (failure is ApiHttpException && !ApiOriginPolicy.retryReadStatus(failure.statusCode)) throw failure
            }
        }
        // Bootstrap after all origins failed.
        if (appContext != null && token != null) {
            val relative = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "")
            com.calmeto.app.diagnostics.ApiBootstrapClient.read(appContext, settings, relative, token)?.let { fallback ->
                val inner = fallback.getInt("status"); val raw = fallback.getString("body").orEmpty()
                if (inner != 200) throw ApiHttpException(inner, raw, parseApiMessage(raw))
                return@withContext try { json.decodeFromString<GenericApiResponse>(raw) } catch (_: Exception) { throw ApiProtocolException() }
            }
        }
        // Last failure, or api_unavailable.
        throw lastFailure ?: IOException("api_unavailable")
    }

    // Uploads at most 20 session events. Read requests get origin recovery and the
    // bootstrap fallback; other requests retry once on the default network.
    suspend fun connectionSessions(
        events: List<ConnectionSessionEventBody>,
        sessionToken: String?,
    ): GenericApiResponse = withContext(Dispatchers.IO) {
        // take(20) keeps the first 20 events and drops the rest without error: a list of 25
        // uploads indices 0 to 19. An empty list still sends a batch with no events.
        val payload = ConnectionSessionEventBatchBody(events.take(20))
        // Session clients carry the 5-second deadline for the single-attempt path.
        val sessionHttpClient = sessionClient
        val fallbackHttpClient = fallbackSessionClient
        val body = json.encodeToString(payload).toRequestBody(JSON_MEDIA_TYPE)
        // sessionToken may be null; an explicit null overrides the stored token, so
        // headersWithAuth sends no Authorization header.
        val request =
            headersWithAuth(Request.Builder().url(resolveUrl("/api/client/vpn/sessions")), sessionToken)
                .post(body)
                .build()

        // The token is read before the method check so both the bootstrap condition and the final
        // bootstrap try can use it.
        val token = request.header("Authorization")?.removePrefix("Bearer ")
        val context = appContext
        val currentSettings = settings
        // The GET check and all bootstrap conditions are merged into one if; a POST skips it and
        // the recovery block below.
        if (
            request.method == "GET" &&
            context != null &&
            token != null &&
            VpnStateStore.state != "connected" &&
            ApiBootstrapClient.recentRouteId(context, currentSettings) != null
        ) {
            // Encoded path plus optional query for the bootstrap client.
            val pathAndQuery = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            ApiBootstrapClient.read(
                context,
                currentSettings,
                pathAndQuery,
                token,
            )?.let { bootstrap ->
                val status = bootstrap.getInt("status")
                val responseBody = bootstrap.getString("body").orEmpty()
                // Only 200 counts as bootstrap success.
                if (status != 200) {
                    throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
                }
                return@withContext try {
                    json.decodeFromString<GenericApiResponse>(responseBody)
                } catch (error: Exception) {
                    throw ApiProtocolException()
                }
            }
        }

        // Only read requests are retried across recovery origins.
        if (request.method == "GET") {
            // Recovery origins seeded with the last working origin.
            val recoveryOrigins =
                ApiOriginPolicy.recoveryOrigins(
                    settings.baseUrl,
                    lastWorkingReadOrigin,
                    false,
                )
            var lastError: IOException? = null

            // Connected puts fallbackSessionClient first.
            val clients =
                if (VpnStateStore.state == "connected") {
                    listOf(fallbackHttpClient, sessionHttpClient)
                } else {
                    listOf(sessionHttpClient, fallbackHttpClient)
                }.distinct()

            // Inside forEach, return@withContext leaves the whole request, not just the current
            // iteration.
            clients.forEach { selectedClient ->
                val networkClient =
                    selectedClient.newBuilder()
                        .callTimeout(
                            callTimeoutSecondsFor(request.url.encodedPath),
                            TimeUnit.SECONDS,
                        )
                        .build()

                recoveryOrigins.forEach { origin ->
                    val selectedOrigin = URI(origin)
                    // Origin's scheme and host, port 443 when absent.
                    val recoveryUrl =
                        request.url.newBuilder()
                            .scheme(selectedOrigin.scheme)
                            .host(selectedOrigin.host)
                            .port(selectedOrigin.port.takeIf { it > 0 } ?: 443)
                            .build()
                    val recoveryRequest = request.newBuilder().url(recoveryUrl).build()

                    try {
                        val decoded =
                            networkClient.newCall(recoveryRequest).execute().use { response ->
                                val responseBody = response.body?.string().orEmpty()
                                if (!response.isSuccessful) {
                                    throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                                }
                                try {
                                    json.decodeFromString<GenericApiResponse>(responseBody)
                                } catch (error: Exception) {
                                    throw ApiProtocolException()
                                }
                            }
                        // Updated only after a decoded success.
                        lastWorkingReadOrigin = origin
                        return@withContext decoded
                    } catch (error: IOException) {
                        lastError = error
                        // Label compares with == against sessionHttpClient.
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${selectedOrigin.host} network=${if (selectedClient == sessionHttpClient) "underlying" else "default"} kind=${error::class.java.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}",
                        )
                        // A rejected status ends the read.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) {
                            throw error
                        }
                    }
                }
            }

            val bootstrapContext = appContext
            val bootstrapSettings = settings
            // Bootstrap try after every origin failed, regardless of VPN state.
            if (bootstrapContext != null && token != null) {
                val pathAndQuery = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                ApiBootstrapClient.read(
                    bootstrapContext,
                    bootstrapSettings,
                    pathAndQuery,
                    token,
                )?.let { bootstrap ->
                    val status = bootstrap.getInt("status")
                    val responseBody = bootstrap.getString("body").orEmpty()
                    if (status != 200) {
                        throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
                    }
                    return@withContext try {
                        json.decodeFromString<GenericApiResponse>(responseBody)
                    } catch (error: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // Last error, or api_unavailable.
            throw lastError ?: IOException("api_unavailable")
        }

        // First attempt on the default-network session client while connected, the underlying one
        // otherwise.
        val primaryClient =
            if (VpnStateStore.state == "connected") fallbackHttpClient else sessionHttpClient

        // Local helper so the first attempt and the retry share one decode path.
        fun executeOnce(httpClient: OkHttpClient): GenericApiResponse =
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                }
                try {
                    json.decodeFromString<GenericApiResponse>(responseBody)
                } catch (error: Exception) {
                    throw ApiProtocolException()
                }
            }

        // The retry uses fallbackSessionClient, keeping the 5-second deadline on the second
        // attempt too.
        return@withContext try {
            executeOnce(primaryClient)
        } catch (error: IOException) {
            if (!shouldRetryWithDefaultNetwork(error)) {
                throw error
            }
            executeOnce(fallbackHttpClient)
        }
    }

    // GET reads try the bootstrap route, every recovery origin on each network and the bootstrap
    // route again before failing; other methods retry once on the default network.
    suspend fun adminMessages(
        deviceInstallId: String,
        appVersion: String,
        networkKind: String,
        operator: String? = null,
        device: String? = null,
        sessionToken: String,
    ): MobileAdminMessagesResponse {
        // The path always has a query: three required pairs, then operator and device only when
        // non-blank. Example: deviceInstallId "d1", appVersion "1.2 beta", networkKind "wifi" and
        // no operator or device give ?deviceInstallId=d1&appVersion=1.2+beta&networkKind=wifi.
        val path = buildString {
            append("/api/mobile/admin/messages?")
            append(
                listOfNotNull(
                    "deviceInstallId" to deviceInstallId,
                    "appVersion" to appVersion,
                    "networkKind" to networkKind,
                    operator?.takeIf { it.isNotBlank() }?.let { "operator" to it },
                    device?.takeIf { it.isNotBlank() }?.let { "device" to it },
                ).joinToString("&") { (key, value) -> "${urlEncode(key)}=${urlEncode(value)}" },
            )
        }
        return withContext(Dispatchers.IO) {
            // A GET carrying the caller's token, so the recovery branch below handles it.
            val request = Request.Builder().url(resolveUrl(path)).headersWithAuth(sessionToken).get().build()
            val primaryClient = client
            // direct is fallbackClient and appears as network=default in the log.
            val direct = fallbackClient
            if (request.method == "GET") {
                // Shadows the sessionToken parameter with the token read back from the header; it
                // is null when the parameter was blank.
                val sessionToken = request.header("Authorization")?.removePrefix("Bearer ")
                if (
                    appContext != null &&
                        sessionToken != null &&
                        VpnStateStore.state != "connected" &&
                        ApiBootstrapClient.recentRouteId(appContext, settings) != null
                ) {
                    // Bootstrap read first while the VPN is down and a recent route is known.
                    ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""), sessionToken)?.let { response ->
                        val status = response.getInt("status")
                        val text = response.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                        return@withContext try {
                            json.decodeFromString(MobileAdminMessagesResponse.serializer(), text)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                // Holds the last transport or retryable HTTP failure.
                var lastTransportError: IOException? = null
                val clientOrder = if (VpnStateStore.state == "connected") {
                    listOf(direct, primaryClient)
                } else {
                    listOf(primaryClient, direct)
                }.distinct()
                // Origins seeded with the last working origin.
                val origins = ApiOriginPolicy.recoveryOrigins(
                    settings.baseUrl,
                    lastWorkingReadOrigin,
                    false,
                )
                for (selectedClient in clientOrder) {
                    // 12 seconds for /api/mobile/admin/messages.
                    val timeoutSeconds = callTimeoutSecondsFor(request.url.encodedPath)
                    val attemptClient = selectedClient.newBuilder()
                        .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                        .build()
                    for (origin in origins) {
                        val endpoint = URI(origin)
                        val endpointRequest = request.newBuilder()
                            .url(
                                request.url.newBuilder()
                                    .scheme(endpoint.scheme)
                                    .host(endpoint.host)
                                    .port(if (endpoint.port > 0) endpoint.port else 443)
                                    .build(),
                            )
                            .build()
                        try {
                            // .also records the origin only after decoding succeeded.
                            return@withContext attemptClient.newCall(endpointRequest).execute().use { response ->
                                val text = response.body?.string().orEmpty()
                                if (!response.isSuccessful) {
                                    throw ApiHttpException(response.code, text, parseApiMessage(text))
                                }
                                try { json.decodeFromString(MobileAdminMessagesResponse.serializer(), text) } catch (_: Exception) { throw ApiProtocolException() }
                            }.also { lastWorkingReadOrigin = origin }
                        } catch (error: IOException) {
                            lastTransportError = error
                            Log.w(
                                "SatrixApiRecovery",
                                "host=${endpoint.host} network=${if (selectedClient === primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}",
                            )
                            // A rejected status ends the read at once.
                            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        }
                    }
                }
                // Bootstrap try after every origin failed.
                if (appContext != null && sessionToken != null) {
                    ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""), sessionToken)?.let { response ->
                        val status = response.getInt("status")
                        val text = response.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                        return@withContext try {
                            json.decodeFromString(MobileAdminMessagesResponse.serializer(), text)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                // Last transport error, or api_unavailable.
                throw lastTransportError ?: IOException("api_unavailable")
            }
            // Single-attempt path: the VPN state picks the first client.
            val selectedClient = if (VpnStateStore.state == "connected") {
                direct
            } else {
                primaryClient
            }
            // A success returns inside the try, so firstFailure only holds an IOException.
            val firstFailure = try {
                return@withContext selectedClient.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw ApiHttpException(response.code, text, parseApiMessage(text))
                    }
                    try {
                        json.decodeFromString(MobileAdminMessagesResponse.serializer(), text)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            } catch (error: IOException) {
                error
            }
            // Non-binding failures are rethrown.
            if (!shouldRetryWithDefaultNetwork(firstFailure)) throw firstFailure
            // Retry over the default network.
            return@withContext direct.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, text, parseApiMessage(text))
                }
                try {
                    json.decodeFromString(MobileAdminMessagesResponse.serializer(), text)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
    }

    // Posts an empty JSON object to the logout endpoint. Read (GET) requests would instead
    // try the recovery origins on each network and then the bootstrap client.
    suspend fun logout(): GenericApiResponse = logoutWithSessionToken(settings.sessionToken)

    /**
     * Explicit-token variant; logout() passes settings.sessionToken, and a null or blank token
     * sends the request without Authorization.
     */
    suspend fun logoutWithSessionToken(sessionToken: String?): GenericApiResponse = withContext(Dispatchers.IO) {
        // An empty map, so the body is exactly {}; MapSerializer with String keys and values
        // spells out the encoding.
        val payload = emptyMap<String, String>()
        val request = headersWithAuth(Request.Builder().url(resolveUrl("/api/mobile/auth/logout")), sessionToken)
            .post(json.encodeToString(MapSerializer(String.serializer(), String.serializer()), payload).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // The log label below compares against client directly; primaryClient is that same object.
        val primaryClient = client
        val defaultNetworkClient = fallbackClient
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            if (
                appContext != null &&
                token != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null
            ) {
                val query = request.url.encodedQuery?.let { "?$it" }.orEmpty()
                // Despite its name, status holds the whole bootstrap result; code is the HTTP
                // status and body the text.
                val status = ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + query, token)
                if (status != null) {
                    val body = status.getString("body").orEmpty()
                    val code = status.getInt("status")
                    if (code != 200) throw ApiHttpException(code, body, parseApiMessage(body))
                    return@withContext try { json.decodeFromString<GenericApiResponse>(body) } catch (e: Exception) { throw ApiProtocolException() }
                }
            }
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            var lastFailure: IOException? = null
            // mapOf keeps insertion order, so its keys give [client, fallbackClient]; while
            // connected the list is replaced by [fallbackClient, client].
            val httpClients = mapOf(primaryClient to "underlying", defaultNetworkClient to "default").keys.toList()
                .let { configured ->
                    if (VpnStateStore.state == "connected") listOf(defaultNetworkClient, primaryClient).distinct() else configured
                }
            for (httpClient in httpClients) {
                val activeClient = httpClient.newBuilder().callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS).build()
                for (origin in origins) {
                // URI parsing and URL building sit inside the try, but only IOException is caught,
                // so a URISyntaxException from a malformed origin still escapes.
                try {
                    val originUri = URI(origin)
                    val port = if (originUri.port > 0) originUri.port else 443
                    val url = request.url.newBuilder().scheme(originUri.scheme).host(originUri.host).port(port).build()
                    val attempt = request.newBuilder().url(url).build()
                    val parsed = activeClient.newCall(attempt).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                        try { json.decodeFromString<GenericApiResponse>(body) } catch (e: Exception) { throw ApiProtocolException() }
                    }
                    // Recorded only after decoding.
                    lastWorkingReadOrigin = origin
                    return@withContext parsed
                } catch (error: IOException) {
                    lastFailure = error
                    Log.w("SatrixApiRecovery", "host=${URI(origin).host} network=${if (httpClient === client) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                    // A rejected status aborts the remaining attempts.
                    if ((error is ApiHttpException) && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                }
            }
            }
            // Bootstrap try after the loop.
            if (appContext != null && token != null) {
                val query = request.url.encodedQuery?.let { "?$it" }.orEmpty()
                val status = ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + query, token)
                if (status != null) {
                    val body = status.getString("body").orEmpty()
                    val code = status.getInt("status")
                    if (code != 200) throw ApiHttpException(code, body, parseApiMessage(body))
                    return@withContext try { json.decodeFromString<GenericApiResponse>(body) } catch (e: Exception) { throw ApiProtocolException() }
                }
            }
            // Last failure, or api_unavailable.
            throw lastFailure ?: IOException("api_unavailable")
        }
        // First client for the single-attempt path.
        val firstClient = if (VpnStateStore.state == "connected") defaultNetworkClient else primaryClient
        val firstResult = try {
            firstClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try { json.decodeFromString<GenericApiResponse>(body) } catch (e: Exception) { throw ApiProtocolException() }
            }
        } catch (error: IOException) {
            // firstResult becomes null only after a retryable IOException, because a decoded
            // GenericApiResponse is never null.
            if (shouldRetryWithDefaultNetwork(error)) null else throw error
        }
        // A non-null result ends the call.
        if (firstResult != null) return@withContext firstResult
        // Retry on the default network after a binding failure.
        return@withContext defaultNetworkClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
            try { json.decodeFromString<GenericApiResponse>(body) } catch (e: Exception) { throw ApiProtocolException() }
        }
    }

    // The suspending read path performs a call, tries the bootstrap client and recovery
    // origins, and decodes the JSON body into the requested type. Members used here and
    // declared elsewhere in the class:
    // private fun parseApiMessage(body: String): String
    // private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean
    // private fun resolveUrl(path: String): String
    // private fun headersWithAuth(builder: Request.Builder, authToken: String? = null): Request.Builder
    // ── HTTP internals ────────────────────────────────────────────────────────

    private suspend inline fun <reified T> get(path: String): T = withContext(Dispatchers.IO) {
        // GET carrying settings.sessionToken, since headersWithAuth gets no token argument.
        val request = headersWithAuth(Request.Builder().url(resolveUrl(path))).get().build()
        val normalClient = client
        val directClient = fallbackClient
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            val bootstrapContext = appContext
            // bootstrapPath computed once for both bootstrap reads.
            val bootstrapPath = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            if (
                bootstrapContext != null &&
                token != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(bootstrapContext, settings) != null
            ) {
                // Bootstrap read first while the VPN is down and a route is known.
                ApiBootstrapClient.read(bootstrapContext, settings, bootstrapPath, token)?.let { response ->
                    val status = response.getInt("status")
                    val body = response.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                    return@withContext try {
                        json.decodeFromString<T>(body)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            var lastFailure: IOException? = null
            // Candidate clients in VPN-dependent order.
            val candidates = if (VpnStateStore.state == "connected") {
                listOf(directClient, normalClient)
            } else {
                listOf(normalClient, directClient)
            }.distinct()
            for (candidate in candidates) {
                // Deadline from the requested path.
                val timeoutSeconds = callTimeoutSecondsFor(request.url.encodedPath)
                val attemptClient = candidate.newBuilder()
                    .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .build()
                for (origin in origins) {
                    // attempt holds the decoded value; the catch ends with continue, so the two
                    // lines after it run only after a success.
                    val attempt = try {
                        val attemptRequest = request.newBuilder()
                            .url(request.url.newBuilder().scheme(URI(origin).scheme).host(URI(origin).host).port(URI(origin).port.takeIf { it > 0 } ?: 443).build())
                            .build()
                        attemptClient.newCall(attemptRequest).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                            try {
                                json.decodeFromString<T>(body)
                            } catch (e: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                    } catch (error: IOException) {
                        lastFailure = error
                        val network = if (candidate === normalClient) "underlying" else "default"
                        val status = (error as? ApiHttpException)?.statusCode ?: 0
                        val cause = error.cause?.javaClass?.simpleName ?: "none"
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${URI(origin).host} network=$network kind=${error.javaClass.simpleName} " +
                                "status=$status cause=$cause reason=${networkFailureReason(error)}",
                        )
                        // A rejected status ends the read.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        continue
                    }
                    // Recorded after a success, then returned.
                    lastWorkingReadOrigin = origin
                    return@withContext attempt
                }
            }
            // Bootstrap try after every origin failed.
            if (bootstrapContext != null && token != null) {
                ApiBootstrapClient.read(bootstrapContext, settings, bootstrapPath, token)?.let { response ->
                    val status = response.getInt("status")
                    val body = response.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                    return@withContext try {
                        json.decodeFromString<T>(body)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // Last failure, or api_unavailable.
            throw lastFailure ?: IOException("api_unavailable")
        }

        try {
            // Single-attempt client chosen by VPN state.
            val attemptClient = if (VpnStateStore.state == "connected") {
                directClient
            } else {
                normalClient
            }
            attemptClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try {
                    json.decodeFromString<T>(body)
                } catch (e: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            // Non-binding failures are rethrown.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
            // Retry on the direct client.
            directClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try {
                    json.decodeFromString<T>(body)
                } catch (e: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
    }

    // This file shows one part of the SatrixApi class: the generic POST helper that sends a
    // JSON body, tries the bootstrap client and the read origins, and decodes the reply.
    // Members used here but declared elsewhere in the class:
    //   private val JSON_MEDIA_TYPE: MediaType
    //   private fun parseApiMessage(body: String): String
    //   private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean
    //   private fun resolveUrl(path: String): String
    //   private fun Request.Builder.headersWithAuth(token: String? = null): Request.Builder
    // The init code that builds json, client and fallbackClient lives elsewhere in the class.
    private suspend inline fun <reified T, reified B> post(
        path: String,
        body: B,
    ): T =
        withContext(Dispatchers.IO) {
            // Generic POST that uses settings.sessionToken through the extension's default
            // argument.
            val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE)
            val request =
                Request.Builder()
                    .url(resolveUrl(path))
                    .headersWithAuth()
                    .post(requestBody)
                    .build()
            if (request.method == "GET") {
                val authorization = request.header("Authorization")?.removePrefix("Bearer ")
                // Bootstrap read only with context, token, a non-connected VPN and a recent route.
                if (appContext != null && authorization != null && VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                    val target = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" }.orEmpty())
                    val routed = ApiBootstrapClient.read(appContext, settings, target, authorization)
                    if (routed != null) {
                        val status = routed.getInt("status")
                        val body = routed.getString("body").orEmpty()
                        // Exact 200 rule.
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try {
                            json.decodeFromString<T>(body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                var lastError: IOException? = null
                // Origins seeded with lastWorkingReadOrigin.
                val origins = ApiOriginPolicy.recoveryOrigins(
                    settings.baseUrl,
                    lastWorkingReadOrigin,
                    false,
                )
                // Connected VPN puts fallbackClient first.
                val httpClients = if (VpnStateStore.state == "connected") {
                    listOf(fallbackClient, client)
                } else {
                    listOf(client, fallbackClient)
                }.distinct()
                for (httpClient in httpClients) {
                    // Timed copy per network.
                    val clientForRead = httpClient.newBuilder()
                        .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                        .build()
                    for (origin in origins) {
                        val uri = URI(origin)
                        // Request for this origin with path, query and headers kept.
                        val originRequest = request.newBuilder().url(request.url.newBuilder().scheme(uri.scheme).host(uri.host).port(uri.port.takeIf { it > 0 } ?: 443).build()).build()
                        try {
                            val decoded = clientForRead.newCall(originRequest).execute().use { response ->
                                val responseBody = response.body?.string().orEmpty()
                                if (!response.isSuccessful) {
                                    throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                                }
                                try { json.decodeFromString<T>(responseBody) } catch (_: Exception) { throw ApiProtocolException() }
                            }
                            // Recorded after decoding.
                            lastWorkingReadOrigin = origin
                            return@withContext decoded
                        } catch (error: IOException) {
                            lastError = error
                            val host = URI(origin).host
                            // result is the network label, compared with == against client.
                            val result = if (httpClient == client) "underlying" else "default"
                            val status = (error as? ApiHttpException)?.statusCode ?: 0
                            Log.w("SatrixApiRecovery", "host=$host network=$result kind=${error.javaClass.simpleName} status=$status cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                            // Rejected statuses abort the read.
                            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        }
                    }
                }
                // Bootstrap try after the loop.
                if (appContext != null && authorization != null) {
                    val target = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" }.orEmpty())
                    val routed = ApiBootstrapClient.read(appContext, settings, target, authorization)
                    if (routed != null) {
                        val status = routed.getInt("status")
                        val body = routed.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                        return@withContext try {
                            json.decodeFromString<T>(body)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                // Last error, or api_unavailable.
                throw (lastError ?: IOException("api_unavailable"))
            }

            // First client for the single-attempt path.
            val firstHttpClient =
                if (VpnStateStore.state == "connected") {
                    fallbackClient
                } else {
                    client
                }

            try {
                firstHttpClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                    }

                    return@withContext try { json.decodeFromString<T>(responseBody) } catch (_: Exception) { throw ApiProtocolException() }
                }
            } catch (error: IOException) {
                // Retryable failures leave the catch and fall through to the retry; a success has
                // already returned from inside use.
                if (!shouldRetryWithDefaultNetwork(error)) throw error
            }

            // Retry once on the default network.
            fallbackClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                }

                try { json.decodeFromString<T>(responseBody) } catch (_: Exception) { throw ApiProtocolException() }
            }
        }

    // Sends a JSON body with the given session token. GET requests try the bootstrap
    // read route and the recovery origins; other requests fall back to the default
    // network when the primary call fails.
    private suspend inline fun <reified T, reified B : Any> postWithSessionToken(
        path: String,
        body: B,
        sessionToken: String
    ): T = withContext(Dispatchers.IO) {
        // Overload with the body before the token; B : Any rules out a nullable body type.
        val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(resolveUrl(path))
            .headersWithAuth(sessionToken)
            .post(requestBody)
            .build()
        if (request.method == "GET") {
            // Bearer token recovered from the header built above.
            val bearer = request.header("Authorization")?.removePrefix("Bearer ")
            val ctx = appContext
            if (ctx != null &&
                bearer != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(ctx, settings) != null
            ) {
                // The query is appended with an if expression; the result matches the ?.let form
                // elsewhere.
                val pathWithQuery = request.url.encodedPath +
                    if (request.url.encodedQuery == null) "" else "?${request.url.encodedQuery}"
                val bundle = ApiBootstrapClient.read(ctx, settings, pathWithQuery, bearer)
                if (bundle != null) {
                    val status = bundle.getInt("status")
                    val bodyText = bundle.getString("body").orEmpty()
                    // Exact 200 rule for bootstrap.
                    if (status != 200) throw ApiHttpException(status, bodyText, parseApiMessage(bodyText))
                    return@withContext try {
                        json.decodeFromString<T>(bodyText)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // Origins seeded with the last working origin.
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            var lastError: IOException? = null
            // Client order from VPN state, de-duplicated.
            val orderedClients =
                (if (VpnStateStore.state == "connected") {
                    listOf(fallbackClient, client)
                } else {
                    listOf(client, fallbackClient)
                }).distinct()
            // Inside these forEach lambdas return@withContext ends the whole request, not just the
            // iteration.
            orderedClients.forEach { httpClient ->
                val readClient =
                    httpClient.newBuilder()
                        .callTimeout(
                            callTimeoutSecondsFor(request.url.encodedPath),
                            TimeUnit.SECONDS
                        )
                        .build()
                origins.forEach { origin ->
                    val uri = URI(origin)
                    // Same path and query on the origin's scheme, host and port, with 443 when
                    // absent.
                    val targetUrl =
                        request.url.newBuilder()
                            .scheme(uri.scheme)
                            .host(uri.host)
                            .port(if (uri.port > 0) uri.port else 443)
                            .build()
                    val targetRequest = request.newBuilder().url(targetUrl).build()
                    try {
                        val parsed = readClient.newCall(targetRequest).execute().use { response ->
                            val responseBody = response.body?.string().orEmpty()
                            if (!response.isSuccessful) {
                                throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                            }
                            try {
                                json.decodeFromString<T>(responseBody)
                            } catch (e: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        // Recorded after a decoded success.
                        lastWorkingReadOrigin = origin
                        return@withContext parsed
                    } catch (e: IOException) {
                        lastError = e
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${URI(origin).host} " +
                                "network=${if (httpClient === client) "underlying" else "default"} " +
                                "kind=${e.javaClass.simpleName} " +
                                "status=${(e as? ApiHttpException)?.statusCode ?: 0} " +
                                "cause=${e.cause?.javaClass?.simpleName ?: "none"} " +
                                "reason=${networkFailureReason(e)}"
                        )
                        // Rejected statuses abort the read.
                        if (e is ApiHttpException && !ApiOriginPolicy.retryReadStatus(e.statusCode)) {
                            throw e
                        }
                    }
                }
            }
            // Bootstrap try after the origin loop.
            if (ctx != null && bearer != null) {
                val pathWithQuery = request.url.encodedPath +
                    if (request.url.encodedQuery == null) "" else "?${request.url.encodedQuery}"
                val bundle = ApiBootstrapClient.read(ctx, settings, pathWithQuery, bearer)
                if (bundle != null) {
                    val status = bundle.getInt("status")
                    val bodyText = bundle.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, bodyText, parseApiMessage(bodyText))
                    return@withContext try {
                        json.decodeFromString<T>(bodyText)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // Last error, or api_unavailable.
            throw lastError ?: IOException("api_unavailable")
        }
        try {
            // VPN state picks the first client.
            val primaryClient =
                if (VpnStateStore.state == "connected") fallbackClient else client
            primaryClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                }
                try {
                    json.decodeFromString<T>(responseBody)
                } catch (e: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (e: IOException) {
            // Non-binding failures are rethrown.
            if (!shouldRetryWithDefaultNetwork(e)) throw e
            // Retry on fallbackClient.
            fallbackClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                }
                try {
                    json.decodeFromString<T>(responseBody)
                } catch (decodeError: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
    }

    // Sends [body] as JSON to [path] and decodes the reply as [T]. GET requests go through
    // ApiBootstrapClient and the recovery origins on both networks; other requests are retried
    // on the default network when shouldRetryWithDefaultNetwork allows it.
    private suspend inline fun <reified T, reified B> postWithClients(
        path: String,
        body: B,
        primaryClient: OkHttpClient,
        defaultNetworkClient: OkHttpClient,
    ): T = withContext(Dispatchers.IO) {
        // The caller chooses which two clients stand for the underlying and default networks; the
        // VPN rule puts defaultNetworkClient first while connected.
        val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE)
        // Token comes from settings.sessionToken via the default argument.
        val request = headersWithAuth(Request.Builder().url(resolveUrl(path)))
            .post(requestBody)
            .build()
        // when on the method: "GET" runs the recovery path, every other method the single attempt.
        when (request.method) {
            "GET" -> {
                val token = request.header("Authorization")?.removePrefix("Bearer ")
                if (
                    appContext != null &&
                    token != null &&
                    VpnStateStore.state != "connected" &&
                    ApiBootstrapClient.recentRouteId(appContext, settings) != null
                ) {
                    // Encoded path and query for the bootstrap client.
                    val bootstrapPath = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    ApiBootstrapClient.read(appContext, settings, bootstrapPath, token)?.let { response ->
                        val status = response.getInt("status")
                        val responseBody = response.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
                        return@withContext try {
                            json.decodeFromString<T>(responseBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                // Origins seeded with lastWorkingReadOrigin.
                val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
                var failure: IOException? = null
                // Caller-supplied clients in VPN order.
                val networkClients = if (VpnStateStore.state == "connected") {
                    listOf(defaultNetworkClient, primaryClient)
                } else {
                    listOf(primaryClient, defaultNetworkClient)
                }.distinct()
                for (readClient in networkClients) {
                    val attemptClient = readClient.newBuilder()
                        .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                        .build()
                    for (origin in origins) {
                        val originUri = URI(origin)
                        // URL building sits inside the try, but only IOException is caught.
                        try {
                            val alternateUrl = request.url.newBuilder()
                                .scheme(originUri.scheme)
                                .host(originUri.host)
                                .port(originUri.port.takeIf { it > 0 } ?: 443)
                                .build()
                            val alternateRequest = request.newBuilder().url(alternateUrl).build()
                            // .also records the origin only after decoding.
                            return@withContext attemptClient.newCall(alternateRequest).execute().use { response ->
                                val responseBody = response.body?.string().orEmpty()
                                if (!response.isSuccessful) throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                                try {
                                    json.decodeFromString<T>(responseBody)
                                } catch (_: Exception) {
                                    throw ApiProtocolException()
                                }
                            }.also { lastWorkingReadOrigin = origin }
                        } catch (error: IOException) {
                            failure = error
                            // The label uses ==, so if the caller passes the same instance twice,
                            // distinct() leaves one entry and it is logged as underlying.
                            Log.w(
                                "SatrixApiRecovery",
                                "host=${originUri.host} network=${if (readClient == primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}",
                            )
                            // Rejected statuses abort.
                            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        }
                    }
                }
                // Bootstrap try after the loop.
                if (appContext != null && token != null) {
                    val bootstrapPath = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                    ApiBootstrapClient.read(appContext, settings, bootstrapPath, token)?.let { response ->
                        val status = response.getInt("status")
                        val responseBody = response.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
                        return@withContext try {
                            json.decodeFromString<T>(responseBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
                // Last failure, or api_unavailable.
                throw failure ?: IOException("api_unavailable")
            }
            else -> try {
                (if (VpnStateStore.state == "connected") defaultNetworkClient else primaryClient)
                    .newCall(request)
                    .execute()
                    .use { response ->
                        val responseBody = response.body?.string().orEmpty()
                        // Non-2xx becomes ApiHttpException with the parsed message.
                        if (!response.isSuccessful) throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                        try {
                            json.decodeFromString<T>(responseBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
            } catch (error: IOException) {
                // Only binding failures reach the default-network retry.
                if (!shouldRetryWithDefaultNetwork(error)) throw error
                defaultNetworkClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (!response.isSuccessful) throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                    try {
                        json.decodeFromString<T>(responseBody)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
        }
    }

    // Part of the class SatrixApi. This part sends a request through the primary or
    // default-network HTTP client, tries the bootstrap client first when the VPN is
    // not connected, walks the recovery origins, and decodes the JSON reply.
    // Members used here and declared in other parts of the class:
    //   private val JSON_MEDIA_TYPE: MediaType
    //   private fun parseApiMessage(body: String): String
    //   private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean
    //   private fun resolveUrl(path: String): String
    //   private fun Request.Builder.headersWithAuth(sessionToken: String): Request.Builder
    private suspend inline fun <reified T, reified B> postWithClientsAndSessionToken(
        path: String,
        body: B,
        sessionToken: String,
        primaryClient: OkHttpClient,
        defaultNetworkClient: OkHttpClient
    ): T = withContext(Dispatchers.IO) {
        // Body encoded with the serializer inferred for B.
        val payload = json.encodeToString(body)
        val request = Request.Builder()
            .url(resolveUrl(path))
            .headersWithAuth(sessionToken)
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            // Nested ifs: context and token first, then VPN state and recent route.
            if (appContext != null && token != null) {
                if (VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                    ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(), token)?.let { response ->
                        val status = response.getInt("status")
                        val rawBody = response.getString("body").orEmpty()
                        // Exact 200 rule for bootstrap.
                        if (status != 200) throw ApiHttpException(status, rawBody, parseApiMessage(rawBody))
                        return@withContext try {
                            json.decodeFromString<T>(rawBody)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
            }
            // path shadows the parameter and holds only the encoded path, used to pick the
            // timeout.
            val path = request.url.encodedPath
            var lastNetworkError: IOException? = null
            // Origins seeded with the last working origin.
            val configuredOrigins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            // Caller's clients in VPN order.
            val networkClients = if (VpnStateStore.state == "connected") {
                listOf(defaultNetworkClient, primaryClient)
            } else {
                listOf(primaryClient, defaultNetworkClient)
            }.distinct()
            for (networkClient in networkClients) {
                // Timed copy per network.
                val readClient = networkClient.newBuilder()
                    .callTimeout(
                        callTimeoutSecondsFor(path),
                        TimeUnit.SECONDS
                    )
                    .build()
                for (origin in configuredOrigins) {
                    val originalUri = URI(origin)
                    // Keep path and query, swap in the origin's scheme, host and port.
                    val targetUrl = request.url.newBuilder()
                        .scheme(originalUri.scheme)
                        .host(originalUri.host)
                        .port(originalUri.port.takeIf { it > 0 } ?: 443)
                        .build()
                    try {
                        // Request for this origin with headers and body kept.
                        val requestBuilder = request.newBuilder().url(targetUrl)
                        val attemptedRequest = requestBuilder.build()
                        val decoded = readClient.newCall(attemptedRequest).execute().use { response ->
                            val responseBody = response.body?.string().orEmpty()
                            if (!response.isSuccessful) {
                                throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                            }
                            try {
                                json.decodeFromString<T>(responseBody)
                            } catch (_: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        // Recorded only after decoding.
                        lastWorkingReadOrigin = origin
                        return@withContext decoded
                    } catch (error: IOException) {
                        lastNetworkError = error
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${originalUri.host} network=${if (networkClient === primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}"
                        )
                        // Safe-call form of the status check: true only for an ApiHttpException
                        // whose status retryReadStatus rejects; any other IOException continues.
                        if ((error as? ApiHttpException)?.statusCode?.let { !ApiOriginPolicy.retryReadStatus(it) } == true) {
                            throw error
                        }
                    }
                }
            }
            // Final bootstrap try, needing only context and token.
            if (appContext != null) {
                token?.let { bearer ->
                    ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(), bearer)?.let { response ->
                        val status = response.getInt("status")
                        val bodyText = response.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, bodyText, parseApiMessage(bodyText))
                        return@withContext try {
                            json.decodeFromString<T>(bodyText)
                        } catch (_: Exception) {
                            throw ApiProtocolException()
                        }
                    }
                }
            }
            // Last network error, or api_unavailable.
            throw lastNetworkError ?: IOException("api_unavailable")
        }
        // VPN state picks the first client.
        val httpClient = if (VpnStateStore.state == "connected") defaultNetworkClient else primaryClient
        return@withContext try {
            // The response is opened outside use but closed by use on the next line; an exception
            // from execute itself leaves nothing to close.
            val response = httpClient.newCall(request).execute()
            response.use { value ->
                value.body?.string().orEmpty().let {
                    if (!value.isSuccessful) throw ApiHttpException(value.code, it, parseApiMessage(it))
                    try {
                        json.decodeFromString<T>(it)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
        } catch (error: IOException) {
            // If the first route fails and the error allows it, retry once via the
            // default network; errors from that attempt are thrown.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
            // Retry on defaultNetworkClient.
            defaultNetworkClient.newCall(request).execute().use { value ->
                val bodyText = value.body?.string().orEmpty()
                if (!value.isSuccessful) throw ApiHttpException(value.code, bodyText, parseApiMessage(bodyText))
                try {
                    json.decodeFromString<T>(bodyText)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        }
    }

    // GET requests try the bootstrap route, then every client against each recovery origin,
    // then the bootstrap route again; other requests use one client with a default-network retry.
    private inline fun <reified T> execute(
        request: Request,
        primaryClient: OkHttpClient = client,
        defaultNetworkClient: OkHttpClient = fallbackClient
    ): T {
        // Blocking core used by requestEmailCode, passwordLogin and the token-first
        // postWithSessionToken; the defaults bind primaryClient to client and defaultNetworkClient
        // to fallbackClient.
        if (request.method == "GET") {
            // Token read back from the header; null skips both bootstrap tries.
            val bearer = request.header("Authorization")?.removePrefix("Bearer ")
            if (
                appContext != null &&
                bearer != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null
            ) {
                // Encoded path and query for the bootstrap client.
                val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                ApiBootstrapClient.read(appContext, settings, path, bearer)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val body = bundle.getString("body") ?: ""
                    if (status != 200) {
                        throw ApiHttpException(status, body, parseApiMessage(body))
                    }
                    return try {
                        // T is inferred from the function's return type, which works because T is
                        // reified and the function inline.
                        json.decodeFromString(body)
                    } catch (error: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }

            // Origins seeded with lastWorkingReadOrigin.
            val recoveryOrigins = ApiOriginPolicy.recoveryOrigins(
                settings.baseUrl,
                lastWorkingReadOrigin,
                false
            )
            // Holds the last failure for the final throw.
            var last: IOException? = null
            // Connected puts defaultNetworkClient first.
            val readClients = if (VpnStateStore.state == "connected") {
                listOf(defaultNetworkClient, primaryClient)
            } else {
                listOf(primaryClient, defaultNetworkClient)
            }.distinct()
            for (clientCandidate in readClients) {
                // Timed copy per network.
                val attemptClient = clientCandidate.newBuilder()
                    .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                    .build()
                for (origin in recoveryOrigins) {
                    val originUri = URI(origin)
                    val originRequest = request.newBuilder()
                        .url(
                            request.url.newBuilder()
                                .scheme(originUri.scheme)
                                .host(originUri.host)
                                .port(originUri.port.takeIf { it > 0 } ?: 443)
                                .build()
                        )
                        .build()

                    try {
                        // A missing body becomes an empty string and fails decoding.
                        val decoded = attemptClient.newCall(originRequest).execute().use { response ->
                            val body = response.body?.string() ?: ""
                            if (!response.isSuccessful) {
                                throw ApiHttpException(response.code, body, parseApiMessage(body))
                            }
                            try {
                                json.decodeFromString<T>(body)
                            } catch (error: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        // Recorded after decoding.
                        lastWorkingReadOrigin = origin
                        return decoded
                    } catch (error: IOException) {
                        last = error
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${URI(origin).host} network=${if (clientCandidate == primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}"
                        )
                        // A rejected status aborts the read.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                    }
                }
            }

            // Bootstrap try after every origin failed.
            if (appContext != null && bearer != null) {
                val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                ApiBootstrapClient.read(appContext, settings, path, bearer)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val body = bundle.getString("body") ?: ""
                    if (status != 200) {
                        throw ApiHttpException(status, body, parseApiMessage(body))
                    }
                    return try {
                        json.decodeFromString(body)
                    } catch (error: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // Last failure, or api_unavailable.
            throw last ?: IOException("api_unavailable")
        }
        // The VPN state decides the first client for non-GET requests.
        val useDefaultNetworkFirst = VpnStateStore.state == "connected"
        try {
            val selectedClient = if (useDefaultNetworkFirst) defaultNetworkClient else primaryClient
            selectedClient.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                return try {
                    json.decodeFromString(body)
                } catch (error: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            // Retryable failures fall through to the attempt below; others are rethrown.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
        }

        // Reached only after a binding failure.
        defaultNetworkClient.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
            return try {
                json.decodeFromString(body)
            } catch (error: Exception) {
                throw ApiProtocolException()
            }
        }
    }

    /**
     * Single attempt on the given client with no recovery or retry; use closes the response, and
     * errors map to ApiHttpException or ApiProtocolException as elsewhere.
     */
    private inline fun <reified T> executeWithClient(httpClient: OkHttpClient, request: Request): T {
        return httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
            try { json.decodeFromString<T>(body) } catch (e: Exception) { throw ApiProtocolException() }
        }
    }

    private inline fun <reified T> executeOnClients(
        request: Request,
        primaryClient: OkHttpClient,
        defaultNetworkClient: OkHttpClient
    ): T {
        // The method decides between recovery and the single attempt.
        val isReadRequest = request.method == "GET"
        // Path and query computed once for both bootstrap reads.
        val pathAndQuery = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "")

        if (isReadRequest) {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            // While the tunnel is down, reads go through a recently used bootstrap route first.
            if (appContext != null && token != null && VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                // Bootstrap read first; null falls through.
                ApiBootstrapClient.read(appContext, settings, pathAndQuery, token)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val responseBody = bundle.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
                    return try {
                        json.decodeFromString<T>(responseBody)
                    } catch (error: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // primary holds the last failure despite its name.
            var primary: IOException? = null
            // Origins seeded with the last working origin.
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            val networkClients = if (VpnStateStore.state == "connected") listOf(defaultNetworkClient, primaryClient) else listOf(primaryClient, defaultNetworkClient)
            // Each network is tried against every recovery origin before moving on.
            for (networkClient in networkClients.distinct()) {
                // Timed copy for each network.
                val boundedClient = networkClient.newBuilder()
                    .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                    .build()
                for (origin in origins) {
                    val parsedOrigin = URI(origin)
                    val originUrl = request.url.newBuilder()
                        .scheme(parsedOrigin.scheme)
                        .host(parsedOrigin.host)
                        .port(if (parsedOrigin.port > 0) parsedOrigin.port else 443)
                        .build()
                    // Request for this origin.
                    val originRequest = request.newBuilder().url(originUrl).build()
                    val result = try {
                        boundedClient.newCall(originRequest).execute().use { response ->
                            val responseBody = response.body?.string() ?: ""
                            if (!response.isSuccessful) {
                                throw ApiHttpException(response.code, responseBody, parseApiMessage(responseBody))
                            }
                            try { json.decodeFromString<T>(responseBody) } catch (error: Exception) { throw ApiProtocolException() }
                        }
                    } catch (error: IOException) {
                        primary = error
                        Log.w("SatrixApiRecovery", "host=${parsedOrigin.host} network=${if (networkClient === primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        // continue skips the success lines below for this origin.
                        continue
                    }
                    // Reached only after a decoded success.
                    lastWorkingReadOrigin = origin
                    return result
                }
            }
            // Bootstrap try after the loop.
            if (appContext != null && token != null) {
                ApiBootstrapClient.read(appContext, settings, pathAndQuery, token)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val responseBody = bundle.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
                    return try { json.decodeFromString<T>(responseBody) } catch (error: Exception) { throw ApiProtocolException() }
                }
            }
            // Last failure, or api_unavailable.
            throw primary ?: IOException("api_unavailable")
        }

        try {
            (if (VpnStateStore.state == "connected") defaultNetworkClient else primaryClient).newCall(request).execute().use { response ->
                val bodyContent = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, bodyContent, parseApiMessage(bodyContent))
                }
                return try {
                    json.decodeFromString<T>(bodyContent)
                } catch (e: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            // Retryable failures fall through; others are rethrown.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
        }
        // Retry on defaultNetworkClient.
        defaultNetworkClient.newCall(request).execute().use { response ->
            val bodyContent = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw ApiHttpException(response.code, bodyContent, parseApiMessage(bodyContent))
            }
            return try {
                json.decodeFromString<T>(bodyContent)
            } catch (e: Exception) {
                throw ApiProtocolException()
            }
        }
    }

    private inline fun <reified T> executeOrRecover(
        request: Request,
        primaryClient: OkHttpClient,
        defaultNetworkClient: OkHttpClient,
    ): T {
        // GET requests go through bootstrap and origin recovery; others through one attempt and a
        // retry.
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            if (appContext != null && token != null && VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                // Bootstrap read first; null falls through.
                ApiBootstrapClient.read(appContext, settings, path, token)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val body = bundle.getString("body").orEmpty()
                    if (status != 200) {
                        throw ApiHttpException(status, body, parseApiMessage(body))
                    }
                    return try {
                        json.decodeFromString<T>(body)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            var lastFailure: IOException? = null
            // Origins seeded with lastWorkingReadOrigin.
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            val clients = (if (VpnStateStore.state == "connected") {
                listOf(defaultNetworkClient, primaryClient)
            } else {
                listOf(primaryClient, defaultNetworkClient)
            }).distinct()
            // The loop variable client shadows the class property, so inside this loop the label
            // check compares against the parameter primaryClient, not the field.
            for (client in clients) {
                val clientWithDeadline = client.newBuilder()
                    .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                    .build()
                for (base in origins) {
                    val replacement = URI(base)
                    // URL for this origin with 443 as the default port.
                    val recoveryUrl = request.url.newBuilder()
                        .scheme(replacement.scheme).host(replacement.host)
                        .port(replacement.port.takeIf { it > 0 } ?: 443).build()
                    val recoveryRequest = request.newBuilder().url(recoveryUrl).build()
                    try {
                        val value = clientWithDeadline.newCall(recoveryRequest).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                            try { json.decodeFromString<T>(body) } catch (e: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        // Recorded after decoding.
                        lastWorkingReadOrigin = base
                        return value
                    } catch (error: IOException) {
                        lastFailure = error
                        val failedHost = URI(base).host
                        val networkPath = if (client === primaryClient) "underlying" else "default"
                        Log.w("SatrixApiRecovery", "host=$failedHost network=$networkPath kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                        val httpError = error as? ApiHttpException
                        // A rejected status ends the read.
                        if (httpError != null && !ApiOriginPolicy.retryReadStatus(httpError.statusCode)) {
                            throw error
                        }
                    }
                }
            }
            // Bootstrap try after the loop.
            if (appContext != null && token != null) {
                val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                ApiBootstrapClient.read(appContext, settings, path, token)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val body = bundle.getString("body").orEmpty()
                    if (status != 200) {
                        throw ApiHttpException(status, body, parseApiMessage(body))
                    }
                    return try {
                        json.decodeFromString<T>(body)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // Last failure, or api_unavailable.
            throw lastFailure ?: IOException("api_unavailable")
        }
        val initialClient = if (VpnStateStore.state == "connected") defaultNetworkClient else primaryClient
        // failure only ever holds an IOException; the success path returns from the function
        // inside the try.
        val failure = try {
            return initialClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try { json.decodeFromString<T>(body) } catch (e: Exception) { throw ApiProtocolException() }
            }
        } catch (error: IOException) { error }
        // Non-binding failures are rethrown.
        if (!shouldRetryWithDefaultNetwork(failure)) { throw failure }
        // Retry on defaultNetworkClient.
        return defaultNetworkClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
            try { json.decodeFromString<T>(body) } catch (e: Exception) { throw ApiProtocolException() }
        }
    }

    /**
     * GET with a caller-supplied token; a blank token still sends no Authorization header, which
     * also skips both bootstrap tries.
     */
    private suspend inline fun <reified T> getWithRequiredSessionToken(path: String, sessionToken: String): T = withContext(Dispatchers.IO) {
        val url = resolveUrl(path)
        val request = headersWithAuth(Request.Builder().url(url), sessionToken).get().build()
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            // appContext?.let folds the context null check into the recent-route check.
            if (
                token != null &&
                VpnStateStore.state != "connected" &&
                (appContext?.let { ApiBootstrapClient.recentRouteId(it, settings) } != null)
            ) {
                val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                val cached = ApiBootstrapClient.read(appContext, settings, path, token)
                if (cached != null) {
                    val status = cached.getInt("status")
                    val body = cached.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                    return@withContext try {
                        json.decodeFromString<T>(body)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }

            // Origins seeded with lastWorkingReadOrigin.
            val origins = ApiOriginPolicy.recoveryOrigins(
                settings.baseUrl,
                lastWorkingReadOrigin,
                false,
            )
            var lastFailure: IOException? = null
            // Connected puts fallbackClient first.
            val candidateClients = if (VpnStateStore.state == "connected") {
                listOf(fallbackClient, client)
            } else {
                listOf(client, fallbackClient)
            }
            candidateClients.distinct().forEach { candidateClient ->
                val networkClient = candidateClient.newBuilder()
                    .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                    .build()
                origins.forEach { origin ->
                    val originUri = URI(origin)
                    val originalUrl = request.url
                    // URL for this origin with port 443 when absent.
                    val requestUrl = originalUrl.newBuilder()
                        .scheme(originUri.scheme)
                        .host(originUri.host)
                        .port(if (originUri.port > 0) originUri.port else 443)
                        .build()
                    val requestWithUrl = request.newBuilder().url(requestUrl).build()
                    try {
                        networkClient.newCall(requestWithUrl).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            if (!response.isSuccessful) {
                                throw ApiHttpException(response.code, body, parseApiMessage(body))
                            }
                            // return@withContext inside use; .also records the origin after
                            // decoding.
                            return@withContext try {
                                json.decodeFromString<T>(body)
                            } catch (_: Exception) {
                                throw ApiProtocolException()
                            }.also { lastWorkingReadOrigin = origin }
                        }
                    } catch (error: IOException) {
                        lastFailure = error
                        // Label compared with === against client.
                        val clientName = if (candidateClient === client) "underlying" else "default"
                        Log.w(
                            "SatrixApiRecovery",
                            "host=${URI(origin).host} network=$clientName kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}",
                        )
                        val status = (error as? ApiHttpException)?.statusCode
                        // A rejected status ends the read.
                        if (status != null && !ApiOriginPolicy.retryReadStatus(status)) throw error
                    }
                }
            }
            // Bootstrap try after the loop; appContext?.let yields null when there is no context.
            if (token != null) {
                val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
                val cached = appContext?.let { ApiBootstrapClient.read(it, settings, path, token) }
                if (cached != null) {
                    val status = cached.getInt("status")
                    val body = cached.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, body, parseApiMessage(body))
                    return@withContext try {
                        json.decodeFromString<T>(body)
                    } catch (_: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }
            // Last failure, or api_unavailable.
            throw lastFailure ?: IOException("api_unavailable")
        }
        val firstClient = if (VpnStateStore.state == "connected") fallbackClient else client
        // Any I/O failure of the first attempt, including reading or rejecting the response, may fall back to the default network
        try {
            // VPN-chosen first attempt; success returns from inside use.
            firstClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiHttpException(response.code, body, parseApiMessage(body))
                }
                return@withContext try {
                    json.decodeFromString<T>(body)
                } catch (_: Exception) {
                    throw ApiProtocolException()
                }
            }
        } catch (error: IOException) {
            // Non-binding failures are rethrown.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
        }
        // Retry on fallbackClient.
        fallbackClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiHttpException(response.code, body, parseApiMessage(body))
            }
            return@withContext try {
                json.decodeFromString<T>(body)
            } catch (_: Exception) {
                throw ApiProtocolException()
            }
        }
    }

    /**
     * Reads the server's message, falling back to error, from a body shaped like
     * GenericApiResponse and cuts it to 300 characters. Any decode failure, such as an HTML error
     * page, yields null. Example: {"error":"locked"} with no message gives "locked".
     */
    private fun parseApiMessage(body: String): String? =
        runCatching {
            json.decodeFromString<GenericApiResponse>(body)
        }.getOrNull()?.let { envelope -> (envelope.message ?: envelope.error)?.take(300) }

    /**
     * A fresh builder on each call, so client and fallbackClient start from separate builders:
     * connect 3 seconds, read and write 15 seconds each, DNS through FirstPartyDns over the system
     * resolver.
     */
    private fun createHttpClientBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .dns(FirstPartyDns(Dns.SYSTEM))
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
    }

    /**
     * Walks the exception and its cause chain, lowercasing each message, and returns true if any
     * contains one of three socket-binding phrases. Example: an IOException whose cause says
     * "BindSocket failed" matches "bindsocket failed".
     */
    private fun shouldRetryWithDefaultNetwork(error: IOException): Boolean {
        // No context means no underlying-network binding, and an HTTP reply proves the network
        // worked, so neither is retried.
        if (appContext == null || error is ApiHttpException) return false
        // generateSequence stops when cause is null; messages that are null are skipped by
        // mapNotNull.
        return generateSequence<Throwable>(error) { it.cause }
            .mapNotNull { it.message?.lowercase() }
            .any { message ->
                message.contains("binding socket to network") ||
                    message.contains("bindsocket failed") ||
                    message.contains("bind socket to network")
            }
    }

    /**
     * Full URL for a path from the current settings.baseUrl via ApiOriginPolicy.resolve.
     */
    private fun resolveUrl(path: String): String =
        ApiOriginPolicy.resolve(settings.baseUrl, path, false)

    /**
     * Form encoding: a space becomes +, & becomes %26, and non-ASCII text is percent-encoded as
     * UTF-8 bytes.
     */
    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * The default token is settings.sessionToken, read at call time; an explicit null or a blank
     * token leaves Authorization off, while the other three headers are set on every call.
     */
    private fun headersWithAuth(
        builder: Request.Builder,
        sessionToken: String? = settings.sessionToken,
    ): Request.Builder {
        // Example: "abc" becomes "Bearer abc"; a token of spaces is blank and gives null.
        val bearer = sessionToken
            ?.takeIf { it.isNotBlank() }
            ?.let { "Bearer $it" }
        // header() replaces any existing header of the same name, so calling this twice on one
        // builder does not duplicate headers.
        return builder
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("x-satrix-device-install-id", settings.deviceInstallId)
            .apply { bearer?.let { header("Authorization", it) } }
    }

    /**
     * JvmName keeps this extension's JVM signature apart from the two-argument member above, which
     * compiles to the same parameter list.
     */
    @JvmName("headersWithAuthExtension")
    private fun Request.Builder.headersWithAuth(sessionToken: String? = settings.sessionToken): Request.Builder =
        headersWithAuth(this, sessionToken)

    /**
     * /api/mobile/auth/session ends in /auth/session, so recovery attempts for this read get the
     * 5-second deadline.
     */
    suspend fun session(sessionToken: String?): SessionResponse =
        getWithSessionToken("/api/mobile/auth/session", sessionToken)

    /**
     * GET with an optional token; T : Any keeps the decoded type non-null.
     */
    private suspend inline fun <reified T : Any> getWithSessionToken(
        path: String,
        sessionToken: String?,
    ): T = withContext(Dispatchers.IO) {
        // The caller's token, which may be null, overrides the stored one.
        val request = headersWithAuth(Request.Builder().url(resolveUrl(path)), sessionToken)
            .get()
            .build()
        // parseSession wraps decoding only; each call site checks the status before calling it.
        val parseSession: (String) -> T = { text ->
            try {
                json.decodeFromString<T>(text)
            } catch (error: Exception) {
                throw ApiProtocolException()
            }
        }
        if (request.method == "GET") {
            val bearer = request.header("Authorization")?.removePrefix("Bearer ")
            // The route check runs only after context, token and VPN state pass.
            if (appContext != null && bearer != null && VpnStateStore.state != "connected") {
                val hasBootstrap = ApiBootstrapClient.recentRouteId(appContext, settings) != null
                if (hasBootstrap) {
                    // Encoded path and optional query for the bootstrap client.
                    val nativePath = "${request.url.encodedPath}${request.url.encodedQuery?.let { "?$it" }.orEmpty()}"
                    ApiBootstrapClient.read(appContext, settings, nativePath, bearer)?.let { bundle ->
                        val status = bundle.getInt("status")
                        val text = bundle.getString("body").orEmpty()
                        if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                        // Bootstrap success requires exactly 200.
                        return@withContext parseSession(text)
                    }
                }
            }
            // Origins seeded with lastWorkingReadOrigin.
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            var lastReadFailure: IOException? = null
            // Connected puts fallbackClient first.
            val transportClients = if (VpnStateStore.state == "connected") {
                listOf(fallbackClient, client)
            } else {
                listOf(client, fallbackClient)
            }
            for (transport in transportClients.distinct()) {
                // Timed copy per transport.
                val routeClient = transport.newBuilder()
                    .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                    .build()
                for (origin in origins) {
                    val originUri = URI(origin)
                    // URL for this origin with 443 when the origin has no port.
                    val candidate = request.url.newBuilder()
                        .scheme(originUri.scheme)
                        .host(originUri.host)
                        .port(originUri.port.takeIf { value -> value > 0 } ?: 443)
                        .build()
                    val candidateRequest = request.newBuilder().url(candidate).build()
                    try {
                        // .also records the origin only after parseSession succeeded.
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
                        // A rejected status ends the read.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                    }
                }
            }
            // Bootstrap try after every origin failed.
            if (appContext != null && bearer != null) {
                val nativePath = "${request.url.encodedPath}${request.url.encodedQuery?.let { "?$it" }.orEmpty()}"
                ApiBootstrapClient.read(appContext, settings, nativePath, bearer)?.let { bundle ->
                    val status = bundle.getInt("status")
                    val text = bundle.getString("body").orEmpty()
                    if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                    return@withContext parseSession(text)
                }
            }
            // Last failure, or api_unavailable.
            throw lastReadFailure ?: IOException("api_unavailable")
        }
        // One-attempt lambda shared by the first try and the retry.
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

        // runCatching captures any Throwable; a non-IOException is rethrown by the elvis throw,
        // and an IOException is retried on fallbackClient only for a binding failure.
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

    /**
     * Wraps the mobile research endpoint. Which of the two OkHttp clients is tried first follows
     * VpnStateStore.state, read again on every call.
     */
    // Reads recover through alternate origins and the bootstrap client;
    // other requests retry once on the default network when allowed.
    suspend fun research(body: ResearchRequest, sessionToken: String): ResearchResponse = withContext(Dispatchers.IO) {
        // Takes plain values instead of a Response so the bootstrap reply can use it too;
        // bootstrap passes status == 200 as the success flag.
        fun parse(successful: Boolean, statusCode: Int, responseBody: String): ResearchResponse {
            if (!successful) {
                throw ApiHttpException(
                    statusCode,
                    responseBody,
                    parseApiMessage(responseBody),
                )
            }
            return try {
                json.decodeFromString<ResearchResponse>(responseBody)
            } catch (_: Exception) {
                throw ApiProtocolException()
            }
        }
        // Body serializer inferred from ResearchRequest; authorized with the caller's token.
        val request = Request.Builder().url(resolveUrl("/api/mobile/research"))
            .headersWithAuth(sessionToken)
            .post(json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        if (request.method == "GET") {
            val authToken = request.header("Authorization")?.removePrefix("Bearer ")
            // Encoded path and query computed once for both bootstrap reads.
            val target = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
            val context = appContext
            if (
                context != null &&
                authToken != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(context, settings) != null
            ) {
                // A bootstrap 200 decodes, any other status throws through parse.
                ApiBootstrapClient.read(context, settings, target, authToken)?.let { bundle ->
                    val status = bundle.getInt("status")
                    return@withContext parse(status == 200, status, bundle.getString("body").orEmpty())
                }
            }
            var lastError: IOException? = null
            // Origins seeded with lastWorkingReadOrigin.
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            // Connected puts fallbackClient first.
            val candidates = if (VpnStateStore.state == "connected") {
                listOf(fallbackClient, client)
            } else {
                listOf(client, fallbackClient)
            }
            candidates.distinct().forEach { candidate ->
                val timedClient = candidate.newBuilder()
                    .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                    .build()
            origins.forEach { originUrl ->
                val originUri = URI(originUrl)
                val originUrlBuilder = request.url.newBuilder()
                    .scheme(originUri.scheme)
                    .host(originUri.host)
                // Port set with an if on the builder: the origin's own port, or 443 when it names
                // none.
                if (originUri.port > 0) {
                    originUrlBuilder.port(originUri.port)
                } else {
                    originUrlBuilder.port(443)
                }
                val originRequest = request.newBuilder()
                    .url(originUrlBuilder.build())
                    .build()
                try {
                    // parse throws on failure, so the next lines run only after success.
                    val result = timedClient.newCall(originRequest).execute().use { response ->
                        parse(response.isSuccessful, response.code, response.body?.string().orEmpty())
                    }
                    // Recorded after decoding.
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
                    // A rejected status ends the read.
                    if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) {
                        throw error
                    }
                }
            }
            }
            // Bootstrap try after the loop.
            if (context != null && authToken != null) {
                ApiBootstrapClient.read(context, settings, target, authToken)?.let { bundle ->
                    val status = bundle.getInt("status")
                    return@withContext parse(status == 200, status, bundle.getString("body").orEmpty())
                }
            }
            // Last error, or api_unavailable.
            throw (lastError ?: IOException("api_unavailable"))
        }
        // VPN-chosen first client for the single attempt.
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
            // Non-binding failures are rethrown.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
            // Retry on fallbackClient; its result ends the call.
            fallbackClient.newCall(request).execute().use { response ->
                parse(
                    response.isSuccessful,
                    response.code,
                    response.body?.string().orEmpty(),
                )
            }
        }
    }

    /**
     * GET of the account with the caller's token, handled by the recovery branch.
     */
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
                // Bootstrap read first; null falls through.
                ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(), token)?.let { bootstrap ->
                    val code = bootstrap.getInt("status")
                    val body = bootstrap.getString("body").orEmpty()
                    if (code != 200) throw ApiHttpException(code, body, parseApiMessage(body))
                    return@withContext try { json.decodeFromString(MobileAccountResponse.serializer(), body) } catch (_: Exception) { throw ApiProtocolException() }
                }
            }
            // Origins seeded with lastWorkingReadOrigin.
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            var lastFailure: IOException? = null
            val clients = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
            for (routeClient in clients.distinct()) {
                // Timed copy: 12 seconds for /api/mobile/account.
                val recoveryClient = routeClient.newBuilder().callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS).build()
                for (origin in origins) {
                    val uri = URI(origin)
                    // URL for this origin with 443 when no port is given.
                    val url = request.url.newBuilder().scheme(uri.scheme).host(uri.host).port(if (uri.port > 0) uri.port else 443).build()
                    val originRequest = request.newBuilder().url(url).build()
                    try {
                        val decoded = recoveryClient.newCall(originRequest).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                            try { json.decodeFromString(MobileAccountResponse.serializer(), body) } catch (_: Exception) { throw ApiProtocolException() }
                        }
                        // Recorded after decoding.
                        lastWorkingReadOrigin = origin
                        return@withContext decoded
                    } catch (error: IOException) {
                        lastFailure = error
                        Log.w("SatrixApiRecovery", "host=${URI(origin).host} network=${if (routeClient === client) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                        // A rejected status ends the read.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                    }
                }
            }
            // Bootstrap try after every origin failed.
            if (appContext != null && token != null) {
                ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(), token)?.let { bootstrap ->
                    val code = bootstrap.getInt("status"); val body = bootstrap.getString("body").orEmpty()
                    if (code != 200) throw ApiHttpException(code, body, parseApiMessage(body))
                    return@withContext try { json.decodeFromString(MobileAccountResponse.serializer(), body) } catch (_: Exception) { throw ApiProtocolException() }
                }
            }
            // Last failure, or api_unavailable.
            throw lastFailure ?: IOException("api_unavailable")
        }

        // VPN-chosen first client for the single attempt.
        val protectedClient = if (VpnStateStore.state == "connected") fallbackClient else client
        try {
            protectedClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try { json.decodeFromString(MobileAccountResponse.serializer(), body) } catch (_: Exception) { throw ApiProtocolException() }
            }
        } catch (error: IOException) {
            // Non-binding failures are rethrown.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
            // Retry on fallbackClient.
            fallbackClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, body, parseApiMessage(body))
                try { json.decodeFromString(MobileAccountResponse.serializer(), body) } catch (_: Exception) { throw ApiProtocolException() }
            }
        }
    }

    // Authorized GET of the support chat. GET requests try the bootstrap route, then every
    // client against every recovery origin, then the bootstrap route again; other methods
    // use a single client with one retry on the default network.
    suspend fun supportChat(sessionToken: String): SupportChatResponse = withContext(Dispatchers.IO) {
        // GET of the chat with the caller's token.
        val request = Request.Builder()
            .url(resolveUrl("/api/mobile/support/chat"))
            .headersWithAuth(sessionToken)
            .get()
            .build()
        if (request.method == "GET") {
            val bearer = request.header("Authorization")?.removePrefix("Bearer ")
            if (
                appContext != null &&
                bearer != null &&
                VpnStateStore.state != "connected" &&
                ApiBootstrapClient.recentRouteId(appContext, settings) != null
            ) {
                // Bootstrap read first while the VPN is down and a route is known.
                val body = ApiBootstrapClient.read(
                    appContext,
                    settings,
                    request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""),
                    bearer,
                )
                if (body != null) {
                    val status = body.getInt("status")
                    val text = body.getString("body").orEmpty()
                    // Exact 200 rule.
                    if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
                    return@withContext try {
                        json.decodeFromString(SupportChatResponse.serializer(), text)
                    } catch (e: Exception) {
                        throw ApiProtocolException()
                    }
                }
            }

            // Same budget as callTimeoutSecondsFor but in milliseconds: 12_000 here, because
            // /api/mobile/support/chat does not end in /auth/session.
            val hostTimeoutMillis = if (request.url.encodedPath.endsWith("/auth/session")) 5_000L else 12_000L
            // Origins seeded with lastWorkingReadOrigin.
            val origins = ApiOriginPolicy.recoveryOrigins(
                settings.baseUrl,
                lastWorkingReadOrigin,
                false,
            )
            // Connected puts fallbackClient first.
            val clients = if (VpnStateStore.state == "connected") {
                listOf(fallbackClient, client)
            } else {
                listOf(client, fallbackClient)
            }.distinct()
            var lastFailure: IOException? = null
            for (candidate in clients) {
                // Timed copy with the millisecond deadline.
                val timed = candidate.newBuilder()
                    .callTimeout(hostTimeoutMillis, TimeUnit.MILLISECONDS)
                    .build()
                for (origin in origins) {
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
                        // execute() sits outside use, but use on the next line still closes the
                        // response on every outcome once execute has returned.
                        val sent = timed.newCall(routedRequest).execute()
                        val parsed = sent.use {
                            val body = it.body?.string().orEmpty()
                            if (!it.isSuccessful) throw ApiHttpException(it.code, body, parseApiMessage(body))
                            try {
                                json.decodeFromString(SupportChatResponse.serializer(), body)
                            } catch (decodeError: Exception) {
                                throw ApiProtocolException()
                            }
                        }
                        // Recorded after decoding.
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
                        // A rejected status ends the read.
                        if (e is ApiHttpException && !ApiOriginPolicy.retryReadStatus(e.statusCode)) throw e
                    }
                }
            }
            // Bootstrap try after the loop.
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
            // Last failure, or api_unavailable.
            throw lastFailure ?: IOException("api_unavailable")
        }

        // VPN-chosen first client for the single attempt.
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
            // Retryable failures fall through to the retry; others are rethrown.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
        }
        // Retry on fallbackClient.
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

    // Sends the update check with the session token. GET reads go through the bootstrap
    // route and the recovery origins; other requests try the primary client and then
    // the default network client.
    suspend fun appUpdateCheck(body: AppUpdateCheckBody, sessionToken: String?): AppUpdateCheckResponse =
        withContext(Dispatchers.IO) {
            // Explicit AppUpdateCheckBody serializer; the optional token overrides the stored one.
            val payload = json.encodeToString(AppUpdateCheckBody.serializer(), body)
            val request = Request.Builder()
                .url(resolveUrl("/api/client/app/update-check"))
                .headersWithAuth(sessionToken)
                .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                .build()

            // Local decode helper shared by the origin loop and both single attempts.
            fun decode(response: Response): AppUpdateCheckResponse {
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
                // Bootstrap read only while the VPN is down and a recent route exists.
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
                        // Only 200 decodes; any other bootstrap status falls to the throw below.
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

                // Origins seeded with lastWorkingReadOrigin.
                val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
                val orderedClients = if (VpnStateStore.state == "connected") {
                    listOf(fallbackClient, client)
                } else {
                    listOf(client, fallbackClient)
                }
                var lastError: IOException? = null

                for (readClient in orderedClients.distinct()) {
                    // Timed copy per network.
                    val attemptClient = readClient.newBuilder()
                        .callTimeout(callTimeoutSecondsFor(request.url.encodedPath), TimeUnit.SECONDS)
                        .build()
                    for (origin in origins) {
                        val originUri = URI(origin)
                        val originPort = originUri.port
                        // URL for this origin with 443 when absent.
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
                            // Recorded after decoding.
                            lastWorkingReadOrigin = origin
                            return@withContext result
                        } catch (error: IOException) {
                            lastError = error
                            Log.w(
                                "SatrixApiRecovery",
                                "host=${URI(origin).host} network=${if (readClient === client) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}"
                            )
                            // A rejected status ends the read.
                            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
                        }
                    }
                }

                // Bootstrap try after every origin failed.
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

                // Last error, or api_unavailable.
                throw lastError ?: IOException("api_unavailable")
            }

            // VPN-chosen first client.
            val primary = if (VpnStateStore.state == "connected") fallbackClient else client

            try {
                // use(::decode) passes the local decode function as the use block.
                primary.newCall(request).execute().use(::decode)
            } catch (firstError: IOException) {
                if (!shouldRetryWithDefaultNetwork(firstError)) throw firstError
                // Retry on fallbackClient after a binding failure.
                fallbackClient.newCall(request).execute().use(::decode)
            }
        }

    // Sends the event with the session token. GET requests go through bootstrap reads and origin
    // recovery; other requests use the network chosen by the VPN state and may retry on the default one.
    suspend fun appUpdateEvent(body: AppUpdateEventBody, sessionToken: String?): GenericApiResponse = withContext(Dispatchers.IO) {
        // Explicit serializer; the optional token overrides the stored one.
        val payload = json.encodeToString(AppUpdateEventBody.serializer(), body).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url(resolveUrl("/api/client/app/update-events"))
            .headersWithAuth(sessionToken)
            .post(payload).build()
        val primaryClient = client
        // roleClient is fallbackClient and is logged as network=default.
        val roleClient = fallbackClient
        if (request.method == "GET") {
            val token = request.header("Authorization")?.removePrefix("Bearer ")
            if (appContext != null && token != null && VpnStateStore.state != "connected" && ApiBootstrapClient.recentRouteId(appContext, settings) != null) {
                val response = ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(), token)
                if (response != null) {
                    val status = response.getInt("status")
                    val text = response.getString("body").orEmpty()
                    // A bootstrap 200 decodes; any other status throws on the next line.
                    if (status == 200) return@withContext try { json.decodeFromString(GenericApiResponse.serializer(), text) } catch (_: Exception) { throw ApiProtocolException() }
                    throw ApiHttpException(status, text, parseApiMessage(text))
                }
            }
            val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
            val authSessionRead = request.url.encodedPath.endsWith("/auth/session")
            // Inline form of callTimeoutSecondsFor: /api/client/app/update-events does not end in
            // /auth/session, so 12 seconds.
            val callTimeoutSeconds = if (authSessionRead) AuthReadCallTimeoutSeconds else CallTimeoutSeconds
            var lastFailure: IOException? = null
            // Connected puts roleClient first.
            val readClients = if (VpnStateStore.state == "connected") listOf(roleClient, primaryClient) else listOf(primaryClient, roleClient)
            readClients.distinct().forEach { httpClient ->
                val timedClient = httpClient.newBuilder().callTimeout(callTimeoutSeconds, TimeUnit.SECONDS).build()
                for (base in origins) {
                    val baseUri = URI(base)
                    // URL for this origin with 443 when absent.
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
                        // Recorded after decoding.
                        lastWorkingReadOrigin = base
                        return@withContext decoded
                    } catch (error: IOException) {
                        lastFailure = error
                        Log.w("SatrixApiRecovery", "host=${baseUri.host} network=${if (httpClient === primaryClient) "underlying" else "default"} kind=${error.javaClass.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}")
                        // A rejected status ends the read.
                        if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) {
                            throw error
                        }
                    }
                }
            }
            // Bootstrap try after the loop.
            if (appContext != null && token != null) {
                val response = ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty(), token)
                if (response != null) {
                    val status = response.getInt("status")
                    val text = response.getString("body").orEmpty()
                    if (status == 200) return@withContext try { json.decodeFromString(GenericApiResponse.serializer(), text) } catch (_: Exception) { throw ApiProtocolException() }
                    throw ApiHttpException(status, text, parseApiMessage(text))
                }
            }
            // Last failure, or api_unavailable.
            throw lastFailure ?: IOException("api_unavailable")
        }
        // VPN-chosen first client for the single attempt.
        val underlyingClient = if (VpnStateStore.state == "connected") roleClient else primaryClient
        try {
            underlyingClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiHttpException(response.code, text, parseApiMessage(text))
                return@withContext try { json.decodeFromString(GenericApiResponse.serializer(), text) } catch (_: Exception) { throw ApiProtocolException() }
            }
        } catch (error: IOException) {
            // Retryable failures fall through to the retry; others are rethrown.
            if (!shouldRetryWithDefaultNetwork(error)) throw error
        }
        // Retry on roleClient, the default-network client.
        roleClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiHttpException(response.code, text, parseApiMessage(text))
            try { json.decodeFromString(GenericApiResponse.serializer(), text) } catch (_: Exception) { throw ApiProtocolException() }
        }
    }

    private companion object {
        const val MAX_ERROR_BODY_BYTES = 8 * 1024L
        /**
         * The UTF-8 charset in the media type also decides how toRequestBody encodes each JSON
         * string.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}

@Throws(ApiProtocolException::class)
inline fun <reified T> decodeSuccessfulApiResponse(json: Json, body: String): T =
    try {
        json.decodeFromString(body)
    } catch (e: Exception) {
        throw ApiProtocolException()
    }

/**
 * Picks a non-VPN internet network, preferring validated Wi-Fi, then validated cellular,
 * any validated network, Wi-Fi, cellular, and finally any remaining candidate.
 */
internal fun selectUnderlyingNetwork(context: Context): Network? {
    // Null when no ConnectivityManager is available.
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
    // Networks without capabilities, without INTERNET, or with a VPN transport are dropped before
    // ranking.
    val candidates = manager.allNetworks.mapNotNull { network ->
        val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
        if (
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        ) {
            return@mapNotNull null
        }
        network to capabilities
    }
    // Example: with validated cellular and unvalidated Wi-Fi, the second rule picks cellular; with
    // only unvalidated Wi-Fi and cellular, the fourth rule picks Wi-Fi; no candidates gives null.
    return candidates.firstOrNull { (_, caps) ->
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }?.first ?: candidates.firstOrNull { (_, caps) ->
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }?.first ?: candidates.firstOrNull { (_, caps) ->
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }?.first ?: candidates.firstOrNull { (_, caps) ->
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }?.first ?: candidates.firstOrNull { (_, caps) ->
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }?.first ?: candidates.firstOrNull()?.first
}
