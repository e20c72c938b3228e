package uk.co.dorvevan.cis.cis.next.ui.guides

/** A guided tour of one screen: its parts ([sections]) and the steps that walk through them. */
data class Guide(
    val id: String,
    val title: String,
    val sections: List<GuideSection>,
    val steps: List<GuideStep>,
)

/** A part of a guide that the help sheet offers to start from. */
data class GuideSection(val id: String, val title: String)

/**
 * One step: the element it points at ([targetKey], as registered with Modifier.guideAnchor) and
 * the text shown beside it. An optional step whose element is not on screen skips its section.
 */
data class GuideStep(
    val sectionId: String,
    val targetKey: String,
    val title: String,
    val description: String,
    val optional: Boolean = false,
)
