package jewel

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonColors
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import compose.jewel.cursor

import unnamed.SECONDARY_TEXT_COLOR

private val RadioButtonSize = 16.dp
private val RadioButtonDotSize = 8.dp
private val RadioStrokeWidth = 1.dp

data class RadioItem<T>(
    val value: T,
    val description: String? = null,
    val descriptionColor: Color? = null,
    val enabled: Boolean = true,
    val content: @Composable () -> Unit = {}
)

/**
 * The label is built with PositionedLabels.right and is given the same enabled flag as the item,
 * so it dims with the item when disabled.
 */
fun <T> RadioItem(text: String, value: T, description: String? = null, descriptionColor: Color? = null,
 enabled: Boolean = true) = RadioItem(value, description, descriptionColor, enabled, content = {
    PositionedLabels.right(
        text,
        enabled
    )
})

@Composable
fun <T : Any> RadioButtonGroup(
    items: List<RadioItem<T>>,
    selectedValue: T?,
    modifier: Modifier = Modifier,
    onCheckedChange: (T) -> Unit,
) {
    // selectableGroup marks the column as a single group of radio buttons for accessibility.
    Column(modifier = modifier.selectableGroup()) {
        items.forEach {
            RadioButtonItem(
                value = it.value,
                descriptionColor = it.descriptionColor ?: SECONDARY_TEXT_COLOR.current,
                modifier = Modifier.padding(vertical = 0.25.unit),
                description = it.description,
                selected = (it.value == selectedValue),
                enabled = it.enabled,
                onClick = remember<(T) -> Unit>(onCheckedChange) {
                    { onCheckedChange(it) }
                },
                content = it.content)
        }
    }
}

@Composable
private fun <T> RadioButtonItem(
    value: T,
    descriptionColor: Color,
    modifier: Modifier = Modifier,
    description: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: (T) -> Unit,
    content: @Composable () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier.padding(bottom = 1.unit),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Row(
            modifier = modifier
                .selectable(
                    selected = selected,
                    onClick = { onClick(value) },
                    interactionSource = interactionSource,
                    indication = NoIndication,
                    enabled = enabled,
                    role = Role.RadioButton
                )
                .cursor(PointerIcon.Hand, enabled),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start

        ) {
            // The inner button's own semantics are cleared so the Row is the only RadioButton node
            // that accessibility services see.
            RadioButton(
                selected = selected,
                onClick = { onClick(value) },
                modifier = Modifier.clearAndSetSemantics {},
                enabled = enabled
            )
            content()
        }
        description?.let {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // This indent lines the description up under the label, past the button.
                Spacer(Modifier.width(3.unit))
                // A disabled item ignores descriptionColor and uses the current content colour at
                // disabled alpha.
                val color = if (enabled) descriptionColor else LocalContentColor.current.copy(alpha = ContentAlpha.disabled)
                Text(text = description, color = color, style = MaterialTheme.typography.body2)
            }
        }

    }

}

/**
 * A radio button, intended to be used with RadioButtonGroup
 *
 * @param selected whether this radio button is selected or not
 * @param onClick called when this radio button is clicked
 * @param modifier the [Modifier] to be applied to this radio button
 * @param enabled controls the enabled state of this radio button. When `false`, this radio button
 *   will not be selectable and appears disabled
 * @param interactionSource [MutableInteractionSource] representing the stream of [Interaction]s for
 *   this radio button. You can create and pass in your own remembered [MutableInteractionSource]
 *   if you want to observe [Interaction]s and customize the appearance / behavior of this radio
 *   button in different [Interaction]s.
 * @param colors [RadioButtonColors] that will be used to determine the color of the ring and the
 *   inner dot of this radio button in different states. See [RadioButtonDefaults.colors].
 */
@Composable
fun RadioButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: RadioButtonColors =
        RadioButtonDefaults.colors(unselectedColor = if (MaterialTheme.colors.isLight) Color(0xFFB8D1E5) else Color(0xFF5B5D5E))
) {
    // The dot grows from 0 to 4dp over 100ms when selected and shrinks back to 0 when deselected.
    val dotRadius by
        animateDpAsState(
            if (selected) RadioButtonDotSize / 2 else 0.dp,
            tween(durationMillis = 100)
        )
    // The ring and the dot share this one colour, which depends on both enabled and selected.
    val radioColor by colors.radioColor(enabled, selected)
    val selectableModifier =
        Modifier.selectable(
            selected = selected,
            onClick = onClick,
            interactionSource = interactionSource,
            indication = NoIndication,
            enabled = enabled,
            role = Role.RadioButton
        )
    // wrapContentSize before requiredSize keeps the ring centred at exactly 16dp even when the
    // caller's modifier makes the space larger or smaller.
    Canvas(
        modifier
            .then(selectableModifier)
            .wrapContentSize(Alignment.Center)
            .requiredSize(RadioButtonSize)
    ) {
        val strokeWidth = RadioStrokeWidth.toPx()
        drawCircle(
            color = radioColor,
            radius = (RadioButtonSize / 2).toPx() - strokeWidth / 2,
            style = Stroke(strokeWidth)
        )
        // The dot is skipped once the radius animates down to zero. Otherwise dotRadius minus half
        // the stroke would give a negative radius.
        if (dotRadius > 0.dp) {
            drawCircle(
                color = radioColor,
                radius = dotRadius.toPx() - strokeWidth / 2,
                style = Fill
            )
        }
    }
}
