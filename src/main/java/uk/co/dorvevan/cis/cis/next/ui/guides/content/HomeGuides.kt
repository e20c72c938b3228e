/*
 * Defines the guides for the home tabs, the profile screen, the forms and asset menus, and patrol
 * start and list, as Guide values on a singleton object. Two private values, one section and two
 * steps, are appended to the Patrols, Forms and Assets tab guides. The shared section goes last in
 * each guide's section list, and its steps are joined with + after the tab's own steps, so the two
 * line up. Every other guide uses only its own sections and steps. Nothing is computed beyond
 * those list joins.
 */
package uk.co.dorvevan.cis.cis.next.ui.guides.content

import uk.co.dorvevan.cis.cis.next.ui.guides.Guide
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideSection
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideStep

/**
 * Properties initialise top to bottom on first access to HomeGuides, and that order matters here
 * because the tab guides read the private values above them.
 */
object HomeGuides {

    /**
     * The same GuideSection instance is placed in three guides. Its id "navigate" is what the
     * shared steps below name as their section.
     */
    private val NAVIGATE_SECTION = GuideSection("navigate", "Move around the app")
    /**
     * The named arguments here show the order the other steps pass positionally: sectionId,
     * targetKey, title, description. These steps write "navigate" as a separate literal, so it
     * must be kept equal to NAVIGATE_SECTION's id. This value must stay above the tab guides that
     * join it in.
     */
    private val NAVIGATE_STEPS = listOf(
        GuideStep(
            sectionId = "navigate",
            targetKey = "home.tabs",
            title = "Switch between areas",
            description = "Patrols, Forms and Assets each live on their own tab. A greyed-out tab is a feature your account doesn't have turned on yet.",
        ),
        GuideStep(
            sectionId = "navigate",
            targetKey = "home.tab-profile",
            title = "Your profile",
            description = "Notifications, Support, patrol upload status and Log Out all live under Profile.",
        ),
    )

    /**
     * The steps are joined with + into a new list: three own steps plus the two shared ones make
     * five, with the navigate steps last. Two start steps have the same title and text but
     * different target keys, home.start-patrol and home.landing-cta.
     */
    val PATROLS_TAB = Guide(
        id = "home.patrols",
        title = "Patrols",
        sections = listOf(
            GuideSection("duties", "Your upcoming duties"),
            GuideSection("start", "Start a patrol"),
            NAVIGATE_SECTION,
        ),
        steps = listOf(
            GuideStep("duties", "home.upcoming-duties", "Upcoming duties", "Patrol duties scheduled for you are listed here with their site and due time. You'll also get a reminder notification before each one.", true),
            GuideStep("start", "home.start-patrol", "Start a patrol", "Tap Start Patrol to choose your site, confirm who you are with your PIN and see that site's patrols.", true),
            GuideStep("start", "home.landing-cta", "Start a patrol", "Tap Start Patrol to choose your site, confirm who you are with your PIN and see that site's patrols.", true),
        ) + NAVIGATE_STEPS,
    )

    /**
     * One own step plus the two shared steps gives three. The target key home.landing-cta is also
     * used in PATROLS_TAB and ASSETS_TAB, each time with different text.
     */
    val FORMS_TAB = Guide(
        id = "home.forms",
        title = "Forms",
        sections = listOf(
            GuideSection("open", "Open Forms"),
            NAVIGATE_SECTION,
        ),
        steps = listOf(
            GuideStep("open", "home.landing-cta", "Open Forms", "Site Forms, Company Forms, Incident Reports and Duty Manager Logs are all inside. Tap Open Forms to see the ones available to you."),
        ) + NAVIGATE_STEPS,
    )

    /**
     * Built the same way as FORMS_TAB: one open step, then the shared navigate section and steps,
     * for three steps in total.
     */
    val ASSETS_TAB = Guide(
        id = "home.assets",
        title = "Asset Manager",
        sections = listOf(
            GuideSection("open", "Open Asset Manager"),
            NAVIGATE_SECTION,
        ),
        steps = listOf(
            GuideStep("open", "home.landing-cta", "Open Asset Manager", "Scan an asset's NFC tag or QR code, check it in or out, or browse the full asset list."),
        ) + NAVIGATE_STEPS,
    )

    /**
     * Eight steps in four sections, ordered account, help, settings, logout. Of the four settings
     * steps, all but the first pass true.
     */
    val PROFILE = Guide(
        id = "home.profile",
        title = "Profile",
        sections = listOf(
            GuideSection("account", "Your account"),
            GuideSection("help", "Notifications & support"),
            GuideSection("settings", "Settings & logs"),
            GuideSection("logout", "Logging out"),
        ),
        steps = listOf(
            GuideStep("account", "profile.account", "Your account", "Your name and officer code as set up on The Hub. If either looks wrong, ask your manager to update your details on the web app."),
            GuideStep("help", "profile.notifications", "Notifications", "Patrol duty reminders from the last 7 days. Tap one to jump straight to that patrol."),
            GuideStep("help", "profile.support", "Support", "Raise a request with the technical support team straight from the app."),
            GuideStep("settings", "profile.settings", "Settings", "Expand this to reach Patrol Uploads, the Error Log and the Audit Log."),
            GuideStep("settings", "profile.patrol-uploads", "Patrol Uploads", "Scans and photos taken while offline queue here and upload on their own once you're back online — check here if something looks stuck.", true),
            GuideStep("settings", "profile.error-log", "Error Log", "Errors captured on this device. Worth mentioning when you contact support.", true),
            GuideStep("settings", "profile.audit-log", "Audit Log", "Every checkpoint point added from this device.", true),
            GuideStep("logout", "profile.logout", "Log out", "Sign out when you're finished, especially on a shared device — the next officer needs to log in as themselves."),
        ),
    )

