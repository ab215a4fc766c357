/*
 * StubCashback: the cashback part of the stand-in backend (StubServer, for the tests and the start
 * command): banks catalog, the user's cards (flat rows, one per card category), shops (search,
 * suggestions, nearest, MCC precision, per-user MCC override), best card, purchases, history,
 * stats, offers with their images, and screenshot analysis through Debian's tesseract. All state
 * is in memory, per user.
 */
package com.example.cashback.stubs

import com.google.gson.JsonArray
import java.io.File
import java.io.IOException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

internal class CardRow(
    val id: Int, val userId: Int, val bank: String, val card: String,
    val category: String, val mcc: String?, val percent: Int,
)

internal class Purchase(
    val id: Int, val userId: Int, val shop: Shop, val bank: String, val card: String, val category: String,
    val mcc: String, val percent: Int, var price: Double, var cashback: Double, val date: LocalDate,
)

internal class MccOverride(val id: Int, val userId: Int, val shopId: Int, val mccOriginal: String, var mccUser: String)

internal class StubCashback(private val server: StubServer) {
    private val data get() = server.data
    private val lock = Any()
    private var nextId = 1
    private val cards = mutableListOf<CardRow>()
    private val purchases = mutableListOf<Purchase>()
    private val overrides = HashMap<Pair<Int, Int>, MccOverride>() // (user, shop) -> override
    private val offersAdded = HashSet<Pair<Int, Int>>() // (user, offer)
    private val offersNotNeeded = HashSet<Pair<Int, Int>>()
    private val images = ConcurrentHashMap<Int, ByteArray>()

    fun routes(route: (String, String, (Call) -> Any?) -> Unit) {
        route("GET", "api/banks/catalog") { data.catalog.banks }
        route("GET", "cashback/settings/api/user-cards") { c -> val u = uid(c); synchronized(lock) { rowsOf(u) } }
        route("POST", "cashback/settings/api/user-cards", ::addCard)
        route("PUT", "cashback/settings/api/user-cards/{cardId}", ::updateCard)
        route("DELETE", "cashback/settings/api/user-cards/{cardId}") { c ->
            val u = uid(c)
            synchronized(lock) { cards.removeAll(groupOf(u, c.pathInt("cardId")).toSet()); rowsOf(u) }
        }
        route("GET", "api/shops/search", ::search)
        route("GET", "api/shops/search/suggestions", ::suggestions)
        route("GET", "api/shops/nearest", ::nearest)
        route("GET", "api/shops/{shop_id}/mcc-precision") { c ->
            val u = server.auth.optUserId(c)
            val shop = shop(c.pathInt("shop_id"))
            synchronized(lock) {
                val own = u?.let { overrides[it to shop.id] }
                mapOf("shop_id" to shop.id, "shop_name" to shop.name, "mcc" to (own?.mccUser ?: shop.mcc),
                    "is_approximate_mcc" to (own == null && shop.is_approximate_mcc))
            }
        }
        route("POST", "api/user-mcc/override", ::overrideMcc)
        route("GET", "api/cashback/best/{mcc}") { c -> val u = uid(c); synchronized(lock) { bestJson(u, c.path["mcc"]!!) } }
        route("POST", "api/cashback/purchase", ::savePurchase)
        route("GET", "api/cashback/history", ::history)
        route("PUT", "api/cashback/{purchaseId}", ::updatePurchase)
        route("DELETE", "api/cashback/{purchaseId}") { c ->
            val u = uid(c)
            synchronized(lock) { purchases.remove(purchase(u, c.pathInt("purchaseId"))) }
            mapOf("message" to "Покупка удалена")
        }
        route("POST", "api/cashback/analyze-screenshot", ::analyzeScreenshot)
        route("GET", "api/cashback/stats/total/{user_id}") { c ->
            val u = sameUser(c, c.pathInt("user_id"))
            synchronized(lock) { mapOf("user_id" to u, "total_cashback" to round2(purchases.filter { it.userId == u }.sumOf { it.cashback })) }
        }
        route("GET", "api/cashback/stats/period/{period_type}") { c ->
            val type = c.path["period_type"]!!
            val today = LocalDate.now()
            val (start, end) = when (type) {
                "day" -> today to today
                "week" -> today.with(DayOfWeek.MONDAY).let { it to it.plusDays(6) }
                "month" -> today.withDayOfMonth(1).let { it to it.plusMonths(1).minusDays(1) }
                "year" -> today.withDayOfYear(1).let { it to it.plusYears(1).minusDays(1) }
                else -> invalid("period_type", "Допустимо: day, week, month, year", "path")
            }
            stats(c, type, start, end)
        }
        route("GET", "api/cashback/stats/period") { c ->
            stats(c, null, date(c.requiredQuery("start_date"), "start_date"), date(c.requiredQuery("end_date"), "end_date"))
        }
        route("GET", "api/offers") { c -> val u = uid(c); synchronized(lock) { data.offers.map { offerJson(u, it) } } }
        route("POST", "api/offers/{offerId}/order") { c -> markOffer(c, offersAdded, offersNotNeeded, "Заявка на карту отправлена") }
        route("POST", "api/offers/{offerId}/dismiss") { c -> markOffer(c, offersNotNeeded, offersAdded, "Предложение скрыто") }
        route("GET", "static/offers/{file}") { c ->
            val offer = data.offers.firstOrNull { "${it.id}.png" == c.path["file"] } ?: fail(404, "Not Found")
            val png = images.getOrPut(offer.id) { makePng(offer.color.removePrefix("#").toInt(16)) }
            Reply(200, png, "image/png")
        }
    }

