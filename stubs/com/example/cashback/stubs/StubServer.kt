/*
 * StubServer: a stand-in for the app's backend, for the tests and the start command. No real
 * backend can be had here, so this small in-memory server (the JDK's com.sun.net.httpserver plus
 * Gson) serves every call of data/remote/ApiService.kt with the same paths, parameters and JSON
 * field names, on 127.0.0.1 and a free port. Its data (shops, banks catalog, offers, documents)
 * is read from stubs/data/. This file holds the lifecycle, the route table and the HTTP plumbing;
 * StubAuth.kt and StubCashback.kt hold the handlers.
 */
package com.example.cashback.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer {
    /** Lifetime of issued access tokens; a test may set it short to see the refresh path. */
    @Volatile var accessTokenTtlSeconds: Long = 1800
    /** How long forgot-password refuses (429) a new code for the same email. */
    @Volatile var resetCodeCooldownSeconds: Long = 60

    internal val data = StubData.load()
    internal val auth = StubAuth(this)
    internal val cashback = StubCashback(this)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val routes = mutableListOf<Route>()

    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("StubServer is not started")}/"

    fun start(): StubServer {
        routes.clear()
        auth.routes(::route)
        cashback.routes(::route)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 50)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun route(method: String, pattern: String, handler: (Call) -> Any?) {
        routes += Route(method, pattern.split('/'), handler)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val segments = (ex.requestURI.rawPath ?: "/").trim('/').split('/')
                .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
            val matching = routes.mapNotNull { r -> r.match(segments)?.let { r to it } }
            val hit = matching.firstOrNull { it.first.method == ex.requestMethod }
            when {
                hit != null -> {
                    val call = Call(ex, hit.second, parseQuery(ex.requestURI.rawQuery), ex.requestBody.readAllBytes())
                    hit.first.handler(call).let { it as? Reply ?: Reply(200, it) }
                }
                matching.isNotEmpty() -> Reply(405, mapOf("detail" to "Method Not Allowed"))
                else -> Reply(404, mapOf("detail" to "Not Found"))
            }
        } catch (e: ApiError) {
            Reply(e.status, mapOf("detail" to e.detail))
        } catch (e: Exception) {
            Reply(500, mapOf("detail" to "Internal error: ${e.message}"))
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val bytes = when (val b = reply.body) {
            is ByteArray -> b
            null -> ByteArray(0)
            else -> gson.toJson(b).toByteArray(Charsets.UTF_8)
        }
        ex.responseHeaders.add("Content-Type", reply.contentType)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val i = pair.indexOf('=')
            val k = if (i < 0) pair else pair.substring(0, i)
            val v = if (i < 0) "" else pair.substring(i + 1)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }

    private class Route(val method: String, val parts: List<String>, val handler: (Call) -> Any?) {
        fun match(segments: List<String>): Map<String, String>? {
            if (segments.size != parts.size) return null
            val params = HashMap<String, String>()
            for ((p, s) in parts.zip(segments)) {
                if (p.startsWith("{")) params[p.trim('{', '}')] = s else if (p != s) return null
            }
            return params
        }
    }

    internal companion object {
        val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()!!
    }
}

/** An answer with a status other than 200 or a body that is not JSON. */
internal class Reply(
    val status: Int,
    val body: Any?,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
)

/** Thrown by handlers; becomes `{"detail": detail}` with the status. */
internal class ApiError(val status: Int, val detail: Any) : Exception(detail.toString())

internal fun fail(status: Int, detail: String): Nothing = throw ApiError(status, detail)

/** A 422 in the field-list form the app parses: `{"detail":[{"loc":["body",field],"msg":..}]}`. */
internal fun invalid(field: String, msg: String, where: String = "body"): Nothing =
    throw ApiError(422, listOf(mapOf("loc" to listOf(where, field), "msg" to msg, "type" to "value_error")))

/** One request: path parameters, query parameters, body. */
internal class Call(
    val exchange: HttpExchange,
    val path: Map<String, String>,
    val query: Map<String, String>,
    val body: ByteArray,
) {
    private val json: JsonObject? by lazy {
        if (body.isEmpty()) null
        else runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }
            .getOrElse { throw ApiError(422, listOf(mapOf("loc" to listOf("body"), "msg" to "Некорректный JSON"))) }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun bodyElement(name: String): JsonElement? = json?.get(name)?.takeUnless { it.isJsonNull }

    fun str(name: String): String = optStr(name) ?: invalid(name, "Обязательное поле")

    fun optStr(name: String): String? = bodyElement(name)?.let {
        if (it.isJsonPrimitive) it.asString else invalid(name, "Ожидается строка")
    }

    fun bodyInt(name: String): Int = bodyElement(name)?.let {
        runCatching { it.asInt }.getOrElse { invalid(name, "Ожидается целое число") }
    } ?: invalid(name, "Обязательное поле")

    fun optBodyDouble(name: String): Double? = bodyElement(name)?.let {
        runCatching { it.asDouble }.getOrElse { invalid(name, "Ожидается число") }
    }

    fun pathInt(name: String): Int = path[name]?.toIntOrNull() ?: invalid(name, "Ожидается целое число", "path")

    fun queryDouble(name: String): Double? = query[name]?.let { it.toDoubleOrNull() ?: invalid(name, "Ожидается число", "query") }

    fun queryInt(name: String): Int? = query[name]?.let { it.toIntOrNull() ?: invalid(name, "Ожидается целое число", "query") }

    fun requiredQuery(name: String): String = query[name] ?: invalid(name, "Обязательный параметр", "query")
}
