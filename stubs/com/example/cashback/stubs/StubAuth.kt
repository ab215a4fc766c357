/*
 * StubAuth: the accounts part of the stand-in backend (StubServer, for the tests and the start
 * command): register, login, bearer access/refresh tokens, api/auth/me, password reset with a
 * dev_code, documents, and a plain OAuth (Yandex, VK) stand-in whose authorize page redirects
 * straight back to the app with a code it issued. All state is in memory.
 */
package com.example.cashback.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.util.UUID

internal class User(
    val id: Int, val email: String, val fullName: String, var passwordHash: String,
    val device: String?, val createdAt: String, var lastActivity: String?,
)

internal class StubAuth(private val server: StubServer) {
    private class ResetCode(val code: String, val issuedAt: Long)

    private val lock = Any()
    private val random = SecureRandom()
    private val users = mutableListOf<User>()
    private val accessTokens = HashMap<String, Pair<Int, Long>>() // token -> user id, expiry (ms)
    private val refreshTokens = HashMap<String, Int>()
    private val resetCodes = HashMap<String, ResetCode>() // lower-case email -> code
    private val oauthCodes = HashMap<String, Pair<String, String>>() // code -> provider, identity
    private val oauthUsers = HashMap<Pair<String, String>, Int>()

    fun routes(route: (String, String, (Call) -> Any?) -> Unit) {
        route("POST", "api/auth/register", ::registerUser)
        route("POST", "api/auth/login", ::login)
        route("POST", "api/auth/refresh", ::refresh)
        route("GET", "api/auth/me") { c -> val id = userId(c); synchronized(lock) { userJson(users.first { it.id == id }) } }
        route("POST", "api/auth/forgot-password", ::forgotPassword)
        route("POST", "api/auth/verify-reset-code") { c ->
            synchronized(lock) { checkResetCode(c.str("email"), c.str("code")) }
            mapOf("message" to "Код подтверждён")
        }
        route("POST", "api/auth/reset-password", ::resetPassword)
        route("GET", "api/documents") { server.data.documents.map { mapOf("key" to it.key, "title" to it.title) } }
        route("GET", "api/documents/{key}") { c ->
            val doc = server.data.documents.firstOrNull { it.key == c.path["key"] } ?: fail(404, "Документ не найден")
            mapOf("key" to doc.key, "title" to doc.title, "content" to server.data.documentText[doc.key], "updated_at" to doc.updated_at)
        }
        route("GET", "api/auth/oauth/config") {
            fun provider(name: String) = mapOf(
                "enabled" to true, "client_id" to "stub-$name", "authorize_url" to "${server.baseUrl}oauth/authorize/$name",
            )
            mapOf("redirect_uri" to OAUTH_REDIRECT, "yandex" to provider("yandex"), "vk" to provider("vk"))
        }
        route("GET", "oauth/authorize/{provider}", ::authorizePage)
        route("POST", "api/auth/oauth/yandex") { c -> oauthExchange(c, "yandex") }
        route("POST", "api/auth/oauth/vk") { c -> oauthExchange(c, "vk") }
    }

    /** The user of the call's bearer token; 401 when it is missing, unknown or expired. */
    fun userId(c: Call): Int = optUserId(c) ?: fail(401, "Not authenticated")

    /** Like [userId], but null when no Authorization header is sent at all. */
    fun optUserId(c: Call): Int? {
        val header = c.header("Authorization") ?: return null
        // Everything after the first space is taken as the token, whatever scheme word comes
        // before it, and a header with no space is used whole; RFC 6750 sends the token after the
        // scheme name Bearer.
        val token = header.substringAfter(' ', header).trim()
        synchronized(lock) {
            val (id, expiry) = accessTokens[token] ?: fail(401, "Недействительный токен")
            if (System.currentTimeMillis() > expiry) {
                accessTokens.remove(token)
                fail(401, "Срок действия токена истёк")
            }
            return id
        }
    }

    private fun registerUser(c: Call): Any {
        val email = c.str("email").trim()
        val password = c.str("password")
        val fullName = c.str("full_name").trim()
        if (!EMAIL.matches(email)) invalid("email", "Некорректный адрес электронной почты")
        if (fullName.isEmpty()) invalid("full_name", "Логин не может быть пустым")
        if (password.length < 6) invalid("password", "Пароль должен содержать не менее 6 символов")
        synchronized(lock) {
            if (users.any { it.email.equals(email, ignoreCase = true) }) fail(400, "Пользователь с таким email уже существует")
            if (users.any { it.fullName.equals(fullName, ignoreCase = true) }) invalid("full_name", "Этот логин уже занят")
            return userJson(newUser(email, fullName, password, c.optStr("device")))
        }
    }

    private fun login(c: Call): Any {
        val login = c.str("login").trim()
        val password = c.str("password")
        synchronized(lock) {
            val user = users.firstOrNull { it.email.equals(login, ignoreCase = true) || it.fullName.equals(login, ignoreCase = true) }
                ?: fail(404, "Пользователь не найден")
            if (user.passwordHash != hash(password)) fail(401, "Неверный логин или пароль")
            return issueTokens(user.id)
        }
    }

