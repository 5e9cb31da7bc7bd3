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

class SatrixApi(
  private val settings: AppSettings,
  private val appContext: Context?,
) {
  @Volatile
  private var lastWorkingReadOrigin: String? = null

  /**
   * Unknown server fields do not fail decoding, and null properties are left out of encoded
   * request bodies.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
  }

  private val client =
    OkHttpClient.Builder()
      .connectTimeout(12, TimeUnit.SECONDS)
      .readTimeout(14, TimeUnit.SECONDS)
      .writeTimeout(14, TimeUnit.SECONDS)
      .callTimeout(26, TimeUnit.SECONDS)
      .build()

  /**
   * Inherits the base connect/read/write timeouts but caps each whole call at 6 s instead of 26 s.
   */
  private val fallbackSessionClient =
    client.newBuilder()
      .callTimeout(6, TimeUnit.SECONDS)
      .build()

  /**
   * Log output tags calls from this client as network=underlying. Its whole-call cap is 10 s.
   */
  private val sessionClient =
    client.newBuilder()
      .socketFactory(UnderlyingNetworkSocketFactory())
      .callTimeout(10, TimeUnit.SECONDS)
      .build()

  // Uploads at most 20 session events. Read requests get origin recovery and the
  // bootstrap fallback; other requests retry once on the default network.
  suspend fun connectionSessions(
    events: List<ConnectionSessionEventBody>,
    sessionToken: String?,
  ): GenericApiResponse = withContext(Dispatchers.IO) {
    val payload = ConnectionSessionEventBatchBody(events.take(20))
    val sessionHttpClient = sessionClient
    val fallbackHttpClient = fallbackSessionClient
    val body = json.encodeToString(payload).toRequestBody(JSON_MEDIA_TYPE)
    val request =
      headersWithAuth(Request.Builder().url(resolveUrl("/api/client/vpn/sessions")), sessionToken)
        .post(body)
        .build()

    // The bootstrap paths reuse the bearer token. Without an Authorization header they are
    // skipped.
    val token = request.header("Authorization")?.removePrefix("Bearer ")
    val context = appContext
    val currentSettings = settings
    // The bootstrap read is tried first only while the VPN is not connected and a recent route is
    // known.
    if (
      request.method == "GET" &&
      context != null &&
      token != null &&
      VpnStateStore.state != "connected" &&
      ApiBootstrapClient.recentRouteId(context, currentSettings) != null
    ) {
      val pathAndQuery = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
      ApiBootstrapClient.read(
        context = context,
        settings = currentSettings,
        pathAndQuery = pathAndQuery,
        accessToken = token,
      )?.let { bootstrap ->
        val status = bootstrap.getInt("status")
        // Any status other than exactly 200 is raised, including other 2xx codes.
        val responseBody = bootstrap.getString("body").orEmpty()
        if (status != 200) {
          throw ApiHttpException(status, responseBody, parseApiMessage(responseBody))
        }
        // A body that does not decode is reported as ApiProtocolException and the parse error is
        // dropped.
        return@withContext try {
          json.decodeFromString<GenericApiResponse>(responseBody)
        } catch (error: Exception) {
          throw ApiProtocolException()
        }
      }
    }

    // Only read requests are retried across recovery origins.
    if (request.method == "GET") {
      val recoveryOrigins =
        ApiOriginPolicy.recoveryOrigins(
          primaryOrigin = settings.baseUrl,
          lastWorkingOrigin = lastWorkingReadOrigin,
          allowAutomatic = false,
        )
      var lastError: IOException? = null

      // Client order depends on VPN state: when connected, the default-network client is tried
      // first.
      val clients =
        if (VpnStateStore.state == "connected") {
          listOf(fallbackHttpClient, sessionHttpClient)
        } else {
          listOf(sessionHttpClient, fallbackHttpClient)
        }.distinct()

      clients.forEach { selectedClient ->
        val networkClient =
          selectedClient.newBuilder()
            .callTimeout(
              if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L,
              TimeUnit.SECONDS,
            )
            .build()

        // Every origin is tried on one client before moving to the next, so there are up to
        // clients × origins attempts.
        recoveryOrigins.forEach { origin ->
          val selectedOrigin = URI(origin)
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
            // Volatile so a later call on another thread can pass this origin to recoveryOrigins.
            lastWorkingReadOrigin = origin
            return@withContext decoded
          } catch (error: IOException) {
            lastError = error
            Log.w(
              "SatrixApiRecovery",
              "host=${selectedOrigin.host} network=${if (selectedClient == sessionHttpClient) "underlying" else "default"} kind=${error::class.java.simpleName} status=${(error as? ApiHttpException)?.statusCode ?: 0} cause=${error.cause?.javaClass?.simpleName ?: "none"} reason=${networkFailureReason(error)}",
            )
            // HTTP errors reach this catch too. A status that retryReadStatus rejects stops all
            // remaining origins and clients.
            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) {
              throw error
            }
          }
        }
      }

      val bootstrapContext = appContext
      val bootstrapSettings = settings
      if (bootstrapContext != null && token != null) {
        val pathAndQuery = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
        ApiBootstrapClient.read(
          context = bootstrapContext,
          settings = bootstrapSettings,
          pathAndQuery = pathAndQuery,
          accessToken = token,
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
      // If every attempt failed, the last failure is rethrown. If no attempt ran at all,
      // api_unavailable is thrown.
      throw lastError ?: IOException("api_unavailable")
    }

    // When connected, both attempts use the same default-network client.
    val primaryClient =
      if (VpnStateStore.state == "connected") fallbackHttpClient else sessionHttpClient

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

    // Only one retry, and only when shouldRetryWithDefaultNetwork accepts the failure. The same
    // request and body are sent again.
    return@withContext try {
      executeOnce(primaryClient)
    } catch (error: IOException) {
      if (!shouldRetryWithDefaultNetwork(error)) {
        throw error
      }
      executeOnce(fallbackHttpClient)
    }
  }

}
