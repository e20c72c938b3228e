package uk.co.dorvevan.cis.cis.next.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The notification channel that patrol duty reminders are posted on. */
object PatrolDutyNotifications {
    const val CHANNEL_ID = "patrol_duty_reminders"

    /** Creates the channel; creating an existing channel again only updates its name. */
    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Patrol duty reminders", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Reminders before each scheduled patrol duty"
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
