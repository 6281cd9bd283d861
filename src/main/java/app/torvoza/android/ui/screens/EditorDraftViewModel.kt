/*
 * Keeps the editor's draft in a ViewModel, so it outlives configuration changes. Every value
 * except one sits in a Compose MutableState, so writing it recomposes whatever reads it.
 */
package app.torvoza.android.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.torvoza.android.core.models.AltTextOptions
import app.torvoza.android.core.models.AltTextResult
import app.torvoza.android.core.models.LengthPreset
import app.torvoza.android.core.vision.NormalizedImage

class EditorDraftViewModel : ViewModel() {
    /**
     * This is a plain var, not a state holder, so changing it does not trigger recomposition.
     */
    var lastObservedOptions: AltTextOptions? = null

    val thumbnail: MutableState<Bitmap?> = mutableStateOf(null)
    val normalized: MutableState<NormalizedImage?> = mutableStateOf(null)
    val sourceData: MutableState<ByteArray?> = mutableStateOf(null)
    /**
     * It starts as an empty string rather than null, so readers never need to check for absence.
     */
    val altText: MutableState<String> = mutableStateOf("")
    val result: MutableState<AltTextResult?> = mutableStateOf(null)
    val selectedPlatform: MutableState<LengthPreset?> = mutableStateOf(null)
    val errorMessage: MutableState<String?> = mutableStateOf(null)
    val cameraError: MutableState<String?> = mutableStateOf(null)
    val fallbackNote: MutableState<String?> = mutableStateOf(null)
    val photoSaveMessage: MutableState<String?> = mutableStateOf(null)
}
