/*
 * Carries the text from a remote describe reply and its model name, if given.
 */
package app.torvoza.android.core.pipeline

data class DreamerAltTextResult(val outputText: String, val model: String? = null)
