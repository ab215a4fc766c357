/*
 * Holds the debit card type label as a file-private constant.
 */
package com.example.cashback.presentation.cards

private const val DEFAULT_CARD_TYPE = "Дебетовая"
