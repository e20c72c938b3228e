/*
 * Signals an asset failure, carrying only a message and no underlying cause.
 */
package uk.co.dorvevan.cis.cis.next.data.asset

class AssetException(message: String) : Exception(message)
