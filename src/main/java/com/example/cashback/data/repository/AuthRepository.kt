package com.example.cashback.data.repository

import com.google.gson.JsonParser
import retrofit2.HttpException

fun parseApiErrorMessage(e: HttpException, fallback: String): String {
    // A missing or unreadable body gives the status-code message; only a blank body gives the
    // fallback.
    val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        ?: return "Ошибка сервера: ${e.code()}"
    if (body.isBlank()) return fallback
    // Any parse failure, such as a non-object body, returns the fallback.
    return runCatching {
        val json = JsonParser.parseString(body).asJsonObject
        when {
            json.has("detail") && json["detail"].isJsonPrimitive ->
                json["detail"].asString

            json.has("detail") && json["detail"].isJsonArray -> {
                val array = json["detail"].asJsonArray
                if (array.size() > 0) {
                    // Items without msg are dropped; if none remain, the fallback is used.
                    array.mapNotNull { element ->
                        val item = element.asJsonObject
                        val msg = item["msg"]?.asString ?: return@mapNotNull null
                        // Убираем префикс "Value error, "
                        val clean = msg.removePrefix("Value error, ").trim()
                        // Добавляем имя поля если оно есть
                        val field = item["loc"]?.asJsonArray?.lastOrNull()?.asString
                        // E.g. loc ["body","email"] with msg "Value error, bad" gives "email:
                        // bad".
                        if (field != null && clean.isNotEmpty()) "$field: $clean" else clean
                    }.takeIf { it.isNotEmpty() }
                        ?.joinToString("\n")
                        ?: fallback
                } else fallback
            }
            else -> fallback
        }
    }.getOrDefault(fallback)
}
