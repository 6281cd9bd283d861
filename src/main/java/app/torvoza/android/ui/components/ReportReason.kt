package app.torvoza.android.ui.components

/** The reason a user flags a generated description. */
enum class ReportReason(val label: String) {
    /**
     * label is the user-facing text; declaration order sets values() order.
     */
    OFFENSIVE("Offensive or harmful"),
    INACCURATE("Wrong or misleading"),
    OTHER("Something else"),
}
