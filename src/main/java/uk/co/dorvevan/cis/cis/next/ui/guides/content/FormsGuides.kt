/*
 * Defines the walkthroughs for the forms screens as Guide values on a singleton object: the site
 * and company form lists, a single site form and company form, the incident report and the duty
 * manager log. Each guide declares its sections first, then steps that refer back to those
 * sections by id string. Within every guide, the steps run in section order. Many steps pass a
 * trailing true and the rest omit it; which steps pass it differs from guide to guide. The values
 * are plain data, built once when the object is first used.
 */
package uk.co.dorvevan.cis.cis.next.ui.guides.content

import uk.co.dorvevan.cis.cis.next.ui.guides.Guide
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideSection
import uk.co.dorvevan.cis.cis.next.ui.guides.GuideStep

/**
 * Each property is initialised once, on first access to FormsGuides. No property depends on
 * another, so their order in the object does not matter.
 */
object FormsGuides {

    /**
     * Three steps in two sections: one under search and two under browse. The two browse steps
     * pass true, and the search step does not.
     */
    val SITE_FORMS_LIST = Guide(
        id = "forms.site-forms-list",
        title = "Site Forms",
        sections = listOf(
            GuideSection("search", "Find a form"),
            GuideSection("browse", "Open a form"),
        ),
        steps = listOf(
            GuideStep("search", "siteforms.search", "Search", "Filter the list by form name — handy once a site has a few different forms set up."),
            GuideStep("browse", "siteforms.first-form", "Your forms", "Each row is a form available for your sites. Tap one to fill it in, or to review a response you've already submitted.", true),
            GuideStep("browse", "siteforms.paginator", "More pages", "Forms are listed a page at a time — use these arrows to move between pages.", true),
        ),
    )

    /**
     * Four of the five steps pass true. The submit step, the last one and the only one in the
     * submit section, leaves it out.
     */
    val SITE_FORM = Guide(
        id = "forms.site-form",
        title = "Site Form",
        sections = listOf(
            GuideSection("who", "Who's completing it"),
            GuideSection("answer", "Answer the questions"),
            GuideSection("submit", "Finish"),
        ),
        steps = listOf(
            GuideStep("who", "siteform.officer", "Who's completing it", "Pick the officer (or officers) this form is for, and the employee who's actually filling it in on the phone.", true),
            GuideStep("answer", "siteform.question", "Answer each question", "Questions are numbered in order. A * next to a question means it's required — you won't be able to submit until it's answered.", true),
            GuideStep("answer", "siteform.photo", "Add a photo", "Tap to take a photo for this question. Once it's captured you can clear it and take another if you need to.", true),
            GuideStep("answer", "siteform.signature", "Capture a signature", "Sign with your finger, then Save signature. Tap Redo if you need to sign again.", true),
            GuideStep("submit", "siteform.submit", "Submit", "Sends your answers to The Hub once every required question has been answered."),
        ),
    )

    /**
     * Has the same shape as SITE_FORMS_LIST: the same section ids, a search step, then two browse
     * steps that pass true. The paginator text is copied word for word. The target keys use their
     * own companyforms prefix, so editing one list's guide does not change the other.
     */
    val COMPANY_FORMS_LIST = Guide(
        id = "forms.company-forms-list",
        title = "Company Forms",
        sections = listOf(
            GuideSection("search", "Find a form"),
            GuideSection("browse", "Open a form"),
        ),
        steps = listOf(
            GuideStep("search", "companyforms.search", "Search", "Filter the list by form name."),
            GuideStep("browse", "companyforms.first-form", "Your forms", "Each row is a company-wide form, such as a questionnaire or return. Tap one to complete it.", true),
            GuideStep("browse", "companyforms.paginator", "More pages", "Forms are listed a page at a time — use these arrows to move between pages.", true),
        ),
    )

