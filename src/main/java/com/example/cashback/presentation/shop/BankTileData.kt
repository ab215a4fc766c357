package com.example.cashback.presentation.shop

/**
 * Private to this file, so only this file can construct it.
 */
private data class BankTileData(val name: String, val isAdd: Boolean)
