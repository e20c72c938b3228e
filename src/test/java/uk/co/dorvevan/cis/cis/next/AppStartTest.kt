package uk.co.dorvevan.cis.cis.next

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StubBackend
import uk.co.dorvevan.cis.cis.next.data.device.InstallId
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule
import uk.co.dorvevan.cis.cis.next.data.session.SessionEvents
import uk.co.dorvevan.cis.cis.next.data.session.SessionManager
import uk.co.dorvevan.cis.cis.next.testing.TestBackend

/** The app as its host starts it: MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server get() = TestBackend.server
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() {
        scenario?.close()
        // The session store outlives a test in this process, as it outlives an activity.
        runBlocking { SessionManager(context).clearSession() }
        TestBackend.reset()
        SessionEvents.consumeLoginNotice()
    }

    private fun start() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun signInButton() = compose.onNode(hasClickAction() and hasText("Sign in"))
    private fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Role))

    private fun signIn(username: String, password: String) {
        field("Username").performTextInput(username)
        field("Password").performTextInput(password)
        signInButton().performClick()
    }

    /** Stores a session as a sign-in would, before the app starts. */
    private fun storeSession(): String = runBlocking {
        val user = TestBackend.login()
        SessionManager(context).onLoginSuccess(user)
        NetworkModule.authToken = null
        user.token
    }

    @Test fun startShowsLoginAndSignInReachesHomeWithTheUsersTabs() {
        start()
        waitFor("Username")
        signIn("officer", "patrol123")

        waitFor("Profile")
        tab("Patrols").assertIsEnabled()
        tab("Forms").assertIsEnabled()
        tab("Assets").assertIsNotEnabled()
        waitFor("Upcoming Duties")
    }

    @Test fun emptyFieldsAndAWrongPasswordAreRefused() {
        start()
        waitFor("Username")
        signInButton().performClick()
        compose.onNodeWithText("Username and password are required.").assertExists()

        signIn("officer", "wrong")
        waitFor("Invalid username or password.")
        compose.onNodeWithText("Profile").assertDoesNotExist()
    }

    @Test fun aStoredValidSessionStartsOnHome() {
        storeSession()
        start()
        waitFor("Profile")
    }

    @Test fun aStoredExpiredSessionStartsOnLoginAndIsCleared() {
        server.tokenLifetimeSeconds = 0
        storeSession()
        start()
        waitFor("Username")
        assertNull(runBlocking { SessionManager(context).peekSession() })
    }

    @Test fun anExpiredSessionMetLaterReturnsToLoginWithTheNotice() {
        storeSession()
        start()
        waitFor("Profile")
        server.renewGraceSeconds = 0
        server.now = { Instant.now().plusSeconds(7_200) }

        runCatching { runBlocking { NetworkModule.apiService.listSitesV2() } }

        waitFor(SessionEvents.DEFAULT_EXPIRED_MESSAGE)
        field("Username").assertExists()
        assertNull(runBlocking { SessionManager(context).peekSession() })
    }

    @Test fun logOutReturnsToLoginAndDeregistersTheDevice() {
        storeSession()
        start()
        waitFor("Profile")
        server.devices[InstallId.value] = StubBackend.Device(1, "fcm-token", "Android")

        tab("Profile").performClick()
        waitFor("Log Out")
        compose.onNodeWithText("Log Out").performScrollTo().performClick()
        waitFor("Username")
        assertFalse(server.devices.containsKey(InstallId.value))
        assertNull(NetworkModule.authToken)
        assertNull(runBlocking { SessionManager(context).peekSession() })
        // Login is the only entry left, so Back leaves the app.
        scenario!!.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }
}
