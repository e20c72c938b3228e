package uk.co.dorvevan.cis.cis.next.widgets

/**
 * Intent extra naming the screen a widget asks the app to open.
 */
const val EXTRA_WIDGET_TARGET = "widget_target"
