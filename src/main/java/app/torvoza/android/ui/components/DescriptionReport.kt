package app.torvoza.android.ui.components

/** A report about a description: its subject line and body. */
data class DescriptionReport(
    val subject: String,
    val body: String,
)
