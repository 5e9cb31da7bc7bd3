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

class SatrixApi(settings: AppSettings, appContext: Context? = null) {
  private val client = ApiTlsNative.buildClient(settings, VpnStateStore.config(), followSslRedirects = false)
  /**
   * Retries are off here because the recovery loops choose the next network and origin themselves.
   */
  private val fallbackClient = OkHttpClient.Builder()
    .callTimeout(12, TimeUnit.SECONDS)
    .retryOnConnectionFailure(false)
    .build()
  private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
  private val settings = settings
  private val appContext = appContext
  @Volatile
  private var lastWorkingReadOrigin: String? = null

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
    // Blank operator or device is left out. With both blank, the query holds just deviceInstallId,
    // appVersion and networkKind.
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
      val request = Request.Builder().url(resolveUrl(path)).headersWithAuth(sessionToken).get().build()
      val primaryClient = client
      val direct = fallbackClient
      if (request.method == "GET") {
        // This shadows the parameter with the header value minus its "Bearer " prefix, so
        // bootstrap gets the bare token.
        val sessionToken = request.header("Authorization")?.removePrefix("Bearer ")
        // Bootstrap goes first only off the VPN and when it has a recent route; otherwise reads
        // start on the direct clients below.
        if (
          appContext != null &&
            sessionToken != null &&
            VpnStateStore.state != "connected" &&
            ApiBootstrapClient.recentRouteId(appContext, settings) != null
        ) {
          ApiBootstrapClient.read(appContext, settings, request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""), sessionToken)?.let { response ->
            val status = response.getInt("status")
            val text = response.getString("body").orEmpty()
            // A non-200 bootstrap reply is thrown rather than falling back to the direct origins.
            if (status != 200) throw ApiHttpException(status, text, parseApiMessage(text))
            return@withContext try {
              json.decodeFromString(MobileAdminMessagesResponse.serializer(), text)
            } catch (_: Exception) {
              throw ApiProtocolException()
            }
          }
        }
        var lastTransportError: IOException? = null
        // On the VPN, the default network is tried before the underlying one. distinct() drops the
        // second entry if both clients are the same instance.
        val clientOrder = if (VpnStateStore.state == "connected") {
          listOf(direct, primaryClient)
        } else {
          listOf(primaryClient, direct)
        }.distinct()
        val origins = ApiOriginPolicy.recoveryOrigins(
          settings.baseUrl,
          lastWorkingReadOrigin,
          false,
        )
        for (selectedClient in clientOrder) {
          // Session reads give up after 5 s per attempt, and all other paths after 12 s.
          val timeoutSeconds = if (request.url.encodedPath.endsWith("/auth/session")) 5L else 12L
          val attemptClient = selectedClient.newBuilder()
            .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build()
          // Origins form the inner loop, so every origin is tried on one network before switching
          // to the next.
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
              // The origin is remembered only after a fully decoded success, and recoveryOrigins
              // takes it on the next read.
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
              // HTTP failures land here as IOExceptions. Statuses that retryReadStatus rejects end
              // the whole read at once, and retryable ones move on to the next origin.
              if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
            }
          }
        }
        // This last bootstrap try skips the VPN and recent-route checks and runs whenever a
        // context and token exist.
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
        // This is reached only when every attempt hit a transport error and bootstrap gave
        // nothing.
        throw lastTransportError ?: IOException("api_unavailable")
      }
      val selectedClient = if (VpnStateStore.state == "connected") {
        direct
      } else {
        primaryClient
      }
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
      // The retry always uses the direct client, even when the first attempt already did.
      if (!shouldRetryWithDefaultNetwork(firstFailure)) throw firstFailure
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

}
