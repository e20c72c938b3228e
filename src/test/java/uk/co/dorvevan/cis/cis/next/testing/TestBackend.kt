package uk.co.dorvevan.cis.cis.next.testing

import stubs.backend.StubBackend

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
    }
}
