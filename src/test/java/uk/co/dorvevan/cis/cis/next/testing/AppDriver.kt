package uk.co.dorvevan.cis.cis.next.testing

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import uk.co.dorvevan.cis.cis.next.MainActivity
import uk.co.dorvevan.cis.cis.next.data.forms.FormsPhotoFiles
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule
import uk.co.dorvevan.cis.cis.next.data.session.SessionEvents
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.nfc.NfcTagBus

/** Drives MainActivity against the backend stand-in as a person would; [close] after each test. */
class AppDriver(val compose: ComposeTestRule) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val server get() = TestBackend.server
    var scenario: ActivityScenario<MainActivity>? = null

    fun start() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** Stores a session as a sign-in would, before the app starts. */
    fun storeSession(username: String = "officer", password: String = "patrol123"): String = runBlocking {
        val user = TestBackend.login(username, password)
        SessionManager(context).onLoginSuccess(user)
        NetworkModule.authToken = null
        user.token
    }

    /** Starts the app signed in as [username] and waits for home. */
    fun startSignedIn(username: String = "officer", password: String = "patrol123") {
        storeSession(username, password)
        start()
        waitFor("Profile")
    }

    fun waitFor(text: String, timeoutMillis: Long = 10_000) = try {
        compose.waitUntil(timeoutMillis) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        // What the screen showed instead, for the report.
        val shown = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text].map { t -> t.text } }
        throw AssertionError("\"$text\" did not show; the screen showed $shown", e)
    }

    fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    fun button(label: String) = compose.onNode(hasClickAction() and hasText(label))
    fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Role))
    /** Clicks through semantics, for controls that may sit past the small test screen's edge. */
    fun tap(label: String, substring: Boolean = false) {
        compose.onNode(hasClickAction() and hasText(label, substring)).performSemanticsAction(SemanticsActions.OnClick)
    }
    /** Taps a form's [label] button (Next by default) and lets the screen settle. */
    fun next(label: String = "Next") {
        tap(label)
        compose.waitForIdle()
    }

    fun help(guideTitle: String) = compose.onNode(hasClickAction() and hasContentDescription("$guideTitle guide"))

    /** From home, Start Patrol: the patrol start screen with its lists loaded. */
    fun openPatrolStart() {
        waitFor("Upcoming Duties")
        button("Start Patrol").performScrollTo().performClick()
        waitFor("Confirm")
    }

    /** Opens the picker behind [field], picks [item] and waits for the field to show it. */
    fun pick(field: String, item: String) {
        tap(field)
        waitFor(item)
        tap(item)
        waitFor(item)
    }

    fun confirmPin(pin: String) {
        // The PIN is the screen's only text field once the pickers are closed.
        compose.onNode(hasSetTextAction()).performTextReplacement(pin)
        button("Confirm").performScrollTo().performClick()
    }

    /** From home: a patrol session for [site] and [officer], then [patrol] from the site's list. */
    fun openPatrol(site: String, officer: String, pin: String, patrol: String) {
        openPatrolStart()
        pick("Select site", site)
        pick("Select officer", officer)
        confirmPin(pin)
        waitFor(patrol)
        button(patrol).performClick()
        waitFor("End Patrol")
    }

    /** A tag read by the device's NFC reader, as MainActivity hands it on. */
    fun scanTag(hex: String) {
        val id = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The platform builds this Tag when the reader sees a card (its factory is hidden API).
        val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
            .invoke(null, id, intArrayOf(1), arrayOf(Bundle()), 0L) as Tag
        NfcTagBus.emit(tag)
        compose.waitForIdle()
    }

    /** The host's camera: answers the app's capture request by writing [picture] to its file. */
    fun takePicture(picture: ByteArray = byteArrayOf(1, 2, 3)) {
        scenario!!.onActivity { main ->
            val request = shadowOf(main).nextStartedActivityForResult
            check(request.intent.action == MediaStore.ACTION_IMAGE_CAPTURE)
            val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            File(FormsPhotoFiles.dir(main), output.lastPathSegment!!).writeBytes(picture)
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        compose.waitForIdle()
    }

    /** The system Back, as the activity's dispatcher hands it to the screen on top. */
    fun pressBack() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    fun close() {
        // Runs what is posted to the main thread (such as Compose's snapshot notifications after
        // a widget is drawn) before the host clears its queue, which would leave them lost.
        shadowOf(Looper.getMainLooper()).idle()
        scenario?.close()
        // The session store outlives a test in this process, as it outlives an activity.
        runBlocking { SessionManager(context).clearSession() }
        TestBackend.reset()
        SessionEvents.consumeLoginNotice()
    }
}
