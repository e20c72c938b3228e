/*
 * Exception for patrol operations that carries only a message string.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol

class PatrolException(message: String) : Exception(message)
