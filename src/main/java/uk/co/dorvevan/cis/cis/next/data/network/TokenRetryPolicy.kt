package uk.co.dorvevan.cis.cis.next.data.network

/**
 * Pure decision logic for the single-flight 401 retry.
 *
 * The caller provides everything the policy needs to know at the moment of retry:
 *   - the token that was on the failed request,
 *   - whether the request was already retried,
 *   - whether the request was an auth route (renew / login / SSO login),
 *   - the freshly-read latest token from the session provider (may be null),
 *   - a renewer closure (invoked at most once).
 *
 * Policy:
 *   1. Auth-route or no token → give up immediately; already-retried → give up and flag expiry.
 *   2. If the session provider has a different (non-blank) token than the one that failed,
 *      the session was already renewed — retry with that token without calling renew.
 *   3. Otherwise call renew once. Renewed → retry with new token; Expired → give up + flag
 *      expiry; Failed → give up without flagging expiry.
 */
object TokenRetryPolicy {

    /**
     * Retry carries the token to resend with. GiveUp.sessionExpired says whether to flag the
     * session as expired or to treat the failure as transient.
     */
    sealed class Decision {
        data class Retry(val token: String) : Decision()
        data class GiveUp(val sessionExpired: Boolean) : Decision()
    }

    /**
     * Suffix match, so any base URL or prefix before these paths still counts as an auth route. A
     * failed renew or login is never answered with another renew, nor is the device's push
     * deregistration, which runs while the session is being cleared and must neither renew it nor
     * signal its expiry a second time.
     */
    fun isAuthRoute(path: String): Boolean =
        path.endsWith("/api/app/renew") ||
            path.endsWith("/api/app/v2/patrolduty/device-token/deregister") ||
            path.endsWith("/api/app/login") ||
            path.endsWith("/api/app/v2/login") ||
            path.endsWith("/api/app/sso/login")

    fun decide(
        requestToken: String?,
        alreadyRetried: Boolean,
        isAuthRoute: Boolean,
        latestToken: String?,
        renew: (specificOldToken: String) -> SessionRenewer.Outcome,
    ): Decision {
        if (requestToken.isNullOrBlank() || isAuthRoute || alreadyRetried) {
            // Report sessionExpired=true iff the request was eligible to retry but alreadyRetried=true.
            return Decision.GiveUp(sessionExpired = !requestToken.isNullOrBlank() && !isAuthRoute && alreadyRetried)
        }
        // If the session provider already holds a different (non-blank) token than the one this
        // request used, the session has already been rotated. Skip a second renew and just retry
        // with the token the provider currently holds. Guarded on the provider holding a real token
        // so a cleared session is not treated as a successful renewal.
        // An equal token means nothing has rotated since the request was sent, so the code falls
        // through to renew.
        if (!latestToken.isNullOrBlank() && latestToken != requestToken) {
            return Decision.Retry(latestToken)
        }
        // requestToken is non-blank here, because of the first guard. This is the only call to
        // renew, so it runs at most once per decide call, and it is given the token that failed.
        return when (val outcome = renew(requestToken)) {
            is SessionRenewer.Outcome.Renewed -> Decision.Retry(outcome.token)
            SessionRenewer.Outcome.Expired -> Decision.GiveUp(sessionExpired = true)
            is SessionRenewer.Outcome.Failed -> Decision.GiveUp(sessionExpired = false)
        }
    }
}
