package app.torvoza.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver fits a button's content slot, unlike reportDescriptionLambda.
 */
internal val writeEmailLambda: @Composable RowScope.() -> Unit = { Text("Write email") }

internal val reportDescriptionLambda: @Composable () -> Unit = { Text("Report this description") }
