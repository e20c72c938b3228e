/*
 * Drives the asset manager end to end under Robolectric. Each test signs in as the manager through
 * AppDriver, reaches the scan screen or the list through openAssetMenu and openScan, and acts on
 * the screens. It then checks what the StubBackend recorded in its assets and assetMovements.
 * AppDriver.close in tearDown clears the stored session and resets the server's settings, so every
 * test starts from home with a new sign-in. Camera pictures come from AppDriver.takePicture, and
 * qrPicture supplies a real QR image when the app has to decode one.
 */
package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import uk.co.dorvevan.cis.cis.next.testing.AppDriver

/** The asset manager from home's Assets tab, as the stand-in's manager. */
@RunWith(RobolectricTestRunner::class)
// Real pixels, so that a QR code in a camera picture can be read back.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssetManagerTest {
    /**
     * createEmptyComposeRule launches no activity; AppDriver.startSignedIn starts MainActivity,
     * and the driver finds nodes through this rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    /**
     * A getter, so it always reads the single StubBackend that TestBackend starts lazily.
     */
    private val server get() = app.server

    /**
     * Runs after a failed test too, so a stored session or a changed setting such as unreachable
     * cannot carry into the next test.
     */
    @After fun tearDown() = app.close()

    private fun openAssetMenu() {
        app.startSignedIn("manager", "manage456")
        // The tab is clicked through its semantics action, so it works even when the tab lies
        // outside the small test screen.
        app.tab("Assets").performSemanticsAction(SemanticsActions.OnClick)
        app.tap("Open Asset Manager")
        app.waitFor("Scan Asset")
    }

    private fun openScan() {
        openAssetMenu()
        app.tap("Scan Asset")
        // Look Up exists only on the scan screen, so seeing it shows that the screen has changed.
        app.waitFor("Look Up")
    }

    private fun type(label: String, text: String) = app.field(label).performTextReplacement(text)

    /** The asset form's fields carry their labels above them, so they are found by position. */
    private fun typeInForm(label: String, text: String) {
        // The list must follow the form's text fields from top to bottom; a label that is not
        // listed gives -1, which matches no node.
        val index = listOf("Name", "Serial Number", "NFC Tag", "QR Code", "Make", "Model", "Description").indexOf(label)
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    }

    /** A PNG picture holding [text] as a QR code, as a camera would take it. */
    private fun qrPicture(text: String): ByteArray {
        // The matrix is 300 by 300, so the loop below sets 90,000 pixels, one per cell, black
        // where the cell is set.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        // PNG is lossless, so the decoder reads back exactly the pixels set above; the quality of
        // 100 has no effect for PNG.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test fun anNfcTagFindsItsAssetWhichIsCheckedOutWithAPhoto() {
        openScan()
        app.scanTag("04C0FFEE")
        // Both the name and the supplier must show, so the screen has loaded the whole asset that
        // this tag belongs to.
        app.waitFor("Radio 1")
        app.waitFor("Motorola")
        app.tap("Check In / Out")
        app.waitFor("Check Out")
        app.pick("Select officer", "Sam Sentry")
        type("Mobile", "07123456789")
        app.tap("Add photo")
        app.takePicture()
        app.tap("Check Out")

        // Returning to Look Up shows that the check-out finished and the app went back to
        // scanning.
        app.waitFor("Look Up")
        // single fails if the check-out made no movement for asset 901 or made more than one, so
        // one tap must post exactly once.
        val movement = server.assetMovements.values.single { it.assetId == 901 }
        assertEquals(102, movement.request.get("OfficerId").asInt)
        // The same status is checked on the movement and on the asset, so the server must also
        // have applied the movement to the asset.
        assertEquals("O", movement.request.get("Status").asString)
        assertEquals(1, movement.photos.size)
        assertEquals("O", server.assets.single { it.id == 901 }.status)
    }

    @Test fun aTypedQrCodeAndAQrCodeInAPictureFindTheirAssets() {
        openScan()
        type("QR Code", "ASSET-902")
        app.tap("Look Up")
        app.waitFor("Body Cam A")
        // Scan Another clears the found asset, so the second lookup starts from the scan screen.
        app.tap("Scan Another")

        app.tap("Scan QR Code")
        // takePicture answers the capture request that Scan QR Code started, so it must come after
        // that tap.
        app.takePicture(qrPicture("ASSET-901"))
        app.waitFor("Radio 1")
    }

    @Test fun anUnknownTagBecomesANewAssetWithTheTagFilledIn() {
        openScan()
        app.scanTag("04999999")
        app.waitFor("No asset matches this tag")
        app.tap("Add as New Asset")
        app.waitFor("Select type")
        // The new-asset form opens with the scanned tag already in an editable field.
        compose.onNode(hasSetTextAction() and hasText("04999999")).assertExists()
        typeInForm("Name", "Radio 9")
        app.pick("Select type", "Radio")
        app.pick("Select supplier", "Motorola")
        app.pick("Select site", "Westgate Depot")
        app.tap("Save Asset")
        // The first save is refused because there is no serial number; the save after typing one
        // goes through.
        app.waitFor("Enter a serial number.")
        typeInForm("Serial Number", "SN-999")
        app.tap("Save Asset")

        app.waitFor("Look Up")
        // single also proves that the refused save did not add a second asset with this tag.
        val added = server.assets.single { it.nfcTag == "04999999" }
        assertEquals(listOf("Radio 9", "SN-999"), listOf(added.name, added.serialNumber))
        // The type, supplier and site picks reach the server as ids, not names.
        assertEquals(listOf(1, 1, 12), listOf(added.typeId, added.supplierId, added.siteId))
    }

    @Test fun theListFiltersAndARowOpensItsEdit() {
        openAssetMenu()
        app.tap("All Assets")
        app.waitFor("Torch 7")
        // The search box is the list's only text field; after waitForIdle the filter must already
        // have hidden Radio 1.
        compose.onNode(hasSetTextAction()).performTextReplacement("torch")
        compose.waitForIdle()
        compose.onNodeWithText("Radio 1").assertDoesNotExist()
        app.tap("Torch 7")
        app.waitFor("Save Changes")
        typeInForm("Model", "T-200")
        app.tap("Save Changes")

        app.waitFor("All Assets")
        val torch = server.assets.single { it.id == 903 }
        // Only the model was edited; the serial number and tag are checked so that the fields left
        // alone are known to be unchanged.
        assertEquals(listOf("T-200", "SN-903", "04BEEF03"), listOf(torch.model, torch.serialNumber, torch.nfcTag))
    }

    @Test fun aCheckInOutNeedsSomeoneAndAWellFormedMobile() {
        openScan()
        // The tag is typed in lower case, while the asset's tag is stored in upper case, so the
        // lookup must ignore case.
        type("NFC Tag", "04beef03")
        app.tap("Look Up")
        app.waitFor("Torch 7")
        app.tap("Check In / Out")
        app.waitFor("Non Head Office contact")
        app.tap("Check Out")
        // Check Out with neither an officer nor a name is refused with this message.
        app.waitFor("Select an officer, or enter a name for who this asset is going to/from.")
        type("Name", "Dana Contractor")
        // A +44 number with spaces is refused by the mobile check, even though it has a name.
        type("Mobile", "+44 7123 456789")
        app.tap("Check Out")
        app.waitFor("Enter a valid UK mobile number (e.g. 07123456789).")
        // No movement for asset 903 means both refusals stopped the request before it reached the
        // server.
        assertEquals(0, server.assetMovements.values.count { it.assetId == 903 })
    }
}
