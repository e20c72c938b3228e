package uk.co.dorvevan.cis.cis.next.nfc

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.co.dorvevan.cis.cis.next.MainActivity

@RunWith(RobolectricTestRunner::class)
class NfcTagBusTest {

    @Test fun aTagDeliveredToTheActivityReachesTheCollectorAsHex() = runBlocking<Unit> {
        // The platform builds this Tag when the reader sees a card (its factory is hidden API).
        val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
            .invoke(null, byteArrayOf(0x04, 0xA1.toByte(), 0x0F), intArrayOf(1), arrayOf(Bundle()), 0L) as Tag
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val read = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { NfcTagBus.scans.first() } }

        activity.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))

        assertEquals("04A10F", read.await())
        assertEquals(NfcTagBus.normalize("04:a1:0f"), read.await())
        activity.pause().stop().destroy()
    }
}
