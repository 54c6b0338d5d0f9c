package com.ralrazo.sharing.sync

/** The readable start of an install id. */
object InstallIds {
    /** "desktop-", then "dev-" for a developer build, then the instance name and "-" when one is set. */
    fun prefix(developer: Boolean, instance: String?): String =
        "desktop-" + (if (developer) "dev-" else "") +
            // Only letters and digits, so the id stays one plain word.
            instance?.filter { it.isLetterOrDigit() }?.takeIf { it.isNotEmpty() }?.let { "$it-" }.orEmpty()
}
