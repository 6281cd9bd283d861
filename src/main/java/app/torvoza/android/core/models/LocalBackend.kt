/*
 * Lists the three selectable on-device backends, each carrying its display label.
 */
package app.torvoza.android.core.models

enum class LocalBackend(val label: String) {
    SYSTEM("System model"),
    GEMMA("Gemma · offline"),
    BASIC("Basic Vision"),
}
