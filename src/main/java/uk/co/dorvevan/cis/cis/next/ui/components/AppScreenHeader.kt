package uk.co.dorvevan.cis.cis.next.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.dorvevan.cis.cis.next.ui.guides.Guide
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideHelpButton
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavy
import uk.co.dorvevan.cis.cis.next.ui.theme.textOnNavyMuted

/**
 * The navy top bar of a screen: back arrow, title, optional subtitle, the screen's own [actions]
 * and, when a [guide] is given, the help button that starts its guided tour.
 */
@Composable
fun AppScreenHeader(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    guide: Guide? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(navyPrimary)
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textOnNavy)
        }
        Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
            Text(
                text = title,
                color = textOnNavy,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = textOnNavyMuted,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        actions()
        if (guide != null) GuideHelpButton(guide)
    }
}
