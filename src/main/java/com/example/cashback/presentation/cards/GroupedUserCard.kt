/*
 * Holds one card's id, bank and card name together with the cashback settings listed under it.
 */
package com.example.cashback.presentation.cards

import com.example.cashback.data.remote.response.CashbackSettingResponse

data class GroupedUserCard(
    val cardId: Int,
    val bankName: String,
    val cardName: String,
    val categories: List<CashbackSettingResponse>
)
