/*
 * Exercises GuideController on a guide of three sections holding four steps in order: a1, a2, b1,
 * c1. start begins at a section's first step. nextStep and skipCurrentSection move forward and end
 * the guide once past the last step, previousStep stops at index 0, and each start raises the
 * session counter.
 */
package uk.co.dorvevan.cis.cis.next.ui.guides

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GuideControllerTest {
    private val guide = Guide(
        id = "g", title = "G",
        sections = listOf(GuideSection("a", "A"), GuideSection("b", "B"), GuideSection("c", "C")),
        steps = listOf(
            GuideStep("a", "a1", "A1", ""), GuideStep("a", "a2", "A2", ""),
            GuideStep("b", "b1", "B1", ""), GuideStep("c", "c1", "C1", ""),
        ),
    )
    private val controller = GuideController()

    @Test fun startsAtTheChosenSectionAndWalksToTheEnd() {
        // Section b begins at index 2 of the flat step list, so b1 is current.
        controller.start(guide, "b")
        assertEquals("b1", controller.currentStep?.targetKey)
        controller.nextStep()
        assertEquals("c1", controller.currentStep?.targetKey)
        // Moving past c1, the last step, clears both the guide and the current step.
        controller.nextStep()
        assertNull(controller.activeGuide)
        assertNull(controller.currentStep)
    }

    @Test fun backStopsAtTheFirstStepAndARestartIsANewSession() {
        controller.start(guide, null)
        val first = controller.session
        // At index 0, previousStep leaves the index at 0.
        controller.previousStep()
        assertEquals(0, controller.stepIndex)
        controller.nextStep()
        controller.previousStep()
        assertEquals("a1", controller.currentStep?.targetKey)
        controller.start(guide, null)
        // The session counter rises by one on each start, even for the same guide.
        assertEquals(first + 1, controller.session)
    }

    @Test fun skipJumpsPastTheSectionAndEndsAfterTheLast() {
        controller.start(guide, "a")
        // From a1, skipping passes both a steps and lands on b1.
        controller.skipCurrentSection()
        assertEquals("b1", controller.currentStep?.targetKey)
        controller.start(guide, "c")
        // c is the last section, so skipping it ends the guide.
        controller.skipCurrentSection()
        assertNull(controller.activeGuide)
    }

    @Test fun dismissEndsTheGuide() {
        controller.start(guide, "b")
        controller.dismiss()
        assertNull(controller.currentStep)
        // Besides clearing the step, dismiss resets the index to 0.
        assertEquals(0, controller.stepIndex)
    }
}
