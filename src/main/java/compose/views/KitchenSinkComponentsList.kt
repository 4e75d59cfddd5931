/*
 * Top-level composable lambda, stored once, that only calls ComponentsList.
 */
package compose.views

import androidx.compose.runtime.Composable

internal val kitchenSinkComponentsList = @Composable { ComponentsList() }
