package uk.co.dorvevan.cis.cis.next.data.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import uk.co.dorvevan.cis.cis.next.data.model.LoginResponse

/**
 * Renews an expired session via `POST api/app/renew`.
 *
 * The server returns a rotated token plus a login-shaped payload
 * (`LoginResponse`), which lets an authenticated call survive a token lapse.
 *
 * It owns a BARE OkHttpClient — NO interceptors — so the call can never
 * re-enter [TokenAuthenticator] and never reports into [ConnectivityObserver].
 */
object SessionRenewer {

    sealed class Outcome {
        /** Rotated token now in effect ([NetworkModule.authToken] updated). */
        data class Renewed(val token: String) : Outcome()

        /** Genuine lapse (401/403, or a 2xx with no usable token) —
         *  the caller must treat the session as expired. */
        object Expired : Outcome()

        /** Couldn't renew (network error or a non-2xx other than 401/403).
         *  The token may still be valid: the caller should NOT sign out. */
        data class Failed(val cause: Throwable?) : Outcome()
    }

    /** Fired with a freshly-parsed renewal payload. Null when no listener
     *  is registered. */
    @Volatile
    var onRenewed: ((LoginResponse) -> Unit)? = null

    /**
     * Serialises renewals so that concurrent 401s cause one renew call. The other threads see the
     * rotated token once they get the lock.
     */
    private val lock = Any()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    // No interceptors, so a 401 never recurses into TokenAuthenticator.
    private val bareClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    // Suspending variant: runs the blocking renewal on the IO dispatcher.
    suspend fun renew(currentToken: String): Outcome = withContext(Dispatchers.IO) {
        renewBlocking(currentToken)
    }

    // Blocking renewal, called from the OkHttp Authenticator on the request thread.
    fun renewBlocking(currentToken: String): Outcome = synchronized(lock) {
        // A concurrent call may have already rotated the token while we waited
        // on the lock (e.g. two in-flight requests 401 together) — if so the
        // caller just retries with the now-current token; no second renew.
        val existing = NetworkModule.authToken
        // authToken is read inside the lock. A value that differs from the rejected token means
        // another thread already renewed, so it is returned without a request. A null or blank
        // value falls through to a real renewal.
        if (!existing.isNullOrBlank() && existing != currentToken) {
            return Outcome.Renewed(existing)
        }

        // Sent with the rejected token, since this client adds no Authorization header of its own.
        val request = Request.Builder()
            .url(NetworkModule.baseUrl + "api/app/renew")
            .header("Authorization", "Bearer $currentToken")
            .post("""{"appVersion":"1.14.0"}""".toRequestBody(jsonMedia))
            .build()

        val response = try {
            bareClient.newCall(request).execute()
        } catch (e: IOException) {
            // A transport failure is Failed, not Expired, so losing connectivity never ends the
            // session.
            return Outcome.Failed(e)
        }

        // use closes the response on every branch, which frees the connection.
        response.use { resp ->
            val body = resp.body?.string().orEmpty()
            when {
                // Genuinely no longer authenticable — the session is over.
                resp.code == 401 || resp.code == 403 -> Outcome.Expired
                !resp.isSuccessful -> Outcome.Failed(null)
                else -> {
                    // Parsing has two stages: the envelope must report success, then its data is
                    // parsed as LoginResponse. A parse error at either stage yields null and ends
                    // as Expired instead of throwing.
                    val parsed = runCatching {
                        NetworkModule.gson.fromJson(body, ApiEnvelope::class.java)
                    }.getOrNull()?.takeIf { it.isSuccess }
                        ?.data
                        ?.let {
                            runCatching {
                                NetworkModule.gson.fromJson(it, LoginResponse::class.java)
                            }.getOrNull()
                        }
                    if (parsed != null && parsed.token.isNotBlank()) {
                        // The token is stored before onRenewed runs and before returning, so the
                        // retried request and any thread waiting on the lock see the new value.
                        NetworkModule.authToken = parsed.token
                        onRenewed?.invoke(parsed)
                        Outcome.Renewed(parsed.token)
                    } else {
                        // 2xx but no usable token: treat as expired.
                        Outcome.Expired
                    }
                }
            }
        }
    }
}
