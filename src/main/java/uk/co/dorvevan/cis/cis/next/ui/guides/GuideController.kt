package uk.co.dorvevan.cis.cis.next.ui.guides

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Plays one [Guide] at a time; its state is Compose state, so GuideOverlay follows it. */
class GuideController {
    var activeGuide by mutableStateOf<Guide?>(null)
        private set

    var stepIndex by mutableIntStateOf(0)
        private set

    /** Counts the guides started, so a restarted guide is told apart from the one before. */
    var session by mutableIntStateOf(0)
        private set

    val currentStep: GuideStep?
        get() = activeGuide?.steps?.getOrNull(stepIndex)

    /** Starts [guide] at the first step of [sectionId], or at its first step when that is null. */
    fun start(guide: Guide, sectionId: String?) {
        val first = if (sectionId == null) 0 else guide.steps.indexOfFirst { it.sectionId == sectionId }
        if (first < 0) return
        activeGuide = guide
        stepIndex = first
        session++
    }

    /** Moves to the next step; after the last one the guide ends. */
    fun nextStep() {
        val guide = activeGuide ?: return
        if (stepIndex < guide.steps.size - 1) stepIndex++ else dismiss()
    }

    fun previousStep() {
        if (activeGuide != null && stepIndex > 0) stepIndex--
    }

    /** Jumps to the first step after the current section; when none is left the guide ends. */
    fun skipCurrentSection() {
        val guide = activeGuide ?: return
        val section = currentStep?.sectionId
        val next = (stepIndex + 1 until guide.steps.size).firstOrNull { guide.steps[it].sectionId != section }
        if (next == null) dismiss() else stepIndex = next
    }

    fun dismiss() {
        activeGuide = null
        stepIndex = 0
    }
}
