/*
 * Renders one row of secondary text for a directory summary: its size in human-readable form,
 * then, if the modification time is not Instant.EPOCH, a spacer and a translated relative
 * last-modified label.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.humanFileSize
import compose.components.decorations.SecondaryText
import java.time.Instant
import jewel.unit
import name.kropp.kotlinx.gettext.I18n
import unnamed.humanizedRelativeTime

internal class CombinedDirectoryInfoRow(private val combinedInfo: DirectoryInfo, private val i18n: I18n) : @Composable() () -> Unit {
  @Composable
  override fun invoke() {
    Row(
      modifier = Modifier,
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      SecondaryText(humanFileSize(combinedInfo.size, 1))
      // The modification date is only shown when it is known
      if (combinedInfo.lastModified != Instant.EPOCH) {
        // The one-unit spacer appears only together with the date, so a row without a date has no
        // trailing gap after the size.
        Spacer(Modifier.width(1.unit))
        // The date goes to humanizedRelativeTime as epoch milliseconds, and the result replaces
        // the {{date}} placeholder in the translated string.
        SecondaryText(
          i18n.tr("Last modified: {{date}}",
            "date" to humanizedRelativeTime(combinedInfo.lastModified.toEpochMilli())
          )
        )
      }
    }
  }
}
