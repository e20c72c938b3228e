package uk.co.dorvevan.cis.cis.next.data.forms

/** A forms request the server refused, with its message. */
class FormsException(message: String?) : Exception(message)
