package uk.co.dorvevan.cis.cis.next.ui.forms.companyforms

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** A company form's date answer as the view model writes it (yyyy/MM/dd, the device's zone). */
object CovidDateText {
    /** The date's epoch millis, or null when [text] is missing or not in that form. */
    fun parseToMillis(text: String?): Long? {
        if (text.isNullOrBlank()) return null
        val format = SimpleDateFormat("yyyy/MM/dd", Locale.US).apply { isLenient = false }
        return try {
            format.parse(text.trim())?.time
        } catch (_: ParseException) {
            null
        }
    }
}
