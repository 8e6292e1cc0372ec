/*
 * Checks card numbers by their length and Luhn checksum only, not by card type or prefix.
 */
package app.ui

/**
 * Checks of payment card entries.
 */
object CardValidation {
    /** 13 to 19 digits (spaces and dashes aside) that pass the Luhn checksum. */
    @JvmStatic
    fun isValidCardNumber(number: String): Boolean {
        val digits = number.filter { it != ' ' && it != '-' }
        if (digits.length !in 13..19 || !digits.all { it.isDigit() }) return false
        var sum = 0
        digits.reversed().forEachIndexed { i, c ->
            var d = c - '0'
            // Every second digit from the right is doubled, and 9 is taken off any result above 9,
            // so a 7 becomes 14 and then 5.
            if (i % 2 == 1) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
        }
        return sum % 10 == 0
    }
}
