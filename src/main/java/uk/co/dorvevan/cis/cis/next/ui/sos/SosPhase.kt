/*
 * Lists the three SOS phases, declared as idle, holding, activated.
 */
package uk.co.dorvevan.cis.cis.next.ui.sos

enum class SosPhase {
    IDLE,
    HOLDING,
    ACTIVATED
}
