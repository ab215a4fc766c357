/*
 * Application subclass that stores itself in a static instance during onCreate and builds its
 * AppContainer lazily on first access.
 */
package com.example.cashback

import android.app.Application
import com.example.cashback.di.AppContainer

class CashbackApplication : Application(){
    val appContainer by lazy { AppContainer(this) }

    companion object {
        lateinit var instance: CashbackApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
