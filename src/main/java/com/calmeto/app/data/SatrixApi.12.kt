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
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SatrixApi(
  private val settings: AppSettings,
  cache: Cache,
  private val appContext: Context? = null
) {
  /**
   * Extra fields in server replies are ignored, so new response keys do not break decoding.
   */
  private val json = Json { ignoreUnknownKeys = true }
  /**
   * Both clients share the one HTTP cache passed in.
   */
  private val fallbackClient = OkHttpClient.Builder()
    .cache(cache)
    .build()
  private val client = OkHttpClient.Builder()
    .cache(cache)
    .build()
  /**
   * Volatile so that a value written on one IO thread is seen by later calls running on other
   * threads.
   */
  @Volatile
  private var lastWorkingReadOrigin: String? = null

  // Sends a support request. Reads fall back across recovery origins, both networks and the bootstrap route.
  suspend fun support(name: String, email: String, message: String): GenericApiResponse = withContext(Dispatchers.IO) {
    val body = json.encodeToString(SupportRequestBody.serializer(), SupportRequestBody(name, email, message))
      .toRequestBody(JSON_MEDIA_TYPE)
    val request = headersWithAuth(Request.Builder().url(resolveUrl("/api/support")))
      .post(body)
      .build()

    if (request.method == "GET") {
      val authToken = request.header("Authorization")?.removePrefix("Bearer ")
      val path = request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()
      if (appContext != null && authToken != null &&
        VpnStateStore.state != "connected" &&
        ApiBootstrapClient.recentRouteId(appContext, settings) != null
      ) {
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
      var lastNetworkError: IOException? = null
      val origins = ApiOriginPolicy.recoveryOrigins(settings.baseUrl, lastWorkingReadOrigin, false)
      val orderedClients = if (VpnStateStore.state == "connected") listOf(fallbackClient, client) else listOf(client, fallbackClient)
      for (candidateClient in orderedClients.distinct()) {
        val probeClient = candidateClient.newBuilder()
          .callTimeout(if (request.url.encodedPath.endsWith("/auth/session")) 5 else 12, TimeUnit.SECONDS)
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
            if (error is ApiHttpException && !ApiOriginPolicy.retryReadStatus(error.statusCode)) throw error
          }
        }
      }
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
      throw lastNetworkError ?: IOException("api_unavailable")
    }

    // The client is chosen by the current VPN state. When the state is "connected", the first
    // attempt goes through fallbackClient.
    val selectedClient = if (VpnStateStore.state == "connected") fallbackClient else client
    // An IOException from the first call is kept as a value instead of thrown, so
    // shouldRetryWithDefaultNetwork can decide whether a second attempt is worth making.
    val firstAttempt = try {
      selectedClient.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
          throw ApiHttpException(response.code, text, parseApiMessage(text))
        }
        // return@withContext leaves the whole function from inside use, so the response is closed
        // before the result is returned. Any decode failure is reported as ApiProtocolException.
        return@withContext try {
          json.decodeFromString(GenericApiResponse.serializer(), text)
        } catch (e: Exception) {
          throw ApiProtocolException()
        }
      }
    } catch (error: IOException) {
      error
    }
    if (shouldRetryWithDefaultNetwork(firstAttempt)) {
      // Only one retry is made. If it fails, its own exception reaches the caller, not
      // firstAttempt.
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
    // Reached only when no retry was made. The first call's error is rethrown unchanged.
    throw firstAttempt
  }

  private companion object
}
