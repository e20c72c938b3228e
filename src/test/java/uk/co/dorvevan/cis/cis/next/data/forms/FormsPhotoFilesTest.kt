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

    private fun photo(ageMs: Long): File = FormsPhotoFiles.newPhotoFile(context).apply {
        writeText("jpeg")
        setLastModified(System.currentTimeMillis() - ageMs)
    }

    @Test fun sweepKeepsReferencedAndRecentFilesAndDeletesTheOthers() {
        val old = FormsPhotoFiles.SWEEP_MIN_AGE_MS + 60_000
        val referenced = photo(old)
        val unreferenced = photo(old)
        val recent = photo(0)

        assertEquals(1, FormsPhotoFiles.sweepOld(context, setOf(referenced.absolutePath)))

        assertTrue(referenced.exists())
        assertFalse(unreferenced.exists())
        assertTrue(recent.exists())
    }

    @Test fun deleteOnlyTouchesFilesOfTheFolder() {
        val outside = File(context.filesDir, "keep.jpg").apply { writeText("x") }
        val inside = photo(0)
        FormsPhotoFiles.deleteAll(context, listOf(outside.absolutePath, inside.absolutePath, null))
        assertTrue(outside.exists())
        assertFalse(inside.exists())
    }
}
