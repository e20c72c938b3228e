package uk.co.dorvevan.cis.cis.next.ui.forms.companyforms

/** Where a company form is: loading a question, answering it, finishing, done, or a failed finish. */
enum class CompanyFormStep { LOADING, QUESTION, FINALISING, COMPLETED, FINALISE_FAILED }