    private fun refresh(c: Call): Any {
        val token = c.optStr("refresh_token") ?: c.query["refresh_token"] ?: invalid("refresh_token", "Обязательное поле")
        synchronized(lock) {
            val id = refreshTokens.remove(token) ?: fail(401, "Недействительный refresh-токен")
            return issueTokens(id)
        }
    }

    private fun forgotPassword(c: Call): Any {
        val email = c.str("email").trim()
        synchronized(lock) {
            users.firstOrNull { it.email.equals(email, ignoreCase = true) } ?: fail(404, "Пользователь с таким email не найден")
            val now = System.currentTimeMillis()
            resetCodes[email.lowercase()]?.let { old ->
                val waitS = server.resetCodeCooldownSeconds - (now - old.issuedAt) / 1000
                if (waitS > 0) fail(429, "Повторно запросить код можно через $waitS с")
            }
            val code = "%04d".format(random.nextInt(10000))
            resetCodes[email.lowercase()] = ResetCode(code, now)
            return mapOf("message" to "Код отправлен на $email", "dev_code" to code)
        }
    }

    /** Must hold [lock]. */
    private fun checkResetCode(email: String, code: String): String {
        val key = email.trim().lowercase()
        val rc = resetCodes[key]
        if (rc == null || rc.code != code.trim()) fail(400, "Неверный код")
        if (System.currentTimeMillis() - rc.issuedAt > RESET_CODE_LIFETIME_MS) fail(400, "Срок действия кода истёк")
        return key
    }

    private fun resetPassword(c: Call): Any {
        val newPassword = c.str("new_password")
        synchronized(lock) {
            val key = checkResetCode(c.str("email"), c.str("code"))
            if (newPassword.length < 6) invalid("new_password", "Пароль должен содержать не менее 6 символов")
            users.first { it.email.lowercase() == key }.passwordHash = hash(newPassword)
            resetCodes.remove(key)
        }
        return mapOf("message" to "Пароль изменён")
    }

    /** The provider's sign-in page, stood in for: redirects at once with a fresh code. */
    private fun authorizePage(c: Call): Any {
        val provider = c.path["provider"]?.takeIf { it == "yandex" || it == "vk" } ?: fail(404, "Неизвестный провайдер")
        val identity = c.query["login_hint"]?.takeIf { it.isNotBlank() } ?: "$provider-user"
        val redirect = c.query["redirect_uri"]?.takeIf { it.isNotBlank() } ?: OAUTH_REDIRECT
        val code = UUID.randomUUID().toString().replace("-", "")
        synchronized(lock) { oauthCodes[code] = provider to identity }
        // Every VK sign-in here gets the same fixed device_id "stub-device", whereas VK ID puts a
        // device_id of its own into the redirect.
        val extra = if (provider == "vk") "&device_id=stub-device" else ""
        // The state sent back is always the provider name, and any state query parameter on the
        // request is ignored; an OAuth 2.0 authorization server returns the client's own state
        // unchanged.
        val location = redirect + (if ('?' in redirect) "&" else "?") + "code=$code&state=$provider$extra"
        return Reply(302, null, "text/plain", mapOf("Location" to location))
    }

    private fun oauthExchange(c: Call, provider: String): Any {
        val code = c.str("code")
        synchronized(lock) {
            val (issuedFor, identity) = oauthCodes[code]?.takeIf { it.first == provider }
                ?: fail(400, "Неизвестный или уже использованный код авторизации")
            oauthCodes.remove(code)
            val id = oauthUsers.getOrPut(issuedFor to identity) {
                newUser("$identity@$provider.oauth", identity, UUID.randomUUID().toString(), c.optStr("device_id")).id
            }
            return issueTokens(id)
        }
    }

    /** Must hold [lock]. */
    private fun newUser(email: String, fullName: String, password: String, device: String?): User =
        User(users.size + 1, email, fullName, hash(password), device ?: "Android", now(), null).also { users += it }

    /** Must hold [lock]. */
    private fun issueTokens(userId: Int): Map<String, String> {
        users.first { it.id == userId }.lastActivity = now()
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = userId to System.currentTimeMillis() + server.accessTokenTtlSeconds * 1000
        refreshTokens[refresh] = userId
        return mapOf("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer")
    }

    private fun userJson(u: User) = mapOf(
        "id" to u.id, "email" to u.email, "full_name" to u.fullName, "device" to u.device,
        "is_active" to true, "created_at" to u.createdAt, "last_activity" to u.lastActivity,
    )

    private fun now() = LocalDateTime.now().withNano(0).toString()

    private fun hash(password: String) =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val OAUTH_REDIRECT = "cashbackplus://oauth"
        const val RESET_CODE_LIFETIME_MS = 10 * 60 * 1000L
        val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
    }
}
