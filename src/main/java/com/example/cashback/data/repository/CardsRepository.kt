/*
 * Wraps the card calls of ApiService in suspend functions that switch to the IO dispatcher and
 * report the outcome as a Result rather than throwing. Each method runs one service call inside
 * try/catch, so any Exception it raises becomes a failure value for the caller to inspect.
 */
package com.example.cashback.data.repository

import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.remote.ApiService
import com.example.cashback.data.remote.response.CashbackSettingResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CardsRepository(private val apiService: ApiService) {

    /**
     * Returns the service's list unchanged; an empty list is still a success.
     */
    suspend fun getUserCards(): Result<List<CashbackSettingResponse>> = withContext(Dispatchers.IO) {
        try {
            val cards = apiService.getUserCards()
            Result.success(cards)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun addCard(
        bank: String,
        cardName: String,
        categories: List<CategoryPercentItem>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The cardName argument fills the request's card field.
            val request = ApiService.AddUserCardRequest(
                bank = bank,
                card = cardName,
                categories = categories
            )
            // The call's return value is ignored, so success only means it returned without
            // throwing.
            apiService.addUserCard(request)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updateCard(
        cardId: Int,
        bank: String,
        cardName: String,
        categories: List<CategoryPercentItem>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val request = ApiService.UpdateUserCardRequest(
                bank = bank,
                card = cardName,
                categories = categories
            )
            // The id travels as a separate argument, not inside the request body.
            apiService.updateUserCard(cardId, request)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deleteCard(cardId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // A failure here leaves the caller unable to tell which step went wrong, only the
            // exception raised.
            apiService.deleteUserCard(cardId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
