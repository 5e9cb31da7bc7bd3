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
    private val client: OkHttpClient,
    private val fallbackClient: OkHttpClient,
    private val json: Json,
) {
    @Volatile
    private var lastWorkingReadOrigin: String? = null

    // Sends the credentials without a session token; the reply may ask for email verification.
    suspend fun passwordLogin(login: String, password: String): EmailVerifyResponse = withContext(Dispatchers.IO) {
        val body = json.encodeToString(PasswordLoginBody(login, password)).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(resolveUrl("/api/mobile/auth/password"))
            .headersWithAuth(null)
            .post(body)
            .build()
        // Both the primary and the fallback client go to execute, which chooses between them.
        execute<EmailVerifyResponse>(request, client, fallbackClient)
    }
}
