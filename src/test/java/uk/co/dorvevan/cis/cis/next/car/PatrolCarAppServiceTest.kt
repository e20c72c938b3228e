/*
 * Checks the car app service from two sides: how the package manager finds it through the
 * manifest, and what its first screen builds when a session starts. The session test uses the car
 * testing library. A TestCarContext and a SessionController moved to CREATED make the session push
 * its first screen, and the TestScreenManager then exposes that screen so its template can be
 * inspected.
 */
package uk.co.dorvevan.cis.cis.next.car

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.car.app.model.Action
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The car app service as a car's host finds and drives it. */
@RunWith(RobolectricTestRunner::class)
class PatrolCarAppServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun theManifestDeclaresTheServiceAndItsCarMetaData() {
        // Exactly one service must answer the car app service action; single() throws if none or
        // several match.
        val services = context.packageManager.queryIntentServices(Intent("androidx.car.app.CarAppService"), 0)
        assertEquals(PatrolCarAppService::class.java.name, services.single().serviceInfo.name)
        val meta = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        // The minimum car API level is read back from the application's meta-data and must be 7.
        assertEquals(7, meta.getInt("androidx.car.app.minCarApiLevel"))
        assertTrue(meta.containsKey("com.google.android.gms.car.application"))
    }

    @Test fun aSessionOpensOnTheListOfPatrolsDue() {
        val service = Robolectric.setupService(PatrolCarAppService::class.java)
        val carContext = TestCarContext.createCarContext(context)
        // Moving to CREATED runs the session's creation, which leaves PatrolDueScreen on top of
        // the screen stack.
        SessionController(service.onCreateSession(), carContext, Intent()).moveToState(Lifecycle.State.CREATED)

        val screen = carContext.getCarService(TestScreenManager::class.java).top as PatrolDueScreen
        val template = screen.onGetTemplate() as ListTemplate
        assertEquals("CIS Patrol", template.header!!.title.toString())
        assertEquals(Action.APP_ICON, template.header!!.startHeaderAction)
        val rows = template.singleList!!.items.map { it as Row }
        // Five rows titled Patrol 1 to Patrol 5, in that order; the first has a single text line
        // showing its due time.
        assertEquals((1..5).map { "Patrol $it" }, rows.map { it.title.toString() })
        assertEquals("Due at 09:00", rows.first().texts.single().toString())
        rows.forEach { assertNotNull(it.image) }
    }
}
