/*
 * Exercises login and token renewal through NetworkModule's apiService against TestBackend,
 * reading results out of the JSON envelope with NetworkModule.gson. Renewal cases mint a token
 * with a zero lifetime so it is already expired, set it as NetworkModule.authToken and then make a
 * call. The client either renews and retries, or ends with a 401 and emits on
 * SessionEvents.expired. tearDown resets the backend and clears the shared token so no state
 * carries over between tests.
 */
package uk.co.dorvevan.cis.cis.next.data.network

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import uk.co.dorvevan.cis.cis.next.data.model.LoginResponse
import uk.co.dorvevan.cis.cis.next.data.model.LoginV2Request
import uk.co.dorvevan.cis.cis.next.data.model.MasterDataItem
import uk.co.dorvevan.cis.cis.next.data.session.JwtClaims
import uk.co.dorvevan.cis.cis.next.data.session.SessionEvents
import uk.co.dorvevan.cis.cis.next.testing.TestBackend

@RunWith(RobolectricTestRunner::class)
class BackendSessionTest {

    @After fun tearDown() {
        TestBackend.reset()
        NetworkModule.authToken = null
    }

    /**
     * Blocks on the suspend call so plain test functions can use it.
     */
    private fun login(password: String = "patrol123"): ApiEnvelope = runBlocking {
        NetworkModule.apiService.loginV2(LoginV2Request("officer", password, "1.14.0"))
    }

    @Test fun loginV2AcceptsTheRightPasswordAndRefusesAWrongOne() {
        val ok = login()
        assertTrue(ok.isSuccess)
        val user = NetworkModule.gson.fromJson(ok.data, LoginResponse::class.java)
        assertEquals("Olivia Officer", user.name)
        assertTrue(user.isAppUserPatrol)
        assertFalse(user.isAppAssetManager)
        assertNotNull(JwtClaims.expiresAtSeconds(user.token))
        assertFalse(JwtClaims.isExpired(user.token))

        val wrong = login("nope")
        assertFalse(wrong.isSuccess)
        // On failure the envelope's data holds the error message as a JSON string rather than an
        // object.
        assertEquals("Invalid username or password.", wrong.data!!.asString)
    }

    @Test fun aCallWithAnExpiredTokenIsRenewedAndRetried() = runBlocking {
        TestBackend.server.tokenLifetimeSeconds = 0
        val expired = TestBackend.login().token
        // Raised again before the call so the renewed token gets a real lifetime and is not
        // expired itself.
        TestBackend.server.tokenLifetimeSeconds = 3_600
        NetworkModule.authToken = expired

        val envelope = NetworkModule.apiService.listAccessibleSitesV2()

        assertTrue(envelope.isSuccess)
        val sites = NetworkModule.gson.fromJson(envelope.data, Array<MasterDataItem>::class.java)
        assertEquals(listOf("Harbour Quay", "Riverside Plaza"), sites.map { it.name })
        // The call succeeds and the token has changed, which shows the client renewed it and
        // retried the same request.
        assertNotEquals(expired, NetworkModule.authToken)
        assertFalse(JwtClaims.isExpired(NetworkModule.authToken!!))
    }

    @Test fun aRefusedRenewalEndsAsExpiredAndSignalsTheSessionEnd() = runBlocking {
        TestBackend.server.tokenLifetimeSeconds = 0
        TestBackend.server.renewGraceSeconds = 0
        val expired = TestBackend.login().token
        NetworkModule.authToken = expired
        // Started undispatched so the collector is already suspended on expired.first() before the
        // failing call runs.
        val signal = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { SessionEvents.expired.first() } }

        val failure = runCatching { NetworkModule.apiService.listAccessibleSitesV2() }.exceptionOrNull()

        assertEquals(401, (failure as HttpException).code())
        assertEquals(SessionEvents.DEFAULT_EXPIRED_MESSAGE, signal.await())
        // The same message can also be read through consumeLoginNotice.
        assertEquals(SessionEvents.DEFAULT_EXPIRED_MESSAGE, SessionEvents.consumeLoginNotice())
        // Renewing the same token directly also reports Expired.
        assertEquals(SessionRenewer.Outcome.Expired, SessionRenewer.renewBlocking(expired))
    }
}
