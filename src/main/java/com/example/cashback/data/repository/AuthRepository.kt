/*
 * Wraps each authentication call to ApiService in a suspend function that runs on Dispatchers.IO
 * and returns a Result instead of throwing. Failures become new Exceptions carrying user-facing
 * messages, except in getCurrentUser, which passes the caught exception through unchanged. Per
 * endpoint, HTTP codes map to fixed texts, IOException becomes a network message and anything else
 * is reported as unknown. For 422 on register and for the reset and OAuth endpoints,
 * parseApiErrorMessage prefers the server's own error text over a fixed fallback.
 */
package com.example.cashback.data.repository

import com.example.cashback.data.remote.ApiService
import com.example.cashback.data.remote.request.LoginRequest
import com.example.cashback.data.remote.request.RegisterRequest
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Builds a readable message from an error body, returning fallback whenever the body is blank, is
 * not a JSON object, lacks a usable "detail", or fails to parse.
 */
fun parseApiErrorMessage(e: HttpException, fallback: String): String {
    // Reading the body can throw, so runCatching turns that into null; a missing or unreadable
    // body yields the status-code message, not fallback. For example, 429 with no body gives
    // "Ошибка сервера: 429".
    val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        ?: return "Ошибка сервера: ${e.code()}"
    if (body.isBlank()) return fallback
    return runCatching {
        // A body that is not a JSON object makes asJsonObject throw, and getOrDefault then returns
        // fallback.
        val json = JsonParser.parseString(body).asJsonObject
        when {
            // String form, e.g. {"detail":"Code expired"}, is shown as "Code expired".
            json.has("detail") && json["detail"].isJsonPrimitive ->
                json["detail"].asString

            // Validation form: a list of objects with "msg" and "loc". An empty list, or a
            // non-object element, which throws inside mapNotNull, ends in fallback.
            json.has("detail") && json["detail"].isJsonArray -> {
                val array = json["detail"].asJsonArray
                if (array.size() > 0) {
                    array.mapNotNull { element ->
                        val item = element.asJsonObject
                        // Items without "msg" are dropped; if every item is dropped, takeIf yields
                        // null and fallback is used.
                        val msg = item["msg"]?.asString ?: return@mapNotNull null
                        // Убираем префикс "Value error, "
                        val clean = msg.removePrefix("Value error, ").trim()
                        // Добавляем имя поля если оно есть
                        val field = item["loc"]?.asJsonArray?.lastOrNull()?.asString
                        // Example: loc ["body","email"] and msg "Value error, bad email" become
                        // "email: bad email"; several items are joined with newlines.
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

/**
 * Репозиторий для аутентификации
 */
class AuthRepository(private val apiService: ApiService) {
    
    /**
     * Авторизация по логину (или телефону) и паролю
     */
    suspend fun login(login: String, password: String): Result<com.example.cashback.data.remote.response.LoginResponse> = withContext(Dispatchers.IO) {
        // Login reads no error body: only 401 and 404 get specific texts, and every other HTTP
        // code gets the generic server message.
        try {
            val response = apiService.login(LoginRequest(login, password))
            Result.success(response)
        } catch (e: HttpException) {
            val errorMessage = when (e.code()) {
                401 -> "Неверный логин/телефон или пароль"
                404 -> "Пользователь не найден"
                else -> "Ошибка сервера: ${e.code()}"
            }
            // The HttpException is not attached as the cause, so callers see only this message.
            Result.failure(Exception(errorMessage))
        } catch (e: java.io.IOException) {
            Result.failure(Exception("Ошибка сети. Проверьте подключение к интернету"))
        } catch (e: Exception) {
            // This catch comes after the HttpException and IOException catches, so it receives
            // only exceptions those two did not match.
            Result.failure(Exception("Неизвестная ошибка: ${e.message}"))
        }
    }
    
    /**
     * Регистрация нового пользователя
     */
    suspend fun register(
        email: String,
        password: String,
        fullName: String
    ): Result<com.example.cashback.data.remote.response.UserResponse> = withContext(Dispatchers.IO) {
        try {
            // The fourth positional argument is the fixed string "Android", so its meaning depends
            // on RegisterRequest's parameter order.
            val request = RegisterRequest(
                email,
                password,
                fullName,
                "Android"
            )
            
            val response = apiService.register(request)
            Result.success(response)
        } catch (e: HttpException) {
            // Any 400 is reported as a duplicate email whatever the body says; only 422 has its
            // body parsed for field-level errors.
            val errorMessage = when (e.code()) {
                400 -> "Пользователь с таким email уже существует"
                401 -> "Неверный логин или пароль"
                422 -> parseApiErrorMessage(e, "Некорректные данные")
                else -> "Ошибка сервера: ${e.code()}"
            }
            Result.failure(Exception(errorMessage))
        } catch (e: java.io.IOException) {
            Result.failure(Exception("Ошибка сети. Проверьте подключение к интернету"))
        } catch (e: Exception) {
            Result.failure(Exception("Неизвестная ошибка: ${e.message}"))
        }
    }
    
    /**
     * Получить информацию о текущем пользователе
     */
    suspend fun getCurrentUser(): Result<com.example.cashback.data.remote.response.UserResponse> = withContext(Dispatchers.IO) {
        // Unlike the other methods, failures keep their original type, so a caller can test for
        // HttpException and inspect its code.
        try {
            val response = apiService.getCurrentUser()
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Обновить токен
     */
    suspend fun refreshToken(refreshToken: String): Result<com.example.cashback.data.remote.response.LoginResponse> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.refreshToken(ApiService.RefreshTokenRequest(refreshToken))
            Result.success(response)
        } catch (e: HttpException) {
            // Only the status code reaches the message; the response body is ignored.
            Result.failure(Exception("Ошибка обновления токена: ${e.code()}"))
        } catch (e: java.io.IOException) {
            Result.failure(Exception("Ошибка сети. Проверьте подключение к интернету"))
        } catch (e: Exception) {
            Result.failure(Exception("Неизвестная ошибка: ${e.message}"))
        }
    }

    /**
     * Загрузить документ с сервера по ключу
     */
    suspend fun getDocument(key: String): Result<ApiService.DocumentResponse> = withContext(Dispatchers.IO) {
        // With no HttpException branch, HTTP errors fall into the generic catch, and the message
        // includes the exception's own text.
        try {
            val response = apiService.getDocument(key)
            Result.success(response)
        } catch (e: java.io.IOException) {
            Result.failure(Exception("Ошибка сети. Проверьте подключение к интернету"))
        } catch (e: Exception) {
            Result.failure(Exception("Не удалось загрузить документ: ${e.message}"))
        }
    }

    /**
     * Запросить сброс пароля
     */
    suspend fun forgotPassword(email: String): Result<ApiService.ForgotPasswordResponse> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.forgotPassword(ApiService.ForgotPasswordRequest(email))
            Result.success(response)
        } catch (e: HttpException) {
            // The fallback is chosen by status code, but a readable detail in the body still wins.
            // For example, 429 with an empty body shows the rate-limit text.
            val fallback = when (e.code()) {
                429 -> "Слишком много запросов. Повторите позже"
                else -> "Ошибка сервера: ${e.code()}"
            }
            Result.failure(Exception(parseApiErrorMessage(e, fallback)))
        } catch (e: java.io.IOException) {
            Result.failure(Exception("Ошибка сети. Проверьте подключение к интернету"))
        } catch (e: Exception) {
            Result.failure(Exception("Неизвестная ошибка: ${e.message}"))
        }
    }

    /**
     * Проверить код восстановления.
     */
    suspend fun verifyResetCode(email: String, code: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The response value is not used; success means only that the call returned without
            // throwing.
            apiService.verifyResetCode(ApiService.VerifyResetCodeRequest(email, code))
            Result.success(Unit)
        } catch (e: HttpException) {
            Result.failure(Exception(parseApiErrorMessage(e, "Неверный код")))
        } catch (e: java.io.IOException) {
            Result.failure(Exception("Ошибка сети. Проверьте подключение к интернету"))
        } catch (e: Exception) {
            Result.failure(Exception("Неизвестная ошибка: ${e.message}"))
        }
    }

    /**
     * Установить новый пароль по коду восстановления + email.
     */
    suspend fun resetPassword(email: String, code: String, newPassword: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            apiService.resetPassword(ApiService.ResetPasswordRequest(email, code, newPassword))
            Result.success(Unit)
        } catch (e: HttpException) {
            Result.failure(Exception(parseApiErrorMessage(e, "Не удалось сохранить пароль")))
        } catch (e: java.io.IOException) {
            Result.failure(Exception("Ошибка сети. Проверьте подключение к интернету"))
        } catch (e: Exception) {
            Result.failure(Exception("Неизвестная ошибка: ${e.message}"))
        }
    }

    /**
     * Same error shape as getDocument: HTTP failures are reported with the exception's message
     * under a settings-specific prefix.
     */
    suspend fun getOAuthConfig(): Result<ApiService.OAuthConfigResponse> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getOAuthConfig()
            Result.success(response)
        } catch (e: java.io.IOException) {
            Result.failure(Exception("Ошибка сети. Проверьте подключение к интернету"))
        } catch (e: Exception) {
            Result.failure(Exception("Не удалось получить настройки входа: ${e.message}"))
        }
    }

    /**
     * Обмен кода авторизации (VK или Yandex ID) на данные входа через сервер.
     */
    suspend fun oauthLogin(
        provider: String,
        code: String,
        redirectUri: String,
        codeVerifier: String? = null,
        deviceId: String? = null
    ): Result<com.example.cashback.data.remote.response.LoginResponse> = withContext(Dispatchers.IO) {
        try {
            // A single request object serves both providers; codeVerifier and deviceId stay null
            // unless the caller passes them.
            val req = ApiService.OAuthLoginRequest(
                code = code,
                redirect_uri = redirectUri,
                code_verifier = codeVerifier,
                device_id = deviceId
            )
            // Any provider other than exactly "vk", including "VK" or an unknown name, is sent to
            // the Yandex endpoint.
            val response = when (provider) {
                "vk" -> apiService.oauthVk(req)
                else -> apiService.oauthYandex(req)
            }
            Result.success(response)
        } catch (e: HttpException) {
            Result.failure(Exception(parseApiErrorMessage(e, "Не удалось войти через соцсеть")))
        } catch (e: java.io.IOException) {
            Result.failure(Exception("Ошибка сети. Проверьте подключение к интернету"))
        } catch (e: Exception) {
            Result.failure(Exception("Неизвестная ошибка: ${e.message}"))
        }
    }
}
