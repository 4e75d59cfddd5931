/*
 * Fills a HorizontalZebra, called with 2.unit, with five boxes that each hold one text label.
 */
package compose.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable

import compose.components.layout.HorizontalZebra

import jewel.unit

internal val KitchenSinkZebraRow =
    @Composable
    fun RowScope.() {
        HorizontalZebra(2.unit) {
            repeat(5) {
                // The repeat index is 0-based, so the labels read Text 1 through Text 5.
                Box { BasicText("Text ${it + 1}") }
            }
        }
    }
