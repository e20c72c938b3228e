package uk.co.dorvevan.cis.cis.next

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import uk.co.dorvevan.cis.cis.next.testing.TestBackend

/**
 * The README's start command: the host's part. Robolectric hosts the app (its Application is
 * TestCisPatrolApplication, which starts the stubs/ backend and sets cis.api.baseUrl), launches
 * MainActivity, prints the texts on screen and writes target/start-screen.png. Not part of the
 * test suite: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        println("Backend stand-in at ${TestBackend.server.baseUrl}")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        compose.waitUntil(10_000) { compose.onAllNodes(texts).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        compose.onAllNodes(texts).fetchSemanticsNodes().forEach { node ->
            println("screen: " + node.config[SemanticsProperties.Text].joinToString(" "))
        }
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/start-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        }
        scenario.close()
    }
}
