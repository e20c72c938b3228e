package uk.co.dorvevan.cis.cis.next.ui.assetmanager

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Locale.US keeps the formatted digits ASCII whatever the device locale. The pattern has no zone
 * offset.
 */
private val ISO_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
