package uk.co.dorvevan.cis.cis.next.data.session

/**
 * Encrypts/decrypts the session blob (tokens encrypted at rest). The interface
 * keeps SessionManager free of Android Keystore specifics and lets it be unit-tested with a
 * pass-through/fake cipher.
 */
interface SessionCipher {
    /** Returns a stored representation (e.g. base64) safe to persist in DataStore. */
    fun encrypt(plainText: String): String

    /** Returns plaintext, or null when decryption fails (device change, key rotated, corrupt
     * blob). Callers must treat null as "no session", never crash. */
    fun decrypt(stored: String): String?
}
