/*
 * Gathers, as plain string constants, the input type names a question's input type text can hold.
 */
package uk.co.dorvevan.cis.cis.next.data.model

object IncidentV2InputType {
    const val DATE = "Date"
    const val DATE_TIME = "DateTime"
    const val CHECKBOX = "Checkbox"
    const val LIST = "List"
    const val SLIDER = "Slider"
    const val NUMBER = "Number"
    const val TEXT = "Text"
    /**
     * Unlike the other values, this one contains a space.
     */
    const val FILE_UPLOAD = "File Upload"
    const val IMAGE_UPLOAD = "Image Upload"
}
