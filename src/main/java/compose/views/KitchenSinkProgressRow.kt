/*
 * Lays out eleven progress indicators: ten with fixed progress, then one given none.
 */
package compose.views

import androidx.compose.runtime.Composable

import compose.components.layout.HorizontalZebraScope

import jewel.ProgressIndicator

internal val KitchenSinkProgressRow =
    @Composable
    fun HorizontalZebraScope.() {
        // Progress (i+1)/10 runs from 0.1 at i=0 up to 1.0 at i=9.
        repeat(10) { i ->
            ProgressIndicator(
                progress = i.plus(1).toFloat() / 10
            )
        }
        ProgressIndicator()
    }
