/*
 * Formats money strings with two decimals.
 */
package util

import java.text.DecimalFormat

/**
 * Groups the integer part of a money string by thousands: "1234567.50" gives "1,234,567.50".
 * A string that is not a number is returned as it is.
 */
object MoneyFormatter {
    fun format(money: String): String {
        val value = money.toBigDecimalOrNull() ?: return money
        // Uses the default locale's symbols and half-even rounding, so "12" gives "12.00" and
        // "2.345" gives "2.34".
        return DecimalFormat("#,##0.00").format(value)
    }
}
