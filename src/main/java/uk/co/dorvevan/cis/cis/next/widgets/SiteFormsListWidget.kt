/*
 * Shows a home-screen list of site form titles with a Refresh control, loading its state from
 * SiteFormsWidgetData before anything is composed. The state is either signed out or a loaded list
 * with a flag saying it came from the cache. Content draws a note for each of those cases and at
 * most SHOWN_FORMS titles. The frame and every title share one intent that opens the site forms
 * screen, while the header's Refresh runs RefreshSiteFormsWidgetAction. The companion's refresh
 * triggers a redraw, and each redraw runs provideGlance again and reloads the data.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import uk.co.dorvevan.cis.cis.next.MainActivity

/** How many forms the widget lists; the rest are a tap away in the app. */
private const val SHOWN_FORMS = 6

/** The user's site forms from [SiteFormsWidgetData]; a tap on a form or the widget opens the site forms list. */
class SiteFormsListWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Read once per provideGlance, outside provideContent, so the composition shows a
        // snapshot; fresh data needs another update, such as one from refresh.
        val state = SiteFormsWidgetData.load(context)
        provideContent { Content(state) }
    }

    @Composable
    private fun Content(state: SiteFormsWidgetState) {
        val open = actionStartActivity(
            Intent(LocalContext.current, MainActivity::class.java).apply {
                // No form id goes on the intent, so a tap on any title lands on the same list
                // screen as a tap on the frame.
                putExtra(EXTRA_WIDGET_TARGET, "siteForms")
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            },
        )
        WidgetSurface(modifier = GlanceModifier.clickable(open)) {
            Column(modifier = GlanceModifier.fillMaxSize()) {
                WidgetHeader("Site forms", actionRunCallback<RefreshSiteFormsWidgetAction>())
                when (state) {
                    SiteFormsWidgetState.LoggedOut -> WidgetNote("Sign in to see your site forms")
                    is SiteFormsWidgetState.Loaded -> {
                        // The cache note and the empty note are checked separately, so an empty
                        // list read from the cache shows both lines.
                        if (state.fromCache) WidgetNote("Offline · saved list")
                        if (state.forms.isEmpty()) WidgetNote("No site forms")
                        // With 9 forms, take(6) draws the first six; with 3 forms it draws all
                        // three.
                        state.forms.take(SHOWN_FORMS).forEach { form ->
                            Text(
                                form.title,
                                modifier = GlanceModifier.padding(vertical = 3.dp).clickable(open),
                                style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium),
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {
        /** Redraws every placed instance, each reloading its list. */
        suspend fun refresh(context: Context) {
            // A new instance is enough, because updateAll acts on every placed widget of this
            // class rather than on the object it is called on.
            SiteFormsListWidget().updateAll(context)
        }
    }
}
