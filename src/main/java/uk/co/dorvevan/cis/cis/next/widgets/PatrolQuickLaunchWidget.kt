/*
 * Configures the shared QuickLaunchWidget base with a patrol target key, a "Start Patrol" label
 * and a drawable icon.
 */
package uk.co.dorvevan.cis.cis.next.widgets

import uk.co.dorvevan.cis.cis.next.R

class PatrolQuickLaunchWidget : QuickLaunchWidget() {
    override val target: String = "patrol"
    override val label: String = "Start Patrol"
    override val iconRes: Int = R.drawable.ic_widget_patrol
}
