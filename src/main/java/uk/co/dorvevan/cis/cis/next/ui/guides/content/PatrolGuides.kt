/*
 * Defines two fixed in-app guides for the patrol screens as plain data: one covers checkpoint
 * scanning and one covers the queue of scans waiting to upload. Each Guide bundles an id, a title,
 * its sections and an ordered list of steps. Every step names its section by sectionId and points
 * at a screen element through a targetKey string. The sectionId values used by each guide's steps
 * match ids declared in that guide's own sections list, so a new step must reuse or add a section.
 * No logic runs here, and the guides are built when PatrolGuides is first accessed.
 */
package uk.co.dorvevan.cis.cis.next.ui.guides.content

import uk.co.dorvevan.cis.cis.next.ui.guides.Guide
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideSection
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideStep

/**
 * Holds the guides as read-only vals, so callers share single instances rather than rebuilding
 * them.
 */
object PatrolGuides {

    /**
     * Checkpoint guide with four sections and six steps, with the sections listed in the order the
     * steps use them. The scan, NFC fallback and notes steps set optional = true, while the
     * progress, connectivity and end-patrol steps leave the flag unset. The targetKey values are
     * free text with a checkpoint. prefix, so a mistyped key still compiles.
     */
    val CHECKPOINT = Guide(
        id = "patrol.checkpoint",
        title = "Checkpoints",
        sections = listOf(
            GuideSection("progress", "Track your progress"),
            GuideSection("scan", "Scanning checkpoints"),
            GuideSection("notes", "Notes and photos"),
            GuideSection("finish", "Ending the patrol"),
        ),
        steps = listOf(
            GuideStep(
                sectionId = "progress",
                targetKey = "checkpoint.progress",
                title = "Your progress",
                description = "Shows how many checkpoints you've scanned out of the total for this patrol, updated as you go.",
            ),
            GuideStep(
                sectionId = "progress",
                targetKey = "checkpoint.connectivity",
                title = "Online or offline",
                description = "Shows whether you're connected. Scans made offline are saved on the phone and uploaded once you're back online. Tap it to force offline mode for testing.",
            ),
            GuideStep(
                sectionId = "scan",
                targetKey = "checkpoint.first-checkpoint",
                title = "Scan a checkpoint",
                description = "Hold your phone to the checkpoint's NFC tag to check in. Checkpoints unlock in order — a padlock means you need to scan the earlier ones first.",
                optional = true,
            ),
            GuideStep(
                sectionId = "scan",
                targetKey = "checkpoint.nfc-fallback",
                title = "No NFC on this device",
                description = "If your phone can't read NFC tags, tap a checkpoint row instead to check in there.",
                optional = true,
            ),
            GuideStep(
                sectionId = "notes",
                targetKey = "checkpoint.add-notes",
                title = "Add notes or photos",
                description = "Once a checkpoint's scanned, tap here to attach notes or photos before you move on to the next one.",
                optional = true,
            ),
            GuideStep(
                sectionId = "finish",
                targetKey = "checkpoint.end-patrol",
                title = "End the patrol",
                description = "Ends the patrol and saves your scans. If you haven't scanned every checkpoint you can still end early — you'll be asked why.",
            ),
        ),
    )

    /**
     * Upload guide with two sections and four steps whose targetKey values carry an uploads.
     * prefix. The offline-toggle and first-row steps are marked optional, and the count and
     * refresh steps are not. The three status steps come before the single queue step, following
     * the order of the sections list.
     */
    val PENDING_UPLOADS = Guide(
        id = "patrol.pending-uploads",
        title = "Patrol Uploads",
        sections = listOf(
            GuideSection("status", "Upload status"),
            GuideSection("queue", "The upload queue"),
        ),
        steps = listOf(
            GuideStep(
                sectionId = "status",
                targetKey = "uploads.count",
                title = "Waiting to upload",
                description = "How many checkpoint scans are still queued to reach The Hub — this drops to zero once everything's synced.",
            ),
            GuideStep(
                sectionId = "status",
                targetKey = "uploads.refresh",
                title = "Retry now",
                description = "Force a sync attempt straight away instead of waiting for the app to retry on its own.",
            ),
            GuideStep(
                sectionId = "status",
                targetKey = "uploads.offline-toggle",
                title = "Turn off offline mode",
                description = "Only shown if you've manually forced offline mode for testing — tap to switch back to normal so uploads can go through.",
                optional = true,
            ),
            GuideStep(
                sectionId = "queue",
                targetKey = "uploads.first-row",
                title = "A queued scan",
                description = "Each row is one scan still waiting to upload, with the patrol, checkpoint and the time it was originally scanned — not when it eventually syncs.",
                optional = true,
            ),
        ),
    )
}
