/*
 * Shows a snackbar from SnackbarInfo, suspending the caller until a SnackbarResult returns.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult

interface SnackbarManager {
    suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult
}
