package uk.co.dorvevan.cis.cis.next.data.session

import android.util.Base64
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule

/**
 * JWT payload decoding for persisted session state.
 *
 * These functions read the `exp` claim. They are **not** a security boundary
 * — the signature is not verified and the server remains the source of truth. Decoding
 * failures never throw.
 */
object JwtClaims {

    /**
     * Proactive renewal lead time: a session within this many seconds of expiry (or already
     * expired) is treated as nearly-expired.
     */
    const val RENEW_THRESHOLD_SECONDS = 600L

    /** Returns the decoded JSON payload of the token, or null if it cannot be decoded. */
    fun payload(token: String): Map<*, *>? {
        // A JWT is header.payload.signature; only the payload segment is decoded and the signature
        // is ignored.
        val parts = token.split(".")
        if (parts.size < 2) return null
        return try {
            // The payload is unpadded base64url, so URL_SAFE and NO_PADDING are both needed to
            // accept '-', '_' and a missing '='.
            val json = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                .toString(Charsets.UTF_8)
            // Gson parses numbers in a raw Map as Double, hence the as? Double casts; exp
            // 1700000000 arrives as 1.7E9.
            NetworkModule.gson.fromJson(json, Map::class.java)
        } catch (_: Exception) {
            null
        }
    }

    /** The `exp` claim in epoch seconds, or null when the claim (or token) is unreadable. */
    fun expiresAtSeconds(token: String): Long? =
        (payload(token)?.get("exp") as? Double)?.toLong()

    /**
     * True once the token is unusable. An undecodable token is treated as expired; a token
     * without a readable `exp` claim is treated as NOT expired.
     */
    fun isExpired(token: String, nowSeconds: Long = System.currentTimeMillis() / 1000): Boolean {
        val payload = payload(token) ?: return true
        // A missing or non-numeric exp means not expired, unlike an undecodable token above.
        val exp = (payload["exp"] as? Double)?.toLong() ?: return false
        return nowSeconds >= exp
    }

    /** Lifecycle pre-check: true when the token's `exp` claim is readable and about to expire. */
    fun shouldRenew(token: String, nowSeconds: Long = System.currentTimeMillis() / 1000): Boolean {
        val exp = expiresAtSeconds(token) ?: return false
        // With now 10000, exp 10600 gives 600 and renews exactly at the threshold; an already-past
        // exp also renews.
        return exp - nowSeconds <= RENEW_THRESHOLD_SECONDS
    }
}
