package uk.co.dorvevan.cis.cis.next.ui.forms.dutymanager

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import uk.co.dorvevan.cis.cis.next.ui.forms.components.StepProgressHeader
import uk.co.dorvevan.cis.cis.next.ui.guides.Guide
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideHelpButton
import uk.co.dorvevan.cis.cis.next.ui.guides.guideAnchor
import uk.co.dorvevan.cis.cis.next.ui.theme.DeepBlue
import uk.co.dorvevan.cis.cis.next.ui.theme.navyPrimary

/**
 * One step of the duty manager log: its progress header with the guide's help button, the
 * step's scrolling content, and its actions below.
 */
@Composable
fun DutyManagerStepScaffold(
    title: String,
    stepIndex: Int,
    stepCount: Int,
    actions: @Composable () -> Unit,
    guide: Guide,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(navyPrimary, DeepBlue))),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 20.dp, end = 8.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StepProgressHeader(title, stepIndex, stepCount, Modifier.weight(1f).guideAnchor("dutymanager.progress"))
            GuideHelpButton(guide)
        }
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            content = content,
        )
        Box(Modifier.fillMaxWidth().padding(20.dp)) { actions() }
    }
}

/** The content of [stepKey], sliding in from the side it moves towards when the key changes. */
@Composable
fun AnimatedStepContent(
    stepKey: Int,
    goingForward: Boolean,
    content: @Composable () -> Unit,
) {
    AnimatedContent(
        targetState = stepKey,
        transitionSpec = {
            val direction = if (goingForward) 1 else -1
            slideInHorizontally { width -> direction * width } togetherWith slideOutHorizontally { width -> -direction * width }
        },
        label = "dutyManagerStep",
    ) { content() }
}
