/*
 * Renders one settings field that fades between a loader and a download cache row. A remembered
 * boolean, passed to the row with the disk usage and the humanized cache size, decides which one
 * shows; the loader shows while it is true. The class is itself a composable function of an
 * AnimatedVisibilityScope, and it builds its children the same way, invoking each with the scope
 * it receives.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.ApplicationDiskUsage

import compose.components.decorations.FastFadeInOut
import compose.components.form.Field
import compose.components.form.DefaultFieldPaddings

import jewel.unit

import name.kropp.kotlinx.gettext.I18n

internal class ToolsFieldContent(
    private val layoutDirection: LayoutDirection,
    private val i18n: I18n,
    private val diskSize: ApplicationDiskUsage,
    private val humanizedDownloadCache: State<String>
) : @Composable (AnimatedVisibilityScope) -> Unit {

    @Composable
    override fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // Start and end padding come from DefaultFieldPaddings resolved for the layout direction,
        // so they swap in right-to-left layouts; top and bottom are fixed at half a unit.
        Field(paddings = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            top = 0.5.unit,
            bottom = 0.5.unit
        )) {
            // Swaps the disk usage row for a removal label while removing is in progress
            val removingState = remember { mutableStateOf(false) }
            // Both children sit at the same start position, so the fading contents overlap instead
            // of stacking.
            Box(
                modifier = Modifier.heightIn(min = 3.unit),
                contentAlignment = Alignment.CenterStart
            ) {
                FastFadeInOut(
                    removingState.value,
                    content = { FastFadeInOutLoader(i18n)(this) }
                )
                // This one takes the negated flag, so once the fades settle only one of the two is
                // shown.
                FastFadeInOut(
                    !removingState.value,
                    content = { DownloadCacheRow(
                        i18n,
                        diskSize,
                        removingState,
                        humanizedDownloadCache
                    )(this) }
                )
            }
        }
    }
}
