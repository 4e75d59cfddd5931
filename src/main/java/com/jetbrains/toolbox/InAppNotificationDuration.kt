package com.jetbrains.toolbox

import androidx.compose.material.SnackbarDuration

/**
 * How long an in-app notification stays on screen.
 */
enum class InAppNotificationDuration {
  Short,
  Long,
  Indefinite;

  /**
   * Maps one to one onto Compose's SnackbarDuration.
   */
  fun normalize(): SnackbarDuration = when (this) {
    Short -> SnackbarDuration.Short
    Long -> SnackbarDuration.Long
    Indefinite -> SnackbarDuration.Indefinite
  }
}
