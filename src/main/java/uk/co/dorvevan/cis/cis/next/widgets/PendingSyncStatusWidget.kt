/*
 * Glance home-screen widget showing how many patrol records are waiting to upload; the count is
 * read from the app's database once per update. provideGlance reads the count before
 * provideContent, so the content receives a plain Int that stays the same until the next redraw.
 * Calling refresh redraws every placed instance. A tap starts MainActivity with an extra naming
 * the uploads target.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import kotlinx.coroutines.flow.first
import uk.co.dorvevan.cis.cis.next.CisPatrolApplication
import uk.co.dorvevan.cis.cis.next.MainActivity

/** How many patrol records are still waiting to upload; a tap opens the uploads screen. */
class PendingSyncStatusWidget : GlanceAppWidget() {

    /**
     * Glance calls this for each widget instance it updates, so every refresh() reads the queue
     * again.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val pending = pendingCount(context)
        // The content closes over the count read above and does not watch the database itself.
        provideContent { Content(pending) }
    }

    @Composable
    private fun Content(pending: Int) {
        val context = LocalContext.current
        // The value "pendingUploads" travels in the extra under EXTRA_WIDGET_TARGET.
        val openIntent = Intent(context, MainActivity::class.java).apply {
            putExtra(EXTRA_WIDGET_TARGET, "pendingUploads")
            // With FLAG_ACTIVITY_SINGLE_TOP, if MainActivity is already on top of its task, it
            // receives this intent instead of a new instance being created.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        WidgetSurface(modifier = GlanceModifier.clickable(actionStartActivity(openIntent))) {
            Column(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Patrol uploads", style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 12.sp))
                // Zero reads "All synced", and any other count, such as 3, reads "3 waiting".
                Text(
                    if (pending == 0) "All synced" else "$pending waiting",
                    style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
    }

    /**
     * In pendingCount, a null anywhere in the chain (a context that is not CisPatrolApplication,
     * or a missing database or DAO) gives 0, which shows as "All synced". first() takes the flow's
     * current rows and then stops collecting.
     */
    companion object {
        /** The records of the offline queue not yet uploaded, as the uploads screen lists them. */
        suspend fun pendingCount(context: Context): Int =
            (context.applicationContext as? CisPatrolApplication)?.database?.patrolDao()?.observeUploadRows()?.first()?.size ?: 0

        /** Redraws every placed instance, each reloading the count. */
        suspend fun refresh(context: Context) {
            // updateAll runs provideGlance for every instance, so each one reads pendingCount
            // again.
            PendingSyncStatusWidget().updateAll(context)
        }
    }
}
