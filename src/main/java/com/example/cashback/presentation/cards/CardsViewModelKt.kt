package com.example.cashback.presentation.cards
