/*
 * Sends every text the app shows through one localised lookup. All the entry points, and the
 * resolver given to code that takes a StringResolver, end in localize, which hands the key and its
 * arguments to the SDK helper. initials and spokenFormat are plain text helpers beside it.
 */
package app.util

import com.gardafen.members.sdk.GardafenSdk
import strings.StringResolver

/**
 * The app's texts: each key is looked up in the localised strings (BaseSdkHelper.getLocalizedString)
 * and formatted with its arguments. The many names are the callers' names for the same lookup.
 */
object StringResources {
    /**
     * Built once; the lambda spreads the resolver's argument array back into localize's varargs.
     */
    private val resolver = StringResolver { key, args -> localize(key, *args) }

    @JvmStatic
    fun get(): StringResolver = resolver

    @JvmStatic
    fun localize(text: String, vararg args: Any?): String = GardafenSdk.baseHelper.getLocalizedString(text, *args)

    @JvmStatic
    fun localized(text: String): String = localize(text)

    @JvmStatic
    fun format(format: String, vararg args: Any?): String = localize(format, *args)

    @JvmStatic
    fun formatLocalized(format: String, vararg args: Any?): String = localize(format, *args)

    @JvmStatic
    fun localizeFormat(format: String, vararg args: Any?): String = localize(format, *args)

    @JvmStatic
    fun formatString(format: String, args: Array<Any>): String = localize(format, *args)

    @JvmStatic
    fun getText(key: String): String = localize(key)

    @JvmStatic
    fun resolve(key: String): String = localize(key)

    /** The first letters of the first and last words of a name, in capitals: "Ann de Vries" -> "AV". */
    @JvmStatic
    fun initials(name: String): CharSequence {
        // Runs of spaces or tabs count as one break, so "  mary   ann " gives the words [mary,
        // ann] and the result "MA"; blank input yields no words.
        val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return ""
        val first = words.first().first().uppercaseChar()
        return if (words.size == 1) first.toString() else "$first${words.last().first().uppercaseChar()}"
    }

    /** A format pattern such as "MM/DD/YYYY" in words a screen reader speaks: "month day year". */
    @JvmStatic
    fun spokenFormat(text: String): String? {
        // Years are replaced first, then months and days, then separators become spaces and runs
        // of spaces collapse. "MM/DD/YYYY" passes through " month / day / year " to "month day
        // year", and a pattern of only separators, such as "--", ends empty and gives null.
        val spoken = text.replace(Regex("Y{2,4}", RegexOption.IGNORE_CASE), " year ")
            .replace(Regex("MM", RegexOption.IGNORE_CASE), " month ")
            .replace(Regex("DD", RegexOption.IGNORE_CASE), " day ")
            .replace(Regex("[/.\\-]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        return spoken.ifEmpty { null }
    }
}
