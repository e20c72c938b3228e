/*
 * Holds a login reply: user id, name, code, a token and a Boolean flag for each app feature.
 */
package uk.co.dorvevan.cis.cis.next.data.model

/**
 * Every field has a default (zero, empty string or false), so any can be omitted when constructing
 * it.
 */
data class LoginResponse(
    val id: Int = 0,
    val name: String = "",
    val code: String = "",
    val isAppUser: Boolean = false,
    val isAppUserV2: Boolean = false,
    val isAppUserIM: Boolean = false,
    val isAppUserPatrol: Boolean = false,
    val isAppAssetManager: Boolean = false,
    val isAppUserPatrolLearnMode: Boolean = false,
    val isDm1App: Boolean = false,
    val isDm2App: Boolean = false,
    val isSiteForms: Boolean = false,
    val isFormsApp: Boolean = false,
    val token: String = ""
)
