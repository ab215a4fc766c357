/*
 * Wraps the purchase history reply: the purchase list, spent and cashback totals, and lists of
 * bank and category names, all mapped by SerializedName.
 */
package com.example.cashback.data.remote.response

import com.google.gson.annotations.SerializedName

data class PurchaseHistoryResponse(
    @SerializedName("purchases") val purchases: List<PurchaseHistoryItem>,
    @SerializedName("total_spent") val totalSpent: Double,
    @SerializedName("total_cashback") val totalCashback: Double,
    @SerializedName("available_banks") val availableBanks: List<String>,
    @SerializedName("available_categories") val availableCategories: List<String>
)
