/*
 * Declares four single-section help guides for the profile area, covering support requests,
 * notifications, the error log and the audit log. Each is immutable Guide data whose steps refer
 * back to their section by sectionId and to a screen element by a targetKey string.
 */
package uk.co.dorvevan.cis.cis.next.ui.guides.content

import uk.co.dorvevan.cis.cis.next.ui.guides.Guide
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideSection
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideStep

object ProfileGuides {

    /**
     * Support guide with one section and three non-optional steps for subject, description and
     * submit, listed in that order.
     */
    val SUPPORT = Guide(
        id = "profile.support",
        title = "Support",
        sections = listOf(GuideSection("request", "Raise a request")),
        steps = listOf(
            GuideStep(
                sectionId = "request",
                targetKey = "support.subject",
                title = "Subject",
                description = "A short summary of the issue — this is what technical support sees first.",
            ),
            GuideStep(
                sectionId = "request",
                targetKey = "support.description",
                title = "Description",
                description = "Explain what's happening in as much detail as you can — what you were doing, what you expected, and what happened instead.",
            ),
            GuideStep(
                sectionId = "request",
                targetKey = "support.submit",
                title = "Submit",
                description = "Sends the request straight to technical support, who'll get back to you.",
            ),
        ),
    )

    /**
     * Holds a single optional step whose targetKey names the first notification entry rather than
     * the list as a whole.
     */
    val NOTIFICATIONS = Guide(
        id = "profile.notifications",
        title = "Notifications",
        sections = listOf(GuideSection("history", "Your notifications")),
        steps = listOf(
            GuideStep(
                sectionId = "history",
                targetKey = "notifications.first-notification",
                title = "Patrol duty reminders",
                description = "Each entry is a reminder sent for an upcoming patrol duty, with its site and when it was sent. Only the last 7 days are kept here.",
                optional = true,
            ),
        ),
    )

    /**
     * Error log guide with one optional step keyed to the first error entry. The section id "log"
     * also appears in AUDIT_LOG, and each guide keeps its own sections list.
     */
    val ERROR_LOG = Guide(
        id = "profile.error-log",
        title = "Error Log",
        sections = listOf(GuideSection("log", "Captured errors")),
        steps = listOf(
            GuideStep(
                sectionId = "log",
                targetKey = "errorlog.first-error",
                title = "Error entries",
                description = "Network failures and other app errors captured on this device, newest first. Worth mentioning when you contact support.",
                optional = true,
            ),
        ),
    )

    /**
     * Built like ERROR_LOG, with one section and one optional step pointing at the first audit
     * entry.
     */
    val AUDIT_LOG = Guide(
        id = "profile.audit-log",
        title = "Audit Log",
        sections = listOf(GuideSection("log", "Points added")),
        steps = listOf(
            GuideStep(
                sectionId = "log",
                targetKey = "auditlog.first-entry",
                title = "Audit entries",
                description = "Every checkpoint added to a patrol from this device — nothing else is recorded here.",
                optional = true,
            ),
        ),
    )
}
