package uk.co.dorvevan.cis.cis.next.car

import android.content.Intent
import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/** The car's entry point: each session opens on [PatrolDueScreen]. */
class PatrolCarAppService : CarAppService() {

    // The code names no hosts of its own, so the library's own list is allowed.
    override fun createHostValidator(): HostValidator =
        HostValidator.Builder(applicationContext)
            .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
            .build()

    override fun onCreateSession(): Session = object : Session() {
        override fun onCreateScreen(intent: Intent): Screen = PatrolDueScreen(carContext)
    }
}

/**
 * Fixed sample patrols listed on [PatrolDueScreen].
 */
internal val demoPatrols = listOf(
    DemoPatrol("Patrol 1", "09:00"),
    DemoPatrol("Patrol 2", "10:00"),
    DemoPatrol("Patrol 3", "11:30"),
    DemoPatrol("Patrol 4", "13:00"),
    DemoPatrol("Patrol 5", "15:00"),
)
