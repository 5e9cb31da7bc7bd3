// Stand-in for the app's servers, which cannot be had here: one HTTPS server on 127.0.0.1:443 that
// answers by host name. The API host(s) keep users, email codes, sessions, devices, routes,
// support chats, admin messages, releases, QR challenges and what the app reports in memory; the
// probe hosts answer as those sites do; the update host serves the release's APK. The JVM hosts
// file (-Djdk.net.hosts.file) maps the app's fixed names here; its certificate is trusted through
// -Djavax.net.ssl.trustStore (src/build/standin-tls.sh).
package com.calmeto.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object StandInServer {
    const val PASSWORD_LOGIN = "tester"
    const val PASSWORD = "stand-in-password"
    private const val API_HOSTS = "app.vendor.example api.vendor.example edge.vendor.example vendor.example"
    /** The stand-in's reality key: 32 bytes, base64url as the profile links carry it. */
    private val REALITY_PUBLIC_KEY = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { it.toByte() })
    private const val UPDATE_HOSTS = "app.updates-host.example updates-host.example"
    private const val PROBE_HOSTS = "www.gstatic.com ya.ru vk.com speed.cloudflare.com"

    class User(val id: Long, var displayName: String, val email: String?, val login: String?, val password: String?) {
        val account = Account()
    }
    /** What GET /api/mobile/account serves a user; a run or a test changes it (rentLocation, queueLocation). */
    class Account(
        @Volatile var balanceKopecks: Long = 50_000,
        @Volatile var heldKopecks: Long = 0,
        @Volatile var subscriptionState: String = "active",
        @Volatile var subscriptionExpiresAt: Instant? = Instant.now().plusSeconds(30L * 86400),
        val locations: MutableList<JsonObject> = CopyOnWriteArrayList(),
        val waitlist: MutableList<JsonObject> = CopyOnWriteArrayList(),
    )
    class Session(val user: User, val deviceKey: String, var revoked: Boolean = false)
    class Device(val key: String, var name: String?, val createdAt: String = Instant.now().toString())
    class Message(val id: Long, val senderKind: String, val senderName: String?, val body: String, val createdAt: String)
    class Ticket(val id: Long, val messages: MutableList<Message> = mutableListOf(), val createdAt: String = Instant.now().toString())
    class AdminMessage(val id: Long, val kind: String, val title: String, val body: String)
    class Release(val id: Long, val versionName: String, val versionCode: Int, val channel: String, val apk: ByteArray, val mandatory: Boolean = false)
    class QrChallenge(val id: String, val approvalToken: String, val deviceLabel: String, val code: String, var status: String = "pending")

    private val random = SecureRandom()
    private val ids = AtomicLong(1)
    val log = CopyOnWriteArrayList<String>()
    /** "host METHOD /path?query" of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()
    val users = CopyOnWriteArrayList<User>()
    val emailCodes = java.util.concurrent.ConcurrentHashMap<String, String>()
    val telegramTokens = java.util.concurrent.ConcurrentHashMap<String, User>()
    val sessions = java.util.concurrent.ConcurrentHashMap<String, Session>()
    val devices = java.util.concurrent.ConcurrentHashMap<Long, MutableList<Device>>()
    val tickets = java.util.concurrent.ConcurrentHashMap<Long, Ticket>()
    val adminMessages = CopyOnWriteArrayList<AdminMessage>()
    val releases = CopyOnWriteArrayList<Release>()
    val qrChallenges = java.util.concurrent.ConcurrentHashMap<String, QrChallenge>()
    val sharedQrApprovals = CopyOnWriteArrayList<String>()
    val telemetry = CopyOnWriteArrayList<JsonObject>()
    val connectionSessions = CopyOnWriteArrayList<JsonObject>()
    val updateEvents = CopyOnWriteArrayList<JsonObject>()
    val research = CopyOnWriteArrayList<JsonObject>()
    val awgLeases = CopyOnWriteArrayList<Long>()
    /** Status the API answers every request with, while set (e.g. 503 to make the app recover). */
    @Volatile var outageStatus: Int? = null
    @Volatile var qrApprovalEnabled = true
    /** While set, the API answers with a body that is not JSON. */
    @Volatile var malformedBodies = false
    /** While set, the probe sites do not answer (the internet behind a route has gone). */
    @Volatile var probeSitesDown = false
    private var server: HttpsServer? = null
    val running: Boolean get() = server != null

    @Synchronized
    fun start() {
        check(server == null) { "already started" }
        reset()
        val pass = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("standin.keyStore")).inputStream().use { load(it, pass) }
        }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, pass) }
        // Conscrypt, which Robolectric installs first, serves TLS; the JDK's own server breaks then.
        val tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider()).apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-https").apply { isDaemon = true } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    fun reset() {
        listOf(log, requests, users, adminMessages, releases, sharedQrApprovals, telemetry, connectionSessions, updateEvents, research, awgLeases)
            .forEach { it.clear() }
        listOf(emailCodes, telegramTokens, sessions, devices, tickets, qrChallenges).forEach { it.clear() }
        outageStatus = null
        qrApprovalEnabled = true
        malformedBodies = false
        probeSitesDown = false
        users += User(ids.getAndIncrement(), "Tester", "tester@example.org", PASSWORD_LOGIN, PASSWORD)
    }

    private fun say(line: String) {
        log += line
        println("stand-in: $line")
    }

    private fun token(bytes: Int): String =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    /** The Telegram bot's part: a one-time login token for [displayName], sent as the app link. */
    fun issueTelegramLogin(displayName: String): String {
        val user = User(ids.getAndIncrement(), displayName, null, null, null).also { users += it }
        val value = token(24)
        telegramTokens[value] = user
        say("telegram bot: https://app.example/app/auth/telegram#token=$value")
        return value
    }

    /** A desktop sign-in asking to be approved: its QR payload and shared link are logged. */
    fun issueQrChallenge(deviceLabel: String): QrChallenge {
        val challenge = QrChallenge(token(18), token(32), deviceLabel, (100000 + random.nextInt(900000)).toString())
        qrChallenges[challenge.id] = challenge
        say("qr: calmeto://auth/qr-login?v=1&challenge=${challenge.id}&token=${challenge.approvalToken}")
        say("qr shared link: https://qr-host.example/connect/windows/${challenge.approvalToken}")
        return challenge
    }

    fun publishAdminMessage(kind: String, title: String, body: String): AdminMessage =
        AdminMessage(ids.getAndIncrement(), kind, title, body).also { adminMessages += it }

    fun publishRelease(versionName: String, versionCode: Int, apk: ByteArray, channel: String = "stable"): Release =
        Release(ids.getAndIncrement(), versionName, versionCode, channel, apk).also { releases += it }

    /** The user with [email], made as a first sign-in by code makes them. */
    fun user(email: String): User = synchronized(users) {
        users.firstOrNull { it.email == email } ?: User(ids.getAndIncrement(), email.substringBefore('@'), email, null, null).also { users += it }
    }

    /** A location rented for [user], shown by the Servers panel. */
    fun rentLocation(user: User, region: String, productName: String, hours: Int, status: String, amountRub: Int) =
        buildJsonObject {
            put("id", ids.getAndIncrement()); put("region", region); put("productName", productName); put("hours", hours)
            put("status", status); put("amountRub", amountRub)
            if (status == "active") put("activatedAt", Instant.now().toString())
        }.also { user.account.locations += it }

    /** A wait for a location that has no capacity yet. */
    fun queueLocation(user: User, region: String, regionLabel: String, hours: Int) = buildJsonObject {
        put("id", ids.getAndIncrement()); put("region", region); put("regionLabel", regionLabel); put("hours", hours)
        put("status", "waiting"); put("reason", "no_capacity"); put("createdAt", Instant.now().toString())
    }.also { user.account.waitlist += it }

    fun apkUrl(release: Release) = "https://app.updates-host.example/downloads/app-releases/android/calmeto-${release.versionCode}.apk"

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    private fun json(status: Int = 200, build: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        Reply(status, "application/json", buildJsonObject(build).toString().toByteArray())

    /** A refusal: its code, and the text a person reads where one is given. */
    private fun error(status: Int, code: String, message: String? = null) =
        json(status) { put("ok", false); put("error", code); message?.let { put("message", it) } }

    private fun handle(exchange: HttpExchange) {
        try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val uri = exchange.requestURI
            requests += "$host ${exchange.requestMethod} $uri"
            val body = exchange.requestBody.readBytes().decodeToString()
            val reply = when {
                host in API_HOSTS.split(' ') -> outageStatus?.let { error(it, "unavailable") }
                    ?: Reply(200, "application/json", "{not json".toByteArray()).takeIf { malformedBodies }
                    ?: api(exchange, uri.path, query(uri.rawQuery), body)
                host in UPDATE_HOSTS.split(' ') -> releases.firstOrNull { apkUrl(it).endsWith(uri.path) }
                    ?.let { Reply(200, "application/vnd.android.package-archive", it.apk) }
                    ?: Reply(404, "text/plain", "no such release".toByteArray())
                host in PROBE_HOSTS.split(' ') && probeSitesDown -> Reply(503, "text/plain", ByteArray(0))
                host == "www.gstatic.com" && uri.path == "/generate_204" -> Reply(204, "text/plain", ByteArray(0))
                (host == "ya.ru" || host == "vk.com") && uri.path == "/" ->
                    Reply(200, "text/html", "<html><body>$host</body></html>".toByteArray())
                host == "speed.cloudflare.com" && uri.path == "/__down" ->
                    Reply(200, "application/octet-stream", ByteArray(query(uri.rawQuery)["bytes"]?.toIntOrNull()?.coerceIn(0, 1 shl 24) ?: 0))
                else -> Reply(404, "text/plain", "unknown host $host".toByteArray())
            }
            exchange.responseHeaders.add("Content-Type", reply.type)
            val empty = reply.status == 204 || reply.body.isEmpty()
            exchange.sendResponseHeaders(reply.status, if (empty) -1 else reply.body.size.toLong())
            if (!empty) exchange.responseBody.write(reply.body)
        } catch (error: Exception) {
            say("error: $error")
            runCatching { exchange.sendResponseHeaders(500, -1) }
        } finally {
            exchange.close()
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun api(exchange: HttpExchange, path: String, query: Map<String, String>, raw: String): Reply {
        val method = exchange.requestMethod
        val body = if (method == "POST") runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull()
            ?: return error(400, "bad_json") else JsonObject(emptyMap())
        val deviceKey = exchange.requestHeaders.getFirst("x-satrix-device-install-id").orEmpty()
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = bearer?.let { sessions[it] }?.takeUnless { it.revoked }
        when ("$method $path") {
            "POST /api/mobile/auth/email/request" -> {
                val email = body.string("email")?.trim()?.lowercase()
                if (email.isNullOrBlank() || '@' !in email) return error(422, "invalid_email", "Проверьте адрес почты.")
                val code = (100000 + random.nextInt(900000)).toString()
                emailCodes[email] = code
                say("mail to $email: code $code")
                return json { put("ok", true) }
            }
            "POST /api/mobile/auth/email/verify" -> {
                val email = body.string("email")?.trim()?.lowercase().orEmpty()
                if (emailCodes[email] == null || emailCodes[email] != body.string("code")) return error(401, "invalid_code", "Неверный или устаревший код.")
                emailCodes.remove(email)
                return signIn(user(email), deviceKey)
            }
            "POST /api/mobile/auth/password" -> {
                val user = users.firstOrNull { it.login == body.string("login") && it.password != null && it.password == body.string("password") }
                    ?: return error(401, "invalid_credentials", "Неверный логин или пароль.")
                return signIn(user, deviceKey)
            }
            "POST /api/mobile/auth/telegram" -> {
                val user = body.string("token")?.let { telegramTokens.remove(it) } ?: return error(401, "invalid_telegram_token", "Ссылка входа через Telegram недействительна.")
                return signIn(user, deviceKey)
            }
            // A bearer that is unknown or revoked is refused; without one the answer is "signed out".
            "GET /api/mobile/auth/session" -> return if (bearer != null && session == null) error(401, "unauthorized") else json {
                put("authenticated", session != null)
                session?.let { put("user", user(it.user)) }
                put("auth", buildJsonObject {
                    put("telegramUrl", "https://app.vendor.example/auth/telegram/start")
                    put("emailEnabled", true)
                    put("passwordEnabled", true)
                    put("qrApprovalEnabled", qrApprovalEnabled)
                })
            }
        }
        if (session == null) return error(401, "unauthorized")
        val user = session.user
        return when ("$method $path") {
            "POST /api/mobile/auth/logout" -> {
                session.revoked = true
                json { put("ok", true) }
            }
            "GET /api/mobile/account" -> json {
                put("ok", true)
                val account = user.account
                put("wallet", buildJsonObject {
                    put("balanceKopecks", account.balanceKopecks); put("heldKopecks", account.heldKopecks)
                    put("availableKopecks", account.balanceKopecks - account.heldKopecks); put("currency", "RUB")
                })
                put("subscription", buildJsonObject { put("state", account.subscriptionState); put("expiresAt", account.subscriptionExpiresAt?.toString()) })
                put("locations", JsonArray(account.locations.toList()))
                put("waitlist", JsonArray(account.waitlist.toList()))
                put("devices", buildJsonArray {
                    devicesOf(user).forEach { device ->
                        val active = sessions.values.count { it.user == user && it.deviceKey == device.key && !it.revoked }
                        add(buildJsonObject {
                            put("key", device.key)
                            put("name", device.name)
                            put("platform", "android")
                            put("createdAt", device.createdAt)
                            put("isCurrent", device.key == deviceKey)
                            put("activeSessionCount", active)
                            put("canRevoke", active > 0)
                        })
                    }
                })
            }
            "POST /api/client/devices" -> {
                val device = devicesOf(user).firstOrNull { it.key == body.string("key") } ?: return error(404, "device_not_found")
                if (body.string("action") == "revoke") {
                    val revoked = sessions.values.filter { it.user == user && it.deviceKey == device.key && !it.revoked }
                    revoked.forEach { it.revoked = true }
                    json { put("ok", true); put("revokedCount", revoked.size); put("currentDeviceRevoked", device.key == deviceKey) }
                } else {
                    // A blank name restores the device's default name.
                    device.name = body.string("name")?.trim()?.takeIf { it.isNotEmpty() }
                    json { put("ok", true) }
                }
            }
            "GET /api/mobile/vpn/routes" -> json {
                put("ok", true)
                put("generatedAt", Instant.now().toString())
                put("user", user(user))
                // Routes over TLS to the stand-in differ only by their name.
                fun tls(id: String) = "vless://${uuid(user)}@127.0.0.1:443?security=tls&sni=app.vendor.example&type=tcp#$id"
                put("routes", buildJsonArray {
                    add(route("standin-finland", "Финляндия", "fi", "direct", 10, "vless://${uuid(user)}@127.0.0.1:443?security=reality&sni=www.gstatic.com&pbk=${REALITY_PUBLIC_KEY}&sid=01&type=tcp#standin-finland"))
                    add(route("standin-germany", "Германия", "de", "direct", 20, tls("standin-germany")))
                    add(route("standin-awg", "Нидерланды · AWG", "nl", "direct", 30, AWG_PROFILE))
                    add(route("standin-mobile", "Финляндия · мобильная сеть", "fi", "mobile_fallback", 40, tls("standin-mobile")))
                })
            }
            "POST /api/mobile/vpn/awg-lease" -> {
                awgLeases += user.id
                json { put("ok", true) }
            }
            "GET /api/mobile/support/chat" -> chat(tickets[user.id])
            "POST /api/mobile/support/chat" -> {
                val text = body.string("body")?.trim()?.takeIf { it.isNotEmpty() } ?: return error(422, "empty_message")
                val ticket = tickets.getOrPut(user.id) { Ticket(ids.getAndIncrement()) }
                ticket.messages += Message(ids.getAndIncrement(), "user", user.displayName, text, Instant.now().toString())
                chat(ticket)
            }
            "POST /api/mobile/telemetry/events" -> received(telemetry, body)
            "POST /api/client/vpn/sessions" -> received(connectionSessions, body)
            "GET /api/mobile/admin/messages" -> json {
                put("ok", true)
                put("messages", buildJsonArray {
                    adminMessages.forEach { message ->
                        add(buildJsonObject {
                            put("id", message.id); put("kind", message.kind); put("title", message.title); put("body", message.body)
                            put("createdAt", Instant.now().toString())
                        })
                    }
                })
            }
            "POST /api/client/app/update-check" -> {
                val current = body["versionCode"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: return error(422, "invalid_version")
                val channel = body.string("channel") ?: "stable"
                val release = releases.filter { it.channel == channel && it.versionCode > current }.maxByOrNull { it.versionCode }
                json {
                    put("ok", true)
                    put("platform", "android")
                    put("channel", channel)
                    put("currentVersionCode", current)
                    put("update", buildJsonObject {
                        put("state", if (release == null) "up_to_date" else "update_available")
                        put("updateAvailable", release != null)
                        put("mandatory", release?.mandatory ?: false)
                        release?.let { put("release", release(it)) }
                    })
                }
            }
            "POST /api/client/app/update-events" -> received(updateEvents, body)
            "POST /api/mobile/auth/qr/inspect" -> {
                val challenge = qrChallenge(body) ?: return error(404, "challenge_not_found")
                json {
                    put("ok", true)
                    put("challenge", buildJsonObject {
                        put("challengeId", challenge.id)
                        put("deviceLabel", challenge.deviceLabel)
                        put("verificationCode", challenge.code)
                        put("expiresAt", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            .withZone(java.time.ZoneOffset.UTC).format(Instant.now().plusSeconds(300)))
                        put("status", challenge.status)
                    })
                }
            }
            "POST /api/mobile/auth/qr/approve" -> {
                val challenge = qrChallenge(body) ?: return error(404, "challenge_not_found")
                if (challenge.status != "pending") return error(409, "challenge_${challenge.status}")
                challenge.status = if (body["approved"]?.jsonPrimitive?.booleanOrNull == true) "approved" else "denied"
                say("qr ${challenge.id}: ${challenge.status}")
                json { put("ok", true); put("status", challenge.status); put("outcome", challenge.status) }
            }
            "POST /api/v1/device-auth/mobile-approve" -> {
                val publicToken = body.string("public_token") ?: return error(422, "invalid_token")
                sharedQrApprovals += publicToken
                json { put("status", "APPROVED") }
            }
            "POST /api/mobile/research" -> {
                research += body
                // A registration gets a task only from a device whose isolated probe is ready.
                val ready = (body["device"] as? JsonObject)?.get("isolatedProbeReady")?.jsonPrimitive?.booleanOrNull == true
                json {
                    put("ok", true); put("accepted", true)
                    if (body.string("action") == "register" && ready) put("task", buildJsonObject { put("id", token(12)) })
                }
            }
            else -> error(404, "not_found")
        }
    }

    private fun signIn(user: User, deviceKey: String): Reply {
        val value = token(32)
        sessions[value] = Session(user, deviceKey)
        if (devicesOf(user).none { it.key == deviceKey }) devicesOf(user) += Device(deviceKey, null)
        return json { put("ok", true); put("sessionToken", value); put("user", user(user)) }
    }

    private fun devicesOf(user: User) = devices.getOrPut(user.id) { CopyOnWriteArrayList() }

    private fun user(user: User) = buildJsonObject {
        put("id", user.id)
        put("displayName", user.displayName)
        put("login", user.login)
        put("email", user.email)
    }

    /**
     * The AWG 3.1 route's profile (awg31:// and base64url JSON, as vpn/awg/Awg31Profile reads it),
     * with keys made once per run. Its endpoint, in a documentation range, is never contacted: the
     * engine's stand-in carries no packets and route probes skip AWG routes.
     */
    private val AWG_PROFILE: String by lazy {
        fun key() = java.util.Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it); it[0] = 1 })
        val profile = buildJsonObject {
            put("version", "3.1"); put("address", "10.8.0.2/32"); put("endpointIp", "192.0.2.10"); put("endpointPort", 51820)
            put("privateKey", key()); put("serverPublicKey", key()); put("headerProtectionKey", key()); put("mtu", 1380)
            put("headerSizes", buildJsonArray { listOf(16, 24, 32, 40).forEach { add(JsonPrimitive(it)) } })
            put("headerRanges", buildJsonArray { listOf("100-199", "200-299", "300-399", "400-499").forEach { add(JsonPrimitive(it)) } })
            put("jmin", 40); put("jmax", 70); put("junkCount", 4); put("contentPaddingAddition", 16); put("randomTrailers", true)
            put("dns", buildJsonArray { add(JsonPrimitive("10.8.0.1")) })
        }
        "awg31://" + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(profile.toString().toByteArray())
    }

    private fun uuid(user: User): String = java.util.UUID.nameUUIDFromBytes("user-${user.id}".toByteArray()).toString()

    private fun route(id: String, title: String, region: String, kind: String, priority: Int, link: String) = buildJsonObject {
        put("id", id); put("title", title); put("region", region); put("kind", kind); put("priority", priority)
        put("source", "stand-in"); put("profileLink", link)
    }

    private fun chat(ticket: Ticket?) = json {
        put("ok", true)
        ticket?.let {
            put("ticket", buildJsonObject {
                put("id", it.id); put("category", "vpn_question"); put("categoryLabel", "VPN"); put("status", "open")
                put("createdAt", it.createdAt); put("updatedAt", it.messages.lastOrNull()?.createdAt ?: it.createdAt)
                put("lastMessageAt", it.messages.lastOrNull()?.createdAt ?: it.createdAt)
            })
            put("messages", buildJsonArray {
                it.messages.forEach { message ->
                    add(buildJsonObject {
                        put("id", message.id); put("ticketId", it.id); put("senderKind", message.senderKind)
                        put("senderName", message.senderName); put("body", message.body); put("createdAt", message.createdAt)
                    })
                }
            })
        }
    }

    private fun received(into: MutableList<JsonObject>, body: JsonObject): Reply {
        val events = (body["events"] as? JsonArray)?.map { it.jsonObject } ?: listOf(body)
        into += events
        return json { put("ok", true); put("accepted", events.size); put("rejected", 0) }
    }

    private fun qrChallenge(body: JsonObject): QrChallenge? =
        qrChallenges[body.string("challengeId")]?.takeIf { it.approvalToken == body.string("approvalToken") }

    fun release(release: Release): JsonElement = buildJsonObject {
        put("id", release.id)
        put("platform", "android")
        put("channel", release.channel)
        put("versionName", release.versionName)
        put("versionCode", release.versionCode)
        put("status", "published")
        put("downloadUrl", apkUrl(release))
        put("sha256", MessageDigest.getInstance("SHA-256").digest(release.apk).joinToString("") { "%02x".format(it) })
        put("sizeBytes", release.apk.size)
        put("isMandatory", release.mandatory)
        put("publishedAt", Instant.now().toString())
    }
}
