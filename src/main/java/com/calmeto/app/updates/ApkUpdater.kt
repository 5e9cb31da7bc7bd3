/*
 * Downloads an app update APK into the cache and checks it before handing back the file. download
 * validates the release metadata and streams the body into a temporary file under size limits with
 * throttled progress. It then calls verify, which checks length, SHA-256, package name, version
 * code and signer against the installed app. Only after that is the temporary file renamed to a
 * per-version APK. On any failure the temporary file is deleted and the error rethrown; the single
 * client is shared by every call and follows no redirects.
 */
package com.calmeto.app.updates

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import com.calmeto.app.BuildConfig
import com.calmeto.app.data.AppReleaseInfo
import com.calmeto.app.data.FirstPartyDns
import com.calmeto.app.validatedExternalUpdateUrl
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

object ApkUpdater {
    /**
     * 200 MiB, or 209,715,200 bytes; the same cap applies to the declared length, the streamed
     * byte count and the saved file's length in verify.
     */
    private const val maxBytes = 200L * 1024L * 1024L

    private val client = OkHttpClient.Builder()
        .dns(FirstPartyDns(Dns.SYSTEM)).followRedirects(false).followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES).build()

    fun validateRelease(context: Context, release: AppReleaseInfo) {
        // A smallest width of 600 dp or more counts as a tablet, so 720 gives "tablet" and 411
        // gives "phone".
        val tablet = context.resources.configuration.smallestScreenWidthDp >= 600
        validateApkRelease(release, BuildConfig.VERSION_CODE, BuildConfig.RELEASE_CHANNEL, if (tablet) "tablet" else "phone")
    }

    suspend fun download(context: Context, release: AppReleaseInfo, onProgress: (Long, Long?) -> Unit): File = withContext(Dispatchers.IO) {
        validateRelease(context, release)
        val url = validatedExternalUpdateUrl(release.downloadUrl)
        val cache = File(context.cacheDir, "updates")
        // mkdirs returns false when the directory already exists, so isDirectory is needed to
        // accept that case.
        check(cache.mkdirs() || cache.isDirectory)
        val temporary = File(cache, "update.part")
        val target = File(cache, "update-${release.versionCode}.apk")
        val request = client.newCall(Request.Builder().url(url).build())
        val response = try { request.execute() } catch (error: Throwable) {
            temporary.delete(); throw error
        }
        try {
            check(response.code == 200) { "update_http_failed" }
            val body = response.body ?: error("update_empty")
            // An unknown length comes back as -1; takeIf turns it and 0 into null, so only a
            // positive header is checked.
            val declared = body.contentLength().takeIf { it > 0L }
            check(declared == null || declared <= maxBytes) { "update_too_large" }
            release.sizeBytes?.let { check(declared == null || it == declared) { "update_size_mismatch" } }
            // The release's size wins over the header; with no release size and a header of 5,000,
            // expected is 5,000.
            val expected = release.sizeBytes ?: declared
            var read = 0L
            var lastProgress = 0L
            body.byteStream().use { input -> temporary.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                while (true) {
                    // Cancellation stops the loop between reads, and the catch below then deletes
                    // the partial file.
                    coroutineContext.ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    read += count
                    // This check runs before the write, so bytes beyond the limit never reach
                    // disk.
                    check(read <= maxBytes && (expected == null || read <= expected)) { "update_too_large" }
                    output.write(buffer, 0, count)
                    val now = SystemClock.elapsedRealtime()
                    // Progress is reported at most once per 250 ms; the call after the loop always
                    // reports the final total.
                    if (now - lastProgress >= 250L) {
                        onProgress(read, expected)
                        lastProgress = now
                    }
                }
                // Forces the written bytes to storage before the file is hashed and renamed.
                output.fd.sync()
            } }
            // With no expected size any non-empty body passes; otherwise the count must match
            // exactly.
            check(read > 0 && (expected == null || read == expected)) { "update_incomplete" }
            onProgress(read, expected)
            response.close()
            verify(context, temporary, release)
            check(!target.exists() || target.delete()) { "update_replace_failed" }
            check(temporary.renameTo(target)) { "update_save_failed" }
            // Removes other cached APKs, such as older versions. The .part file has a different
            // extension, so the next line deletes it separately.
            cache.listFiles()?.forEach { if (it != target && it.extension == "apk") it.delete() }
            temporary.delete()
            target
        } catch (error: Throwable) {
            response.close(); temporary.delete(); throw error
        }
    }

    fun verify(context: Context, file: File, release: AppReleaseInfo) {
        validateRelease(context, release)
        // verify repeats the metadata checks, so it can also be run on an APK that was saved
        // earlier.
        check(file.length() in 1..maxBytes && (release.sizeBytes == null || file.length() == release.sizeBytes)) { "update_size_mismatch" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(65_536); while (true) {
            val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count)
        } }
        // Hex is lowercase, and the comparison below ignores case, so an uppercase sha256 still
        // matches.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        check(actual.equals(release.sha256, true)) { "update_digest_mismatch" }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        @Suppress("DEPRECATION")
        val archive = context.packageManager.getPackageArchiveInfo(file.path, flags) ?: error("update_apk_invalid")
        check(archive.packageName == context.packageName) { "update_package_mismatch" }
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
        check(code == release.versionCode.toLong()) { "update_version_mismatch" }
        val installed = @Suppress("DEPRECATION") context.packageManager.getPackageInfo(context.packageName, flags)!!
        // The update must share at least one signing certificate with the installed app.
        val allowed = signatures(installed)
        // An installed app with no readable certificates fails here instead of matching nothing
        // silently.
        check(allowed.isNotEmpty() && signatures(archive).any(allowed::contains)) { "update_signer_mismatch" }
    }

    private fun signatures(info: PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo
            if (signing == null) null
            else if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") info.signatures
        }.orEmpty()
        // Each certificate's bytes are hashed to lowercase hex so the two sets compare as plain
        // strings.
        return signers.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) } }.toSet()
    }
}
