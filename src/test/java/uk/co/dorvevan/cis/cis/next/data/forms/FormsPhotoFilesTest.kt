package uk.co.dorvevan.cis.cis.next.data.forms

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormsPhotoFilesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun photo(lastModified: Long = System.currentTimeMillis()): File =
        FormsPhotoFiles.newPhotoFile(context).apply {
            writeText("jpeg")
            setLastModified(lastModified)
        }

    @Test fun sweepKeepsReferencedAndRecentFilesAndDeletesTheOthers() {
        // The sweep runs as if a fortnight later, so the files written now count as old to it,
        // while the app's own start-up sweep (real clock, in the background) leaves them alone.
        val later = System.currentTimeMillis() + 2 * FormsPhotoFiles.SWEEP_MIN_AGE_MS
        val referenced = photo()
        val unreferenced = photo()
        val recent = photo(later)

        assertEquals(1, FormsPhotoFiles.sweepOld(context, setOf(referenced.absolutePath), later))

        assertTrue(referenced.exists())
        assertFalse(unreferenced.exists())
        assertTrue(recent.exists())
    }

    @Test fun deleteOnlyTouchesFilesOfTheFolder() {
        val outside = File(context.filesDir, "keep.jpg").apply { writeText("x") }
        val inside = photo()
        FormsPhotoFiles.deleteAll(context, listOf(outside.absolutePath, inside.absolutePath, null))
        assertTrue(outside.exists())
        assertFalse(inside.exists())
    }
}
