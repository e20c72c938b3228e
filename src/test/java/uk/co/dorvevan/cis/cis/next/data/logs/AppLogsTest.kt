/*
 * Checks that AppLogs keeps error entries newest first, shortens long messages and records audit
 * events, polling because the writes land asynchronously.
 */
package uk.co.dorvevan.cis.cis.next.data.logs

import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own start has run AppLogs.init; other parts of the app log to it too. */
@RunWith(RobolectricTestRunner::class)
class AppLogsTest {

    @Test
    fun loggedErrorsAndAuditEntriesAreStoredNewestFirst() = runBlocking {
        // A random marker picks this test's rows out from the entries the rest of the app logs.
        val marker = UUID.randomUUID().toString()
        AppLogs.logErrorBlocking("Test", "$marker first")
        // A short pause gives the two errors distinct times, and so a fixed order.
        Thread.sleep(5)
        AppLogs.logError("Test", marker + "x".repeat(2_500))
        AppLogs.logPointAdded("Gate $marker", "tag 04A1")

        val errors = withTimeout(10_000) {
            var mine = emptyList<ErrorLogEntity>()
            while (mine.size < 2) {
                Thread.sleep(20)
                mine = AppLogs.errors().first().filter { it.message.startsWith(marker) }
            }
            mine
        }
        // The newest message is the 36-character marker plus 2,500 characters, 2,536 in all, and
        // it is stored cut to 2,000.
        assertEquals(2_000, errors[0].message.length)
        assertEquals("$marker first", errors[1].message)

        withTimeout(10_000) {
            while (AppLogs.audit().first().none { it.event == "Point added: Gate $marker" }) Thread.sleep(20)
        }
    }
}
