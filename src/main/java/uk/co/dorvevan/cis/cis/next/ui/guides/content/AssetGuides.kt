/*
 * Defines four fixed walkthroughs for the asset screens as Guide values held on a singleton
 * object: scanning, the asset list, the add/edit form and check in/out. Each Guide lists its
 * sections, then its steps. Every step names its section by the same string used as that section's
 * id, and the steps run in the same order as the sections. A step's second argument is a target
 * key: a dotted string with a screen prefix. No logic runs here, and the values are built once.
 */
package uk.co.dorvevan.cis.cis.next.ui.guides.content

import uk.co.dorvevan.cis.cis.next.ui.guides.Guide
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideSection
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideStep

/**
 * Because this is an object, each Guide below is constructed once, the first time AssetGuides is
 * accessed, and every later reader gets that same instance.
 */
object AssetGuides {

    /**
     * Five steps across three sections: two under scan, one under manual and two under result.
     * Only the two result steps pass a fifth argument, true; the other steps leave it out.
     */
    val SCAN = Guide(
        id = "assets.scan",
        title = "Scan Asset",
        sections = listOf(
            GuideSection("scan", "Find the asset"),
            GuideSection("manual", "No tag to hand"),
            GuideSection("result", "What happens next"),
        ),
        steps = listOf(
            GuideStep("scan", "assetscan.nfc", "NFC scanning", "Hold your phone near the asset's NFC tag — scanning happens automatically the whole time this screen is open, no button needed."),
            GuideStep("scan", "assetscan.qr", "Scan a QR code", "No NFC tag, or prefer a barcode? Tap here to scan the asset's QR code or barcode instead."),
            GuideStep("manual", "assetscan.manual", "Enter a tag manually", "If scanning isn't working, type the NFC tag or QR code directly and tap Look Up."),
            GuideStep("result", "assetscan.result", "Asset found", "Its details, status and any check-out block show here. Edit it or check it in/out straight away.", true),
            GuideStep("result", "assetscan.notfound", "No match", "Nothing matches that tag — add it as a new asset with the scanned code already filled in.", true),
        ),
    )

    /**
     * All three target keys share the assetlist prefix. Only the asset-card step passes true, so
     * the two search-section steps are built without it.
     */
    val LIST = Guide(
        id = "assets.list",
        title = "All Assets",
        sections = listOf(
            GuideSection("search", "Find an asset"),
            GuideSection("list", "The asset list"),
        ),
        steps = listOf(
            GuideStep("search", "assetlist.search", "Search", "Search by name, serial number, type, supplier or tag — the list filters as you type."),
            GuideStep("search", "assetlist.refresh", "Refresh", "Reload the full asset list from The Hub."),
            GuideStep("list", "assetlist.first-asset", "Asset cards", "Each card shows the asset's name, status, type and site. Tap one to view or edit it.", true),
        ),
    )

    /**
     * Sections and steps are linked only by matching strings. If "details" or "save" is renamed in
     * one list but not the other, the steps name a section id this guide does not declare.
     */
    val FORM = Guide(
        id = "assets.form",
        title = "Add / Edit Asset",
        sections = listOf(
            GuideSection("details", "Asset details"),
            GuideSection("save", "Save"),
        ),
        steps = listOf(
            GuideStep("details", "assetform.name", "Name", "A short, recognisable name for the asset — this is what shows up in lists and search."),
            GuideStep("details", "assetform.type", "Type", "Pick the asset's type from the list set up on The Hub."),
            GuideStep("details", "assetform.supplier", "Supplier", "Who the asset was supplied by, if known."),
            GuideStep("details", "assetform.site", "Site", "The site this asset belongs to, or is currently held at."),
            GuideStep("save", "assetform.save", "Save", "Saves the asset to The Hub. Serial number, tags and description can always be filled in later."),
        ),
    )

    /**
     * The who, extra and confirm sections hold two, two and one steps, and no step here passes the
     * trailing true. Limits mentioned in the text, such as four photos, are display wording only;
     * this value does not check them.
     */
    val CHECK_IN_OUT = Guide(
        id = "assets.check-in-out",
        title = "Check In / Out",
        sections = listOf(
            GuideSection("who", "Who and when"),
            GuideSection("extra", "External contact & photos"),
            GuideSection("confirm", "Confirm"),
        ),
        steps = listOf(
            GuideStep("who", "assetcheck.officer", "Officer", "Pick the officer checking this asset in or out, if it's staying with someone on your team."),
            GuideStep("who", "assetcheck.datetime", "Date / time", "Defaults to now — change it if you're recording a check-in/out that happened earlier."),
            GuideStep("extra", "assetcheck.external", "Non Head Office contact", "Fill this in instead of an officer when the asset is going to or from someone outside the company — their mobile number is required either way."),
            GuideStep("extra", "assetcheck.photos", "Photos", "Add up to 4 photos of the asset's condition at check-in/out — useful evidence if a dispute comes up later."),
            GuideStep("confirm", "assetcheck.submit", "Check in / out", "Submits the record to The Hub and updates the asset's status."),
        ),
    )
}
