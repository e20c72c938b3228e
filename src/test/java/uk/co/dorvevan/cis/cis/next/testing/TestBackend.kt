package uk.co.dorvevan.cis.cis.next.testing

import kotlinx.coroutines.runBlocking
import stubs.backend.StubBackend
import uk.co.dorvevan.cis.cis.next.data.model.LoginResponse
import uk.co.dorvevan.cis.cis.next.data.model.LoginV2Request
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule

/**
 * The stubs/ backend, started once per test class loader and set as cis.api.baseUrl. Touch
 * [server] before anything reads NetworkModule (a @BeforeClass does), since it reads the
 * setting once.
 */
object TestBackend {
    val server: StubBackend by lazy {
        StubBackend().start().also { System.setProperty("cis.api.baseUrl", it.baseUrl) }
    }

    /** Puts the server's settings back to their defaults between tests. */
    fun reset() {
        server.tokenLifetimeSeconds = 3_600
        server.renewGraceSeconds = 7 * 24 * 3_600
        server.now = { java.time.Instant.now() }
        server.unreachable = { false }
    }

    /** Signs in through the app's API client and returns the server's LoginResponse. */
    fun login(username: String = "officer", password: String = "patrol123"): LoginResponse = runBlocking {
        val envelope = NetworkModule.apiService.loginV2(LoginV2Request(username, password, "1.14.0"))
        NetworkModule.gson.fromJson(envelope.data, LoginResponse::class.java)
    }
}
