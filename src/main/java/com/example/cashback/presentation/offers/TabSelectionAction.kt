/*
 * Passes each tab chosen by the user to the view model's selectTab.
 */
package com.example.cashback.presentation.offers

internal class TabSelectionAction(
    private val viewModel: OffersViewModel
) : (OffersTab) -> Unit {
    override fun invoke(tab: OffersTab) {
        viewModel.selectTab(tab)
    }
}
