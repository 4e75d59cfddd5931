/*
 * Maps a Compose snackbar result to the toolbox result: ActionPerformed becomes PrimaryAction,
 * Dismissed becomes SecondaryAction, and null becomes NoAction.
 */
package compose

import com.jetbrains.toolbox.SnackbarResult

internal fun androidx.compose.material.SnackbarResult?.normalize(): SnackbarResult {
  return when(this) {
    androidx.compose.material.SnackbarResult.ActionPerformed -> SnackbarResult.PrimaryAction
    androidx.compose.material.SnackbarResult.Dismissed -> SnackbarResult.SecondaryAction
    else -> SnackbarResult.NoAction
  }
}