    private fun uid(c: Call) = server.auth.userId(c)

    private fun sameUser(c: Call, userId: Int): Int =
        uid(c).also { if (it != userId) fail(403, "Нет доступа к данным другого пользователя") }

    private fun shop(id: Int) = data.shops.firstOrNull { it.id == id } ?: fail(404, "Магазин не найден")

    // ---------- cards ----------

    /** Must hold [lock]. */
    private fun rowsOf(u: Int) = cards.filter { it.userId == u }.sortedBy { it.id }.map {
        mapOf("id" to it.id, "user_id" to it.userId, "bank" to it.bank, "card" to it.card,
            "category" to it.category, "mcc" to it.mcc, "percent" to it.percent)
    }

    /** Must hold [lock]. The rows of the card (bank + card name) whose group holds row [rowId]. */
    private fun groupOf(u: Int, rowId: Int): List<CardRow> {
        val row = cards.firstOrNull { it.id == rowId && it.userId == u } ?: fail(404, "Карта не найдена")
        return cards.filter { it.userId == u && it.bank == row.bank && it.card == row.card }
    }

    private fun cardRequest(c: Call): Triple<String, String, List<Pair<String, Int>>> {
        val bank = c.str("bank").trim().ifEmpty { invalid("bank", "Укажите банк") }
        val card = c.str("card").trim()
        val list = c.bodyElement("categories") as? JsonArray ?: invalid("categories", "Ожидается список категорий")
        val categories = list.map { el ->
            val o = runCatching { el.asJsonObject }.getOrElse { invalid("categories", "Ожидается объект {category, percent}") }
            val name = o["category"]?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
            val percent = runCatching { o["percent"].asInt }.getOrElse { invalid("percent", "Ожидается целое число") }
            if (name.isEmpty()) invalid("category", "Укажите категорию")
            if (percent !in 0..100) invalid("percent", "Процент должен быть от 0 до 100")
            name to percent
        }.associateBy { it.first.lowercase() }.values.toList()
        if (categories.isEmpty()) invalid("categories", "Добавьте хотя бы одну категорию")
        return Triple(bank, card, categories)
    }

    /** Must hold [lock]. Puts the categories into card (bank, card), keeping the ids of categories it had. */
    private fun putRows(u: Int, bank: String, card: String, categories: List<Pair<String, Int>>, old: List<CardRow>) {
        for ((name, percent) in categories) {
            val prev = old.firstOrNull { it.category.equals(name, ignoreCase = true) }
            cards.removeAll { it === prev }
            cards += CardRow(prev?.id ?: nextId++, u, bank, card, name, data.mccOfCategory(name), percent)
        }
    }

    private fun addCard(c: Call): Any {
        val u = uid(c)
        val (bank, card, categories) = cardRequest(c)
        synchronized(lock) {
            putRows(u, bank, card, categories, cards.filter { it.userId == u && it.bank == bank && it.card == card })
            return rowsOf(u)
        }
    }

    private fun updateCard(c: Call): Any {
        val u = uid(c)
        val (bank, card, categories) = cardRequest(c)
        synchronized(lock) {
            val group = groupOf(u, c.pathInt("cardId"))
            cards.removeAll(group.toSet())
            putRows(u, bank, card, categories, group)
            return rowsOf(u)
        }
    }

    // ---------- shops ----------

    /** Must hold [lock]. */
    private fun mccFor(u: Int?, shop: Shop) = u?.let { overrides[it to shop.id]?.mccUser } ?: shop.mcc

