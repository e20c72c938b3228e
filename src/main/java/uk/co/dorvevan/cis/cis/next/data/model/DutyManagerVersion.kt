package uk.co.dorvevan.cis.cis.next.data.model

// Duty Manager Form Version
enum class DutyManagerVersion {
    /**
     * Declaration order sets ordinal and compareTo, so keep V1 before V2.
     */
    V1,
    V2
}
