package compose.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.decorations.defaultTween
import compose.components.layout.ItemTitle
import compose.components.layout.MiddleItem

// Prefers the icon matching the theme, then any project icon, then the icon of the
// default open item (or the first open item).
fun LocalProject.getIconUrl(isDark: Boolean) = when {
    !isDark && lightIconUrl.isNotEmpty() -> lightIconUrl
    isDark && darkIconUrl.isNotEmpty() -> darkIconUrl
    lightIconUrl.isNotEmpty() -> lightIconUrl
    darkIconUrl.isNotEmpty() -> darkIconUrl
    else -> (openItems.find { it.key == defaultOpenItemKey() }
        ?: openItems.firstOrNull())?.iconUrl
}

@Composable
fun SpaceProject(
    project: RemoteProject,
    current: Boolean,
    isAlreadyCloned: Boolean,
    onClick: (() -> Unit)? = null
) {
    val hovered = remember { mutableStateOf(false) }
    // Remembered without a key, so breakable runs once on first composition rather than on every
    // recomposition.
    val displayPath by remember { mutableStateOf(breakable(project.displayPath)) }
    MiddleItem(
        mainText = { ItemTitle(project.name) },
        descriptionContent = { Text(displayPath) },
        onClick = onClick,
        selected = current,
        itemHovered = hovered,
        icon = { size ->
            Avatar(
                text = project.name,
                seed = project.name + project.displayPath,
                iconSize = size,
                shape = MaterialTheme.shapes.small
            )
        },
        rightIcons = {
            SpaceCloneMenu(project, isAlreadyCloned)
        }
    )
}

@Composable
private fun ProjectDescription(text: String, opening: Boolean) {
    val i18n = LocalI18n.current

    // Cross-fade: the two targets always sum to 1, so while opening the description fades out as
    // the "Opening…" label fades in, and back again when opening ends.
    val animatedTextAlpha by animateFloatAsState(
        targetValue = if (opening) 0F else 1F,
        animationSpec = defaultTween(),
    )
    val animatedOpeningAlpha by animateFloatAsState(
        targetValue = if (opening) 1F else 0F,
        animationSpec = defaultTween(),
    )

    // Both texts stay composed and overlap at the top start, so the box is as large as the bigger
    // of the two and the swap only changes alpha.
    Box(contentAlignment = Alignment.TopStart) {
        Text(text, Modifier.alpha(animatedTextAlpha))
        Text(i18n.tr("Opening…"), Modifier.alpha(animatedOpeningAlpha))
    }
}
