/*
 * Holds one immutable snapshot of the offers screen. It keeps the loaded offers and id sets that
 * place each offer under a tab.
 */
package com.example.cashback.presentation.offers

data class OffersUiState(
    val offers: List<BankOffer> = emptyList(),
    val selectedTab: OffersTab = OffersTab.Relevant,
    val viewedIds: Set<Int> = emptySet(),
    val dismissedIds: Set<Int> = emptySet(),
    val orderedIds: Set<Int> = emptySet(),
    val isLoading: Boolean = false,
    val error: String? = null
) {
    fun isViewed(offerId: Int): Boolean = offerId in viewedIds

    fun isDismissed(offerId: Int): Boolean = offerId in dismissedIds

    fun isOrdered(offerId: Int): Boolean = offerId in orderedIds

    /**
     * An offer in both dismissedIds and orderedIds shows under both NotInterested and Ordered.
     * Example: offers 1, 2, 3 with dismissed {2} and ordered {3} gives Relevant [1].
     */
    fun visibleOffers(): List<BankOffer> = when (selectedTab) {
        OffersTab.Relevant -> offers.filter { it.id !in dismissedIds && it.id !in orderedIds }
        OffersTab.NotInterested -> offers.filter { it.id in dismissedIds }
        OffersTab.Ordered -> offers.filter { it.id in orderedIds }
    }

    /**
     * Uses the same predicates as visibleOffers, so a tab's count equals the length of its list
     * only while the two stay in step.
     */
    fun tabCount(tab: OffersTab): Int = when (tab) {
        OffersTab.Relevant -> offers.count { it.id !in dismissedIds && it.id !in orderedIds }
        OffersTab.NotInterested -> offers.count { it.id in dismissedIds }
        OffersTab.Ordered -> offers.count { it.id in orderedIds }
    }
}
