package jewel

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

// Content of the placeholder fade-in/out in Input.
internal fun inputPlaceholderContent(
    placeholder: String,
    textStyle: TextStyle,
    placeholderColor: State<Color>
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        text = placeholder,
        style = textStyle,
        color = placeholderColor.value
    )
}
