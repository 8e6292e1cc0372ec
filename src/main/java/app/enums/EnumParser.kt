/*
 * Reflective lookup from a string to an enum constant.
 */
package app.enums

import app.ui.StringEnum
import kotlin.reflect.KClass

/**
 * Finds the constant of an enum by the string that it stands for ([StringEnum.string], else its
 * name); a companion object of the enum extends it.
 */
open class EnumParser<T : Enum<T>>(private val type: KClass<T>, private val ignoreCase: Boolean = false) {
    /**
     * Returns the first constant that matches, so duplicate strings resolve to the earlier
     * constant; a null or unmatched value gives null. With ignoreCase, "ACTIVE" and "active" find
     * the same constant.
     */
    fun fromValue(value: String?): T? = type.java.enumConstants?.firstOrNull {
        ((it as? StringEnum)?.string ?: it.name).equals(value, ignoreCase)
    }
}
