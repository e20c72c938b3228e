/*
 * Draws a home-screen tile with an icon above a caption, and a tap starts MainActivity carrying
 * the subclass's target string as an extra. Subclasses supply target, label and iconRes.
 * provideGlance hands Content to Glance, and Content builds the launch intent from the
 * composition's context. The whole tile is wrapped in WidgetSurface with the click on that outer
 * frame, so any point of the tile opens the app.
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
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import uk.co.dorvevan.cis.cis.next.MainActivity

/**
 * A one-tap shortcut: [iconRes] above [label]; a tap opens MainActivity at [target]
 * (EXTRA_WIDGET_TARGET), which AppNavHost routes to its screen.
 */
abstract class QuickLaunchWidget : GlanceAppWidget() {
    /**
     * Read in Content on every composition and put on the launch intent as its only extra, so a
     * subclass can simply return a constant.
     */
    abstract val target: String
    abstract val label: String
    /**
     * A drawable resource id given to ImageProvider; the image has no content description, so
     * label is the only text a screen reader gets from the tile.
     */
    abstract val iconRes: Int

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Nothing is loaded before composing: the tile depends only on the three abstract values.
        provideContent { Content() }
    }

    @Composable
    private fun Content() {
        val openIntent = Intent(LocalContext.current, MainActivity::class.java).apply {
            putExtra(EXTRA_WIDGET_TARGET, target)
            // SINGLE_TOP lets a MainActivity already at the top of its task take the intent
            // through onNewIntent instead of stacking a second copy.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        WidgetSurface(modifier = GlanceModifier.clickable(actionStartActivity(openIntent))) {
            Column(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A fixed 36dp icon centred in the column; a null contentDescription keeps it out
                // of accessibility.
                Image(ImageProvider(iconRes), contentDescription = null, modifier = GlanceModifier.size(36.dp))
                Text(
                    label,
                    modifier = GlanceModifier.padding(top = 4.dp),
                    style = TextStyle(
                        color = GlanceTheme.colors.onSurface,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }
    }
}
