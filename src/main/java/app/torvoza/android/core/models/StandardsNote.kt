/*
 * Pairs a rule identifier with the message shown to the user.
 */
package app.torvoza.android.core.models

data class StandardsNote(
    val ruleId: String,
    val userMessage: String,
)
