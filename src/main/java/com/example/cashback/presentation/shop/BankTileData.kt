/*
 * Holds one bank tile's name and whether it is the add tile.
 */
package com.example.cashback.presentation.shop

internal data class BankTileData(val name: String, val isAdd: Boolean)