    private fun distance(shop: Shop, lat: Double?, lon: Double?): Double? {
        if (lat == null || lon == null || shop.latitude == null || shop.longitude == null) return null
        val r = 6_371_000.0
        val dLat = Math.toRadians(shop.latitude - lat)
        val dLon = Math.toRadians(shop.longitude - lon)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat)) * cos(Math.toRadians(shop.latitude)) * sin(dLon / 2) * sin(dLon / 2)
        return round(2 * r * atan2(sqrt(a), sqrt(1 - a)))
    }

    /** Must hold [lock]. The shop in the field names of SearchResultResponse / NearbyShopResponse. */
    private fun shopJson(u: Int?, s: Shop, lat: Double?, lon: Double?) = mapOf(
        "shop_id" to s.id, "shop_name" to s.name, "city" to s.city, "address" to s.address,
        "latitude" to s.latitude, "longitude" to s.longitude, "mcc" to mccFor(u, s), "category" to s.category,
        "distance" to distance(s, lat, lon), "has_location" to (s.latitude != null && s.longitude != null),
    )

    /** Must hold [lock]. Shops whose name, category or MCC's catalog category holds [q]. */
    private fun matching(u: Int?, q: String, lat: Double?, lon: Double?): List<Shop> = data.shops
        .filter { s ->
            listOfNotNull(s.name, s.category, data.categoryOfMcc(mccFor(u, s))).any { it.contains(q, ignoreCase = true) }
        }
        .sortedWith(compareBy({ distance(it, lat, lon) ?: Double.MAX_VALUE }, { it.name }))

    private fun search(c: Call): Any {
        val u = server.auth.optUserId(c)
        val q = c.requiredQuery("q").trim()
        val lat = c.queryDouble("lat")
        val lon = c.queryDouble("lon")
        if (q.isEmpty()) return emptyList<Any>()
        synchronized(lock) { return matching(u, q, lat, lon).map { shopJson(u, it, lat, lon) } }
    }

    private fun suggestions(c: Call): Any {
        val q = c.requiredQuery("q").trim()
        if (q.isEmpty()) return emptyList<Any>()
        synchronized(lock) {
            val shops = data.shops.filter { it.name.contains(q, ignoreCase = true) }
                .sortedWith(compareBy({ distance(it, c.queryDouble("lat"), c.queryDouble("lon")) ?: Double.MAX_VALUE }, { it.name }))
                .map { mapOf("text" to it.name, "type" to "shop", "shop_id" to it.id) }
            val categories = (data.shops.mapNotNull { it.category } + data.catalog.category_mcc.keys)
                .distinct().filter { it.contains(q, ignoreCase = true) }
                .map { mapOf("text" to it, "type" to "category", "shop_id" to null) }
            return (shops + categories).take(10)
        }
    }

    private fun nearest(c: Call): Any {
        val u = server.auth.optUserId(c)
        val lat = c.queryDouble("lat") ?: invalid("lat", "Обязательный параметр", "query")
        val lon = c.queryDouble("lon") ?: invalid("lon", "Обязательный параметр", "query")
        val radius = c.queryDouble("radius") ?: 1000.0
        val limit = c.queryInt("limit") ?: 20
        synchronized(lock) {
            return data.shops.mapNotNull { s -> distance(s, lat, lon)?.takeIf { it <= radius }?.let { s to it } }
                .sortedBy { it.second }.take(limit).map { shopJson(u, it.first, lat, lon) }
        }
    }

    private fun overrideMcc(c: Call): Any {
        val u = uid(c)
        val shop = shop(c.bodyInt("shop_id"))
        val mcc = c.str("mcc_user").trim()
        if (!Regex("\\d{4}").matches(mcc)) invalid("mcc_user", "MCC должен состоять из 4 цифр")
        synchronized(lock) {
            val o = overrides.getOrPut(u to shop.id) { MccOverride(nextId++, u, shop.id, shop.mcc, mcc) }
            o.mccUser = mcc
            return mapOf("id" to o.id, "user_id" to u, "shop_id" to shop.id, "mcc_original" to o.mccOriginal, "mcc_user" to o.mccUser)
        }
    }

    // ---------- cashback ----------

    /** Must hold [lock]. The user's card row with the highest percent for [mcc]; specific categories win ties. */
    private fun best(u: Int, mcc: String): CardRow? {
        val category = data.categoryOfMcc(mcc)
        return cards.filter {
            it.userId == u && (it.category.equals(category, ignoreCase = true) ||
                it.mcc?.split(',')?.contains(mcc) == true || data.isUniversal(it.category))
        }.maxWithOrNull(compareBy({ it.percent }, { !data.isUniversal(it.category) }, { -it.id }))
    }

    /** Must hold [lock]. */
    private fun bestJson(u: Int, mcc: String): Any {
        val best = best(u, mcc)
        val shops = data.shops.filter { mccFor(u, it) == mcc }
        return mapOf(
            "bank" to best?.bank, "card" to best?.card, "percent" to (best?.percent ?: 0),
            "category" to (best?.category ?: data.categoryOfMcc(mcc)), "mcc" to mcc,
            "is_approximate" to shops.any { it.is_approximate_mcc && overrides[u to it.id] == null },
        )
    }

    private fun savePurchase(c: Call): Any {
        val u = uid(c)
        val shop = shop(c.bodyInt("shop_id"))
        val mcc = c.str("mcc").trim()
        val amount = c.optBodyDouble("amount") ?: 0.0
        if (amount < 0) invalid("amount", "Сумма не может быть отрицательной")
        synchronized(lock) {
            val card = best(u, mcc) ?: fail(400, "Нет карты с кэшбэком для этой покупки")
            val p = Purchase(nextId++, u, shop, card.bank, card.card, data.categoryOfMcc(mcc) ?: card.category, mcc,
                card.percent, amount, round2(amount * card.percent / 100), LocalDate.now())
            purchases += p
            return mapOf("purchase_id" to p.id, "cashback_percent" to p.percent, "cashback_amount" to p.cashback,
                "message" to "Покупка сохранена")
        }
    }

    private fun history(c: Call): Any {
        val u = uid(c)
        val year = c.queryInt("year")
        val month = c.queryInt("month")
        val start = c.query["start_date"]?.let { date(it, "start_date") }
        val end = c.query["end_date"]?.let { date(it, "end_date") }
        synchronized(lock) {
            val inPeriod = purchases.filter { p ->
                p.userId == u && (year == null || p.date.year == year) && (month == null || p.date.monthValue == month) &&
                    (start == null || !p.date.isBefore(start)) && (end == null || !p.date.isAfter(end))
            }
            val shown = inPeriod.filter { p ->
                c.query["bank"].let { it == null || p.bank.equals(it, ignoreCase = true) } &&
                    c.query["category"].let { it == null || p.category.equals(it, ignoreCase = true) }
            }.sortedWith(compareByDescending<Purchase> { it.date }.thenByDescending { it.id })
            return mapOf(
                "purchases" to shown.map { p ->
                    mapOf("id" to p.id, "shop_name" to p.shop.name, "shop_id" to p.shop.id, "bank" to p.bank, "card" to p.card,
                        "category" to p.category, "mcc" to p.mcc, "percent" to p.percent, "price" to p.price,
                        "cashback" to p.cashback, "date" to p.date.toString())
                },
                "total_spent" to round2(shown.sumOf { it.price }),
                "total_cashback" to round2(shown.sumOf { it.cashback }),
                "available_banks" to inPeriod.map { it.bank }.distinct().sorted(),
                "available_categories" to inPeriod.map { it.category }.distinct().sorted(),
            )
        }
    }

    /** Must hold [lock]. */
    private fun purchase(u: Int, id: Int): Purchase =
        purchases.firstOrNull { it.id == id && it.userId == u } ?: fail(404, "Покупка не найдена")

    private fun updatePurchase(c: Call): Any {
        val u = uid(c)
        val price = c.queryDouble("price") ?: invalid("price", "Обязательный параметр", "query")
        if (price < 0) invalid("price", "Сумма не может быть отрицательной", "query")
        synchronized(lock) {
            val p = purchase(u, c.pathInt("purchaseId"))
            p.price = price
            p.cashback = round2(price * p.percent / 100)
            return mapOf("purchase_id" to p.id, "price" to p.price, "cashback" to p.cashback, "message" to "Покупка обновлена")
        }
    }

    private fun stats(c: Call, type: String?, start: LocalDate, end: LocalDate): Any {
        val userId = c.queryInt("user_id") ?: invalid("user_id", "Обязательный параметр", "query")
        val u = sameUser(c, userId)
        if (start.isAfter(end)) invalid("start_date", "Начало периода позже конца", "query")
        synchronized(lock) {
            val mine = purchases.filter { it.userId == u }
            val inPeriod = mine.filter { !it.date.isBefore(start) && !it.date.isAfter(end) }
            val spent = inPeriod.sumOf { it.price }
            val cashback = inPeriod.sumOf { it.cashback }
            return mapOf(
                "user_id" to u, "period_type" to type, "start_date" to start.toString(), "end_date" to end.toString(),
                "total_cashback" to round2(mine.sumOf { it.cashback }), "period_cashback" to round2(cashback),
                "period_spent" to round2(spent), "period_percent" to if (spent > 0) round2(cashback * 100 / spent) else 0.0,
            )
        }
    }

    private fun date(text: String, field: String): LocalDate =
        try { LocalDate.parse(text) } catch (e: DateTimeParseException) { invalid(field, "Ожидается дата ГГГГ-ММ-ДД", "query") }

    private fun round2(v: Double) = round(v * 100) / 100

    // ---------- offers ----------

    /** Must hold [lock]. */
    private fun offerJson(u: Int, o: Offer) = mapOf(
        "id" to o.id, "bank" to o.bank, "card" to o.card, "product_name" to o.product_name, "description" to o.description,
        "shop_label" to o.shop_label, "bank_bonus_label" to o.bank_bonus_label, "bank_bonus_value" to o.bank_bonus_value,
        "service_bonus_label" to o.service_bonus_label, "service_bonus_value" to o.service_bonus_value,
        "image_url" to "static/offers/${o.id}.png", "conditions" to o.conditions,
        "not_needed" to ((u to o.id) in offersNotNeeded), "added" to ((u to o.id) in offersAdded), "completed" to false,
    )

    private fun markOffer(c: Call, set: MutableSet<Pair<Int, Int>>, unset: MutableSet<Pair<Int, Int>>, message: String): Any {
        val u = uid(c)
        val id = c.pathInt("offerId")
        data.offers.firstOrNull { it.id == id } ?: fail(404, "Предложение не найдено")
        synchronized(lock) { set += u to id; unset -= u to id }
        return mapOf("message" to message)
    }

    // ---------- screenshot ----------

    private fun analyzeScreenshot(c: Call): Any {
        uid(c)
        val (name, bytes) = multipartFile(c) ?: invalid("file", "Файл не передан")
        val file = File.createTempFile("stub-screenshot", "." + (name?.substringAfterLast('.', "jpg") ?: "jpg"))
        val text = try {
            file.writeBytes(bytes)
            val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", "rus+eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) null else out
        } catch (e: IOException) {
            null
        } finally {
            file.delete()
        }
        text ?: return mapOf("success" to false, "categories" to emptyList<Any>(), "error" to "Не удалось распознать изображение")
        val found = parseCategories(text)
        return mapOf("success" to found.isNotEmpty(), "categories" to found,
            "error" to if (found.isEmpty()) "На скриншоте не найдены категории кэшбэка" else null)
    }

    /** The first file part of a multipart/form-data body: its file name and bytes. */
    private fun multipartFile(c: Call): Pair<String?, ByteArray>? {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(c.header("Content-Type").orEmpty())?.groupValues?.get(1) ?: return null
        val body = String(c.body, Charsets.ISO_8859_1) // one char per byte, so the bytes survive
        for (part in body.split("--$boundary")) {
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = part.substring(0, headerEnd)
            if ("filename=" !in headers && "name=\"file\"" !in headers) continue
            val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
            return Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) to content.toByteArray(Charsets.ISO_8859_1)
        }
        return null
    }

    /** Each "<category> <N>%" of the text (also a category line followed by a line with only "N%"). */
    internal fun parseCategories(text: String): List<Map<String, Any>> {
        val found = mutableListOf<Map<String, Any>>()
        var previous: String? = null
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val prev = previous
            val pairs = PAIR.findAll(line).map { Triple(it.groupValues[1], it.groupValues[2], it.value) }.toMutableList()
            if (pairs.isEmpty() && prev != null) ONLY_PERCENT.matchEntire(line)?.let { pairs += Triple(prev, it.groupValues[1], "$prev $line") }
            for ((rawCategory, percentText, original) in pairs) {
                val category = rawCategory.trim(' ', '-', '–', '—', ':', '.', ',', '|', '«', '»', '"')
                val percent = percentText.replace(',', '.').toDouble()
                if (category.any { it.isLetter() } && percent > 0 && percent <= 100 &&
                    found.none { it["category"].toString().equals(category, ignoreCase = true) }
                ) found += mapOf("category" to category, "percent" to percent, "original_text" to original.trim())
            }
            previous = line.takeIf { l -> '%' !in l && l.any { it.isLetter() } }
        }
        return found
    }

    private companion object {
        val PAIR = Regex("""(\p{L}[\p{L}\s,.&«»"'-]*?)\s*[-–—:]?\s*(\d{1,3}(?:[.,]\d{1,2})?)\s?%""")
        val ONLY_PERCENT = Regex("""(\d{1,3}(?:[.,]\d{1,2})?)\s?%""")
    }
}
