/*
 * Renders two texts tagged with guideAnchor keys beside a GuideOverlay. The controller and anchor
 * registry are supplied both as composition locals and as overlay arguments, and the guide is
 * driven through the overlay's own buttons. It checks that the step counter and description follow
 * the controller, and that Finish on the last step closes both the overlay and the guide.
 */
package uk.co.dorvevan.cis.cis.next.ui.guides

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuideOverlayTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun overlayWalksTheAnchoredStepsAndCloses() {
        val controller = GuideController()
        val anchors = GuideAnchorRegistry()
        val guide = Guide(
            "demo", "Demo", listOf(GuideSection("s", "S")),
            listOf(
                GuideStep("s", "first", "Step one", "Points at the first element"),
                GuideStep("s", "second", "Step two", "Points at the second element"),
            ),
        )
        compose.setContent {
            CompositionLocalProvider(LocalGuideAnchors provides anchors, LocalGuideController provides controller) {
                Column {
                    // Anchor keys equal the two steps' target keys, first and second.
                    Text("First element", Modifier.guideAnchor("first"))
                    Text("Second element", Modifier.guideAnchor("second"))
                }
                GuideOverlay(controller, anchors)
            }
        }
        // Started after the first composition settles, so both anchored texts are laid out before
        // the overlay shows step 1.
        compose.runOnIdle { controller.start(guide, null) }

        // The counter shows the one-based step number out of the guide's two steps.
        compose.onNodeWithText("STEP 1 OF 2").assertExists()
        compose.onNodeWithText("Points at the first element").assertExists()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("STEP 2 OF 2").assertExists()
        // On the last step the forward button reads Finish instead of Next.
        compose.onNodeWithText("Finish").performClick()

        compose.onNodeWithText("STEP 2 OF 2").assertDoesNotExist()
        assertNull(controller.activeGuide)
    }
}
