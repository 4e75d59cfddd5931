package com.jetbrains.toolbox.demo

import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import compose.components.snackbars.DismissableSnackbar

/**
 * Holds the snackbar composables as single shared lambda instances, so each use passes the same
 * object instead of building a new one.
 */
object ComposableSingletonsToolboxUi {

  /**
   * Kept in a val so that every snackbar gets this same lambda object. A new lambda per use could
   * make Compose see the parameter as changed and recompose.
   */
  internal val dismissableSnackbar: @Composable (SnackbarData) -> Unit = { data ->
    DismissableSnackbar(data)
  }

  /**
   * Renders a snackbar host whose every snackbar is drawn by dismissableSnackbar, so each one can
   * be dismissed.
   */
  internal val snackbarHost: @Composable (SnackbarHostState) -> Unit = { hostState ->
    SnackbarHost(hostState = hostState, snackbar = dismissableSnackbar)
  }
}
