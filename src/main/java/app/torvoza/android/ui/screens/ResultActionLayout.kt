/*
 * Two values, GRID and STACKED; no behaviour is attached to either.
 */
package app.torvoza.android.ui.screens

enum class ResultActionLayout {
    GRID,
    STACKED
}
