package uk.co.dorvevan.cis.cis.next.testing

import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import stubs.keystore.AndroidKeyStoreStandIn
import uk.co.dorvevan.cis.cis.next.CisPatrolApplication
import uk.co.dorvevan.cis.cis.next.data.forms.formsDataStore
import uk.co.dorvevan.cis.cis.next.data.network.ConnectivityObserver
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolSyncManager

/**
 * The app as the host starts it in tests: the device's keystore stand-in is installed and the
 * backend stand-in runs before the app's own start, which reads cis.api.baseUrl.
 *
 * The host builds a new Application for every test in one JVM, where a device starts a new
 * process. PatrolSyncManager starts once a process, so it is pointed at this Application's
 * database; FileProvider's per-process cache of roots is emptied, since each test has its own
 * data directory; so is the forms drafts store, which keeps the first test's data in memory; and
 * the server counts as reachable again, as in a new process.
 */
class TestCisPatrolApplication : CisPatrolApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        TestBackend.server
        ConnectivityObserver.reportReachable()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        runBlocking { formsDataStore.edit { it.clear() } }
        super.onCreate()
        PatrolSyncManager.dao = database.patrolDao()
        PatrolSyncManager.appContext = this
    }
}
