package com.example.cashback.presentation.cards

/**
 * Matches category names read from a screenshot to a bank's list, ignoring case, "ё" and
 * punctuation.
 */
object CategoryMatcher {

    // Categories that cover every purchase rather than one kind of shop.
    private val universal = setOf("все покупки", "на все покупки", "любые покупки")

    fun normalize(raw: String): String =
        raw.lowercase().replace('ё', 'е')
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    fun isUniversal(normalized: String): Boolean = normalized in universal

    /**
     * Returns the bank's own spelling: an equal name first, else one containing the other; null
     * when none fits.
     */
    fun match(raw: String, list: List<String>): String? {
        val key = normalize(raw)
        if (key.isEmpty()) return null
        return list.firstOrNull { normalize(it) == key }
            ?: list.firstOrNull { normalize(it).let { name -> name.isNotEmpty() && (name.contains(key) || key.contains(name)) } }
    }
}
