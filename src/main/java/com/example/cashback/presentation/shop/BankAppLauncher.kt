/*
 * Turns a free-text bank name into an Android package and opens it, falling back step by step. The
 * order is the installed app, then the Play Store details page for that package, then a Play Store
 * search. Name lookup trims and lowercases, then tries an exact key before the first key contained
 * in the name. Each step returns true only when startActivity did not throw, so false tells the
 * caller nothing was opened. FLAG_ACTIVITY_NEW_TASK is added to every intent so the given context
 * need not be an Activity.
 */
package com.example.cashback.presentation.shop

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Открытие приложения банка по названию или Mir Pay (ru.nspk.mirpay).
 * Если приложение не установлено — открыть Play Маркет с детальной страницей.
 */
object BankAppLauncher {

    /**
     * Public so callers can refer to it; openMirPay uses it for both launch and the store page.
     */
    const val MIR_PAY_PACKAGE = "ru.nspk.mirpay"

    /** Название (lowercase) -> package name. Ключи — фрагменты названий банков для сопоставления. */
    private val bankPackages = mapOf(
        "т банк" to "com.idamob.tinkoff.android",
        "тинькофф" to "com.idamob.tinkoff.android",
        "t-bank" to "com.idamob.tinkoff.android",
        "т-банк" to "com.idamob.tinkoff.android",
        "альфа" to "ru.alfabank.mobile.android",
        "сбер" to "ru.sberbankmobile",
        "втб" to "ru.vtb24.mobilebanking.android",
        "озон" to "ru.ozon.fintech.finance",
        "совком" to "ru.sovcomcard.halva.v1",
        "халва" to "ru.sovcomcard.halva.v1",
        "газпром" to "ru.gazprombank.android.mobilebank.app",
        "гпб" to "ru.gazprombank.android.mobilebank.app",
        "мтс банк" to "ru.mcb.mtsbank",
        "райффайзен" to "ru.raiffeisen.mobile",
        "точка" to "ru.tochka.mobile"
    )

    /**
     * Substring matching follows mapOf insertion order. Example: "АО Альфа-Банк" becomes "ао
     * альфа-банк", which contains "альфа", giving ru.alfabank.mobile.android; a name matching no
     * key returns null.
     */
    private fun findPackage(bankName: String?): String? {
        if (bankName.isNullOrBlank()) return null
        val normalized = bankName.trim().lowercase()
        return bankPackages[normalized] ?: bankPackages.entries
            .firstOrNull { normalized.contains(it.key) }?.value
    }

    /**
     * Пытается запустить приложение по [bankName]. Если не установлено — открывает Play Маркет (detail или search).
     */
    fun openBankApp(context: Context, bankName: String?): Boolean {
        val packageName = findPackage(bankName)
        // With no known package, both package steps are skipped and control goes straight to a
        // store search by the raw name.
        if (packageName != null && launchByPackage(context, packageName)) {
            return true
        }
        // Reached when the app is not installed, or its launch threw.
        if (packageName != null && openPlayMarketByPackage(context, packageName)) {
            return true
        }
        // Searches the store by the bank name itself; a null or blank name returns false here.
        return openPlayMarketByQuery(context, bankName)
    }

    /**
     * Открывает приложение Mir Pay (ru.nspk.mirpay). Если не установлено — Play Маркет.
     */
    fun openMirPay(context: Context): Boolean {
        if (launchByPackage(context, MIR_PAY_PACKAGE)) return true
        return openPlayMarketByPackage(context, MIR_PAY_PACKAGE)
    }

    private fun launchByPackage(context: Context, packageName: String): Boolean {
        // getLaunchIntentForPackage returns null when the package has no launchable activity for
        // this app, for example when it is not installed.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent == null) return false
        return try {
            context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    private fun openPlayMarketByPackage(context: Context, packageName: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            openPlayMarketByQuery(context, packageName)
        }
    }

    private fun openPlayMarketByQuery(context: Context, query: String?): Boolean {
        // A null query becomes empty text and ends in false below.
        val q = query?.trim() ?: ""
        if (q.isEmpty()) return false
        return try {
            // Uri.encode escapes spaces and Cyrillic so the name fits in the q parameter.
            val uri = Uri.parse("market://search?q=${Uri.encode(q)}")
            val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
