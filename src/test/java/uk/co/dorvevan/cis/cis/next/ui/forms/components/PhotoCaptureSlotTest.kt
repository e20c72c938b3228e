/*
 * Checks how PhotoCaptureSlot hands off to the camera, on a bare activity. Tapping Add photo must
 * start an image-capture intent whose output URI has the app's file-provider authority, and a
 * successful result must pass onCaptured the file behind that URI. The test plays the camera
 * itself: it writes bytes to that file and delivers RESULT_OK.
 */
package uk.co.dorvevan.cis.cis.next.ui.forms.components

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.dorvevan.cis.cis.next.data.forms.FormsPhotoFiles

@RunWith(RobolectricTestRunner::class)
class PhotoCaptureSlotTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun takingAPictureHandsTheNewFileToTheCaller() {
        var captured: File? = null
        compose.setContent { PhotoCaptureSlot(photo = null, onCaptured = { captured = it }, onRemove = {}) }

        compose.onNodeWithText("Add photo").performClick()

        // The host's camera: it receives the request and writes the picture to the given file.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        assertEquals("uk.co.dorvevan.cis.cis.next.fileprovider", output!!.authority)
        // The URI's last segment is taken as the file name inside FormsPhotoFiles.dir, where the
        // slot is expected to have created the file.
        val written = File(FormsPhotoFiles.dir(compose.activity), output.lastPathSegment!!)
        written.writeBytes(byteArrayOf(1, 2, 3))
        // Delivered on the UI thread, where activity results arrive.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, null) }
        compose.waitForIdle()

        // File equality compares paths, so the caller must get exactly the file the camera wrote.
        assertEquals(written, captured)
    }
}
