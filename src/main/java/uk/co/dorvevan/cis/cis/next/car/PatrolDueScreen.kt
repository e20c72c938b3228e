/*
 * Builds an Android for Cars list screen of demo patrols and their due times. Each time the host
 * asks for a template, onGetTemplate rebuilds the rows from demoPatrols and wraps them in a
 * ListTemplate. The template has a fixed title and an app-icon header.
 */
package uk.co.dorvevan.cis.cis.next.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat

import uk.co.dorvevan.cis.cis.next.R

class PatrolDueScreen(carContext: CarContext) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        // The icon is built once per call and shared by every row, not rebuilt for each patrol.
        val icon = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.cis_triple_logo_white)
        ).build()

        val rows = ItemList.Builder().apply {
            // Rows appear in the iteration order of demoPatrols, each showing the name as title
            // and the due time as text.
            demoPatrols.forEach { patrol ->
                addItem(
                    Row.Builder()
                        .setTitle(patrol.name)
                        .addText("Due at ${patrol.dueTime}")
                        .setImage(icon)
                        .build()
                )
            }
        }.build()

        // setSingleList suits one flat list with no sections.
        return ListTemplate.Builder()
            .setSingleList(rows)
            .setHeader(
                Header.Builder()
                    .setTitle("CIS Patrol")
                    .setStartHeaderAction(Action.APP_ICON)
                    .build()
            )
            .build()
    }
}
