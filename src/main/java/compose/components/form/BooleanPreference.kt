/*
 * Draws a boolean preference as a Field whose input is a checkbox, a small gap and a label that
 * toggles the value too, with optional context help and an optional description. The String
 * overload wraps its description in Text and forwards to the composable overload, which does all
 * the layout. The value is not held here: each toggle reports the new value through onChange, and
 * the caller must pass it back as value.
 */
package compose.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

import compose.components.decorations.AlignableByBaseline

import jewel.NoIndication
import jewel.unit

/**
 * Required String description; it becomes a Text and all other arguments pass through unchanged.
 */
@Composable
fun BooleanPreference(
  text: String,
  value: Boolean,
  onChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  toggleModifier: Modifier = Modifier,
  paddings: PaddingValues = DefaultFieldPaddings,
  description: String
) = BooleanPreference(
  text = text,
  value = value,
  onChange = onChange,
  modifier = modifier,
  toggleModifier = toggleModifier,
  paddings = paddings,
  description = { Text(description) }
)

@Composable
fun BooleanPreference(
  text: String,
  value: Boolean,
  onChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  toggleModifier: Modifier = Modifier,
  paddings: PaddingValues = DefaultFieldPaddings,
  helpDescription: String? = null,
  helpContent: @Composable() (() -> Unit)? = null,
  description: @Composable() (ColumnScope.() -> Unit)? = null
) {

  // Remembered so the label's clickable keeps one interaction source across recompositions.
  val interactionSource = remember { MutableInteractionSource() }

  Field(
    modifier = modifier,
    paddings = paddings,
    description = description?.let {
      {
        // A null description stays null, so Field gets none; otherwise it is laid out in a
        // start-padded column.
        Column(
          modifier = Modifier.padding(start = 4.unit),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          it()
        }
      }
    },
    input = {
      Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        // Clicking the label toggles the value as well
        val onClick = remember(onChange, value) { { onChange(!value) } }
        // Keyed on onChange and value, so a label click negates the current value: with value
        // false it sends true.
        val textModifier = Modifier
          .clickable(interactionSource, NoIndication, onClick = onClick)
          .pointerHoverIcon(PointerIcon.Hand)
          .alignByBaseline()

        // The checkbox is wrapped so that it lines up on the label's baseline.
        AlignableByBaseline {
          Checkbox(
            checked = value,
            onCheckedChange = onChange,
            modifier = toggleModifier
          )
        }
        Spacer(Modifier.width(1.unit))
        // Without help content a plain label is drawn; with it, a null helpDescription becomes an
        // empty string.
        if (helpContent == null) {
          Text(
            text = text,
            modifier = textModifier
          )
        } else {
          TextWithContextHelp(
            text = text,
            helpIconDescription = helpDescription ?: "",
            modifier = textModifier,
            helpContent = helpContent
          )
        }
      }
    }
  )
}
