package com.norrelix.tools.naracore.search

import java.util.Locale

/**
 * Нормализация текста для поиска и транслитерация русской/белорусской кириллицы в латиницу.
 */
object Translit {

    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")

    /** Plain transliteration; letters not listed here (Latin, digits) pass through unchanged. */
    private val BASE: Map<Char, String> = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
        'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
        'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
        'ф' to "f", 'х' to "kh", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "shch",
        'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
        'і' to "i", 'ў' to "w",
    )

    /** Other common spellings: ia/iu/h, the German-style ja/ju/j, and yo for ё. */
    private val SCHEMES: List<Map<Char, String>> = listOf(
        emptyMap(),
        mapOf('я' to "ia", 'ю' to "iu", 'х' to "h", 'й' to "i"),
        mapOf('я' to "ja", 'ю' to "ju", 'й' to "j"),
        mapOf('ё' to "yo", 'х' to "h", 'ў' to "u"),
    )

    /** Lower case, punctuation and hyphens as spaces, runs of spaces collapsed; ё is kept. */
    private fun clean(text: String): String =
        text.lowercase(Locale.ROOT).replace(NON_WORD, " ").trim()

    /** «Брест-Литовск,  ЁЛКИ» → «брест литовск елки». */
    fun normalize(text: String): String = clean(text).replace('ё', 'е')

    fun isCyrillic(text: String): Boolean =
        text.any { Character.UnicodeBlock.of(it) == Character.UnicodeBlock.CYRILLIC }

    /** «минск» → «minsk»; Latin text comes back unchanged. */
    fun toLatin(text: String): String = transliterate(text, emptyMap())

    /**
     * The common Latin spellings of a Cyrillic name: «Брестская» gives brestskaya, brestskaia and
     * brestskaja; «Могилёв» gives mogilev and mogilyov.
     */
    fun latinVariants(text: String): List<String> {
        val cleaned = clean(text)
        if (!isCyrillic(cleaned)) return emptyList()
        return SCHEMES.mapTo(linkedSetOf()) { transliterate(cleaned, it) }.filter { it.isNotBlank() }
    }

    private fun transliterate(text: String, overrides: Map<Char, String>): String = buildString {
        for (ch in text) append(overrides[ch] ?: BASE[ch] ?: ch)
    }
}