    /**
     * Five steps: one under who, three under answer, one under review. The previous and next steps
     * are the only ones without true; the header, question and answers steps pass it.
     */
    val COMPANY_FORM = Guide(
        id = "forms.company-form",
        title = "Company Form",
        sections = listOf(
            GuideSection("who", "Who's completing it"),
            GuideSection("answer", "Answer one at a time"),
            GuideSection("review", "Review"),
        ),
        steps = listOf(
            GuideStep("who", "companyform.header", "Who's completing it", "Pick the branch, site, officer and employee this form is for — these only appear on the first question.", true),
            GuideStep("answer", "companyform.question", "Answer one question at a time", "Company Forms are completed question by question rather than all on one page — the input changes depending on how the question's set up.", true),
            GuideStep("answer", "companyform.previous", "Previous", "Go back to fix an earlier answer."),
            GuideStep("answer", "companyform.next", "Next", "Saves your answer and moves to the next question — or finishes the form once you've answered them all."),
            GuideStep("review", "companyform.answers", "Review your answers", "Everything you've answered so far is listed below the current question, so you can check it before moving on.", true),
        ),
    )

    /**
     * Seven steps, five under start and two under answer, and every one passes true. The five
     * start steps run date-time, officer, branch, site, then the start button, matching the order
     * the descriptions walk through.
     */
    val INCIDENT_REPORT = Guide(
        id = "forms.incident-report",
        title = "Incident Report",
        sections = listOf(
            GuideSection("start", "Start the report"),
            GuideSection("answer", "Answer each question"),
        ),
        steps = listOf(
            GuideStep("start", "incident.date-time", "Date and time", "When the incident happened — defaults to now, tap to change it.", true),
            GuideStep("start", "incident.officer", "Officer", "The officer this report is being made by.", true),
            GuideStep("start", "incident.branch", "Branch", "The branch the incident relates to.", true),
            GuideStep("start", "incident.site", "Site", "The site the incident relates to. None of these details can be changed once you start answering questions.", true),
            GuideStep("start", "incident.start", "Start Report", "Locks in these details and begins the question-by-question report.", true),
            GuideStep("answer", "incident.question", "Answer each question", "Incident questions come one at a time — the input changes depending on the question, from yes/no to a slider, date or photo.", true),
            GuideStep("answer", "incident.next", "Next question", "Saves your answer and moves on. Once you've answered them all you'll see Review & Submit instead.", true),
        ),
    )

    /**
     * Five sections: progress, then step1 to step4, in the order the four stages are described.
     * Seven steps map onto them as one, two, one, one and two. Only the progress step omits true.
     * Section ids like "step2" are plain strings, and each step must repeat them exactly.
     */
    val DUTY_MANAGER_LOG = Guide(
        id = "forms.duty-manager-log",
        title = "Duty Manager Log",
        sections = listOf(
            GuideSection("progress", "Track your progress"),
            GuideSection("step1", "Reporting info"),
            GuideSection("step2", "Questions"),
            GuideSection("step3", "Security staff signature"),
            GuideSection("step4", "Duty manager signature & submit"),
        ),
        steps = listOf(
            GuideStep("progress", "dutymanager.progress", "Track your progress", "Shows which of the four steps you're on. Each step needs to be completed in order — you can't skip ahead."),
            GuideStep("step1", "dutymanager.officer", "Officer", "Select the officer this report is being completed for.", true),
            GuideStep("step1", "dutymanager.site", "Site", "Choose the site you're reporting on.", true),
            GuideStep("step2", "dutymanager.question", "Answer each question", "Questions are answered one at a time — yes/no, a date, comments or photos depending on how the question's set up. Tap Next to save your answer and move on, or Back to change the previous one.", true),
            GuideStep("step3", "dutymanager.security-sign", "Security staff signature", "Have the officer sign here to confirm the visit. If they can't or won't sign, tick 'Officer refused to sign form' above and give a reason instead.", true),
            GuideStep("step4", "dutymanager.duty-manager-sign", "Duty manager signature", "Sign here yourself to finish the report.", true),
            GuideStep("step4", "dutymanager.submit", "Submit", "Submits the completed report to The Hub. You'll see a confirmation once it's gone through.", true),
        ),
    )
}