    /**
     * Its id starts with "forms" but it is defined in HomeGuides. Two target keys,
     * forms.incident-report and forms.duty-manager-log, are the same strings as the ids of two
     * FormsGuides guides. They are separate literals, though, so renaming one does not rename the
     * other.
     */
    val FORMS_MENU = Guide(
        id = "forms.menu",
        title = "Forms",
        sections = listOf(
            GuideSection("site", "Site Forms"),
            GuideSection("company", "Company Forms"),
            GuideSection("reports", "Incident & duty manager reports"),
        ),
        steps = listOf(
            GuideStep("site", "forms.site-forms", "Site Forms", "Forms built for the sites you work on. Open one to fill it in, or to review a response you've already submitted."),
            GuideStep("company", "forms.company-forms", "Company Forms", "Company-wide forms such as questionnaires and returns. Same idea — open one to complete it."),
            GuideStep("reports", "forms.incident-report", "Incident Report", "Report an incident one question at a time. It's saved to The Hub as you go, so photos and notes can be added afterwards.", true),
            GuideStep("reports", "forms.duty-manager-log", "Duty Manager Log", "The standard site visit report, completed in four steps and finished with a signature.", true),
            GuideStep("reports", "forms.duty-manager-log-v2", "Duty Manager Log (V2)", "The same visit report, but with questions tailored to the site you choose.", true),
        ),
    )

    /**
     * Four steps: two under site, then one each under verify and go. None of them passes true.
     */
    val PATROL_START = Guide(
        id = "patrol.start",
        title = "Start a Patrol",
        sections = listOf(
            GuideSection("site", "Site & officer"),
            GuideSection("verify", "Verify it's you"),
            GuideSection("go", "Confirm"),
        ),
        steps = listOf(
            GuideStep("site", "patrolstart.site", "Choose your site", "Pick the site you're patrolling. Only sites you have access to are listed — search by name or code."),
            GuideStep("site", "patrolstart.officer", "Choose the officer", "Select your own name. This is who the patrol is recorded against."),
            GuideStep("verify", "patrolstart.pin", "Enter your PIN", "Your personal PIN proves it's really you. If you don't know it, ask your manager — it's set on your officer record in The Hub."),
            GuideStep("go", "patrolstart.confirm", "Confirm", "With site, officer and PIN filled in, tap Confirm to see this site's patrols."),
        ),
    )

    /**
     * Five steps in three sections. Only the patrols-card step passes true, and the tools section
     * holds three of the steps.
     */
    val PATROL_LIST = Guide(
        id = "patrol.list",
        title = "Patrols",
        sections = listOf(
            GuideSection("snap", "Snap Patrol"),
            GuideSection("patrols", "Your patrols"),
            GuideSection("tools", "Offline, refresh & switching"),
        ),
        steps = listOf(
            GuideStep("snap", "patrols.snap", "Snap Patrol", "Scan any checkpoint on this site, in any order, with no set route — handy for ad-hoc checks."),
            GuideStep("patrols", "patrols.first-patrol", "Your patrols", "Each card is a patrol route set up for this site, showing how many checkpoints it has. Closed patrols are marked. Tap one to start scanning.", true),
            GuideStep("tools", "patrols.connectivity", "Online or offline", "Shows whether you're connected. Scans made offline are saved on the phone and uploaded once you're back online. Tap it to force offline mode for testing."),
            GuideStep("tools", "patrols.refresh", "Refresh", "Reload this site's patrol list from The Hub."),
            GuideStep("tools", "patrols.switch", "Switch officer or site", "Go back and pick a different site or officer without logging out."),
        ),
    )

    /**
     * The scan step's target key, "assets.scan", is the same string as the id of AssetGuides.SCAN.
     * It is a separate literal, not a reference to that guide.
     */
    val ASSET_MENU = Guide(
        id = "assets.menu",
        title = "Asset Manager",
        sections = listOf(
            GuideSection("scan", "Scan an asset"),
            GuideSection("browse", "Browse all assets"),
        ),
        steps = listOf(
            GuideStep("scan", "assets.scan", "Scan an asset", "Hold the phone to an asset's NFC tag or scan its QR code to find it, check it in or out, or add it if it's new."),
            GuideStep("browse", "assets.all", "All assets", "Browse and edit the full asset list without scanning anything."),
        ),
    )
}
