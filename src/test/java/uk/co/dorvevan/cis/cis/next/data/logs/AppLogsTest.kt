package uk.co.dorvevan.cis.cis.next.data.logs

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLogsTest {

    @Test
    fun loggedErrorsAndAuditEntriesAreStoredNewestFirst() = runBlocking {
        AppLogs.init(ApplicationProvider.getApplicationContext<Context>())
        AppLogs.logErrorBlocking("Network", "first")
        Thread.sleep(5)
        AppLogs.logError("Network", "x".repeat(2_500))
        AppLogs.logPointAdded("Gate 3", "tag 04A1")

        val errors = withTimeout(10_000) {
            var rows = AppLogs.errors().first()
            while (rows.size < 2) { Thread.sleep(20); rows = AppLogs.errors().first() }
            rows
        }
        assertEquals(2_000, errors[0].message.length)
        assertEquals("first", errors[1].message)

        val audit = withTimeout(10_000) {
            var rows = AppLogs.audit().first()
            while (rows.isEmpty()) { Thread.sleep(20); rows = AppLogs.audit().first() }
            rows
        }
        assertEquals("Point added: Gate 3", audit.single().event)
    }
}
