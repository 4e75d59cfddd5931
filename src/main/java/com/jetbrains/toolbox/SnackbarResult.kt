package com.jetbrains.toolbox

/**
 * What the user did with a snackbar.
 */
enum class SnackbarResult {
    PrimaryAction,
    SecondaryAction,
    /**
     * Neither of the two actions was chosen.
     */
    NoAction,
}
