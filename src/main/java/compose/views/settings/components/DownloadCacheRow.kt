/*
 * Renders a settings row with a link that clears the download cache, the current cache size as
 * secondary text, and a help popup describing the cache. The class is itself a composable function
 * of an AnimatedVisibilityScope, so an instance can be passed directly as animated content.
 * Clicking the link runs the clearing in a coroutine and brackets it with the shared removing
 * flag, which other code holding the same state can observe.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ApplicationDiskUsage

import compose.components.LinkButton
import compose.components.decorations.SecondaryText
import compose.components.form.ContextHelp

import jewel.unit

import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

internal class DownloadCacheRow(
  private val i18n: I18n,
  private val diskSize: ApplicationDiskUsage,
  private val removingState: MutableState<Boolean>,
  private val humanizedDownloadCache: State<String>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
  @Composable
  override fun invoke(scope: AnimatedVisibilityScope) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start
    ) {
      LinkButton(i18n.tr("Clear download cache"), onClick = {
        // The disk usage object doubles as the coroutine scope for the clearing job
        diskSize.launch {
          // Set before the suspending clear so anything reading the flag sees removal as in
          // progress for its whole duration.
          removingState.value = true
          diskSize.clearDownloadCache()
          removingState.value = false
        }
      })
      Spacer(modifier = Modifier.width(0.75.unit))
      // Reading the State value during composition makes this row recompose whenever the humanized
      // size text changes.
      SecondaryText(
        humanizedDownloadCache.value,
        style = MaterialTheme.typography.body1
      )
      Spacer(modifier = Modifier.width(1.unit))
      ContextHelp("More on download cache") {
        Text(
          i18n.tr("Download cache is used to store installation files to reduce the time needed to install, roll back, or downgrade tools. Deleting them can free up some space.")
        )
      }
    }
  }
}
