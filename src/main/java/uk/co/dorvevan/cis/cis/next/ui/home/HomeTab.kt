/*
 * Lists the five home tab values, with ordinals following declaration order.
 */
package uk.co.dorvevan.cis.cis.next.ui.home

enum class HomeTab { PATROLS, FORMS, ASSETS, POST_ROOM, PROFILE }
