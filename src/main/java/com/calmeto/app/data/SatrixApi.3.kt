package com.calmeto.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SatrixApi(
    private val settings: AppSettings,
    private val appContext: Context?,
    private val json: Json,
    private val client: OkHttpClient,
    private val fallbackClient: OkHttpClient,
) {
    /**
     * Volatile so an origin written from one IO thread is visible to requests on other threads
     * without locking.
     */
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    // Sent without a session token; execute picks the network and retries on the default one.
    suspend fun requestEmailCode(
        email: String,
        login: String,
        password: String,
    ): EmailRequestResponse {
        val body = EmailRequestBody(email = email, login = login, password = password)
        // Body encoding and the blocking OkHttp call both run on the IO dispatcher, so a caller
        // can suspend from the main thread.
        return withContext(Dispatchers.IO) {
            val requestBody = json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE)
            val request = Request.Builder()
                .url(resolveUrl("/api/mobile/auth/email/request"))
                .headersWithAuth(null)
                .post(requestBody)
                .build()
            execute<EmailRequestResponse>(request, client, fallbackClient)
        }
    }
}
