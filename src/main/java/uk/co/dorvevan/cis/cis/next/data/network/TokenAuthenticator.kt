package uk.co.dorvevan.cis.cis.next.data.network

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp Authenticator that silently renews an expired session on 401.
 *
 * The decision is delegated to [TokenRetryPolicy]: given the rejected bearer,
 * whether this response already follows a retry, whether the route is an auth
 * route and the latest known token, it either retries with a (possibly
 * renewed) token or gives up.
 *
 * On [TokenRetryPolicy.Decision.Retry] the token is swapped into the original
 * request and OkHttp retries it. On [TokenRetryPolicy.Decision.GiveUp] null is
 * returned so the 401 propagates to the caller; when the session has expired,
 * [onSessionExpired] is fired.
 */
class TokenAuthenticator(
    private val latestToken: () -> String?,
    private val renew: (currentToken: String) -> SessionRenewer.Outcome,
    private val onSessionExpired: () -> Unit,
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // Recovers the token that was actually sent. It is null when the request carried no
        // Authorization header.
        val rejectedBearer = response.request.header("Authorization")
            ?.removePrefix("Bearer ")
            ?.trim()

        // A non-null priorResponse means OkHttp already retried this request, which lets the
        // policy tell a first rejection from a repeated one.
        val decision = TokenRetryPolicy.decide(
            rejectedBearer,
            response.priorResponse != null,
            // Never try to renew the renewal call itself — avoids a self-loop.
            TokenRetryPolicy.isAuthRoute(response.request.url.encodedPath),
            latestToken(),
            renew,
        )
        // The retried request does not pass back through the application interceptors, so the
        // bearer is set here. header() replaces the rejected value instead of adding a second one.
        return when (decision) {
            is TokenRetryPolicy.Decision.Retry -> response.request.newBuilder()
                .header("Authorization", "Bearer ${decision.token}")
                .build()
            is TokenRetryPolicy.Decision.GiveUp -> {
                // Returning null makes OkHttp hand the 401 response to the caller.
                if (decision.sessionExpired) onSessionExpired()
                null
            }
        }
    }
}
