package uk.co.dorvevan.cis.cis.next.testing

import stubs.keystore.AndroidKeyStoreStandIn
import uk.co.dorvevan.cis.cis.next.CisPatrolApplication

/**
 * The app as the host starts it in tests: the device's keystore stand-in is installed and the
 * backend stand-in runs before the app's own start, which reads cis.api.baseUrl.
 */
class TestCisPatrolApplication : CisPatrolApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        TestBackend.server
        super.onCreate()
    }
}
