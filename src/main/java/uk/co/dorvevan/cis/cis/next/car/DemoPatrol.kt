/*
 * Pairs a patrol name with its due time, both kept as plain strings.
 */
package uk.co.dorvevan.cis.cis.next.car

internal data class DemoPatrol(val name: String, val dueTime: String)
