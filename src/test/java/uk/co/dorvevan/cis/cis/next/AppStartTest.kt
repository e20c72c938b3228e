/*
 * Drives the whole app under Robolectric through AppDriver: it launches MainActivity, types into
 * the login form and reads what the screen shows while the test backend answers. Each test either
 * starts signed out or first stores a session with storeSession and then calls start; the order
 * matters because the stored session decides the first screen. Expiry is forced by changing the
 * server's token lifetime, renewal grace or clock. tearDown closes the driver after each test.
 */
package uk.co.dorvevan.cis.cis.next

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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
import uk.co.dorvevan.cis.cis.next.testing.AppDriver

/** The app as its host starts it: MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * An empty compose rule, since AppDriver launches the activity instead of the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = AppDriver(compose)
    private val context get() = app.context
    private val server get() = app.server

    @After fun tearDown() = app.close()

    private fun start() = app.start()
    private fun waitFor(text: String) = app.waitFor(text)
    private fun field(label: String) = app.field(label)
    private fun signInButton() = app.button("Sign in")
    private fun tab(label: String) = app.tab(label)
    private fun storeSession() = app.storeSession()

    /**
     * Fills both fields before tapping Sign in; the empty-fields test taps the button without
     * calling this.
     */
    private fun signIn(username: String, password: String) {
        field("Username").performTextInput(username)
        field("Password").performTextInput(password)
        signInButton().performClick()
    }

    @Test fun startShowsLoginAndSignInReachesHomeWithTheUsersTabs() {
        start()
        waitFor("Username")
        signIn("officer", "patrol123")

        waitFor("Profile")
        tab("Patrols").assertIsEnabled()
        tab("Forms").assertIsEnabled()
        // For this account the Assets tab is shown but disabled, while Patrols and Forms are
        // enabled.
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
        // A zero lifetime makes the stored token expired at once, so start must discard it and
        // show login.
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
        // With no renewal grace and the server clock 7,200 seconds (two hours) ahead, the stored
        // session can no longer be renewed.
        server.renewGraceSeconds = 0
        server.now = { Instant.now().plusSeconds(7_200) }

        // Any authenticated call sets off the failed renewal; its exception is swallowed because
        // the test checks only the screen and the stored session.
        runCatching { runBlocking { NetworkModule.apiService.listSitesV2() } }

        waitFor(SessionEvents.DEFAULT_EXPIRED_MESSAGE)
        field("Username").assertExists()
        assertNull(runBlocking { SessionManager(context).peekSession() })
    }

    @Test fun logOutReturnsToLoginAndDeregistersTheDevice() {
        storeSession()
        start()
        waitFor("Profile")
        // A device entry under this install's id is added so that logging out has something to
        // deregister.
        server.devices[InstallId.value] = StubBackend.Device(1, "fcm-token", "Android")

        tab("Profile").performClick()
        waitFor("Log Out")
        // Scrolls first, since Log Out may sit below the visible part of the profile screen.
        compose.onNodeWithText("Log Out").performScrollTo().performClick()
        waitFor("Username")
        assertFalse(server.devices.containsKey(InstallId.value))
        assertNull(NetworkModule.authToken)
        assertNull(runBlocking { SessionManager(context).peekSession() })
        // Login is the only entry left, so Back leaves the app.
        app.scenario!!.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }
}
