/*
 * Builds the standard screen layout: a header with a top strip, back shortcut and title, then a
 * body that fills the remaining height and may scroll, then an optional animated footer. View
 * stacks ViewHeader, ViewBody and ViewFooter in one Column. The header reads the navigator from a
 * composition local. The top strip reads window mode from settings to decide whether it can drag
 * the window, and footer show or hide plays a fade plus vertical slide whose end is reported
 * through a callback.
 */
package components.layout

import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalSettingsManager

import compose.components.decorations.FastFadeInOut
import compose.components.decorations.defaultTween
import compose.components.decorations.FastEnterTransition
import compose.components.decorations.FastExitTransition
import compose.components.decorations.focusableOnClick

import jewel.JewelTheme
import jewel.unit

import navigation.LocalNavigator

import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING
import unnamed.DIVIDER_COLOR
import unnamed.HEADER_BACKGROUND

val DefaultViewContentPaddings = PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING)
val DefaultViewFooterPaddings = PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING)
/**
 * No horizontal inset, and 2.5 units of space above and below the divider line.
 */
val ViewDelimiterDefaultPadding = PaddingValues(0.unit, 2.5.unit)

/**
 * The footer is composed only when footerContent is non-null, while footerVisible only animates a
 * footer that exists. footerPaddings is chained after footerModifier, so the padding sits inside
 * whatever the caller's modifier sets.
 */
@Composable
fun View(
    footerModifier: Modifier = Modifier,
    footerVisible: Boolean = true,
    footerPaddings: PaddingValues = DefaultViewFooterPaddings,
    footerContent: @Composable (() -> Unit)? = null,
    onFooterAnimationEnd: ((Boolean) -> Unit)? = null,

    contentPaddings: PaddingValues = DefaultViewContentPaddings,
    contentScrollable: Boolean = true,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier.focusableOnClick()
    ) {
        ViewHeader()
        // weight(1f) comes from the ColumnScope, so it must be built here; it gives the body the
        // height left after the header and footer are measured, which keeps the footer at the
        // bottom.
        ViewBody(contentPaddings, Modifier.weight(1f), contentScrollable, content)
        footerContent?.let {
            ViewFooter(
                footerModifier.padding(footerPaddings),
                footerVisible,
                onFooterAnimationEnd,
                it
            )
        }
    }
}

@Composable
fun ViewTopSpacer(color: Color = HEADER_BACKGROUND) {
    val settingsManager = LocalSettingsManager.current
    // Collected as state, so toggling window mode in settings recomposes the strip between a drag
    // area and a plain spacer.
    val settings by settingsManager.settings.collectAsState()

    val modifier = Modifier.background(color).height(APP_VERTICAL_PADDING).fillMaxWidth()

    // On Linux the native window decorations handle dragging
    if (settings.ui.windowMode && !OS.isLinux) {
        WindowDraggableArea(modifier)
    } else {
        Spacer(modifier)
    }
}

/**
 * When the application window is null, content is composed directly with no Box and no drag
 * handling.
 */
@Composable
fun WindowDraggableArea(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {}
) {
    val applicationWindow = LocalApplicationWindow.current
    applicationWindow.window?.let { window ->
        val dragHandler = remember {
            DragHandler(window)
        }

        Box(
            modifier = modifier
                .pointerInput(Unit) {
                    forEachGesture {
                        windowDraggableAreaGesture(dragHandler)
                    }
                }
        ) {
            content()
        }
    } ?: content()
}

@Composable
fun ViewHeader() {
    val navigator = LocalNavigator.current
    JewelTheme(true) {
        Column {
            ViewTopSpacer()
            Column(
                modifier = Modifier.background(HEADER_BACKGROUND)
            ) {
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.body2
                ) {
                    // The back shortcut uses body2 text and the title uses h1, with a 1-unit gap
                    // between them.
                    ViewHeaderBackShortcut(navigator)
                }
                Spacer(Modifier.height(1.unit))
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h1) {
                    ViewHeaderTitle(navigator)
                }
            }
        }
    }
}

@Composable
fun ViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Both transitions pair the fast fade with a slide offset by the footer's full height. For
    // example, a 40px footer enters from 40px below its place and exits the same way.
    // onAnimationEnd is passed straight through with the final visibility flag.
    FastFadeInOut(
        visible,
        enter = FastEnterTransition.plus(slideIn(defaultTween()) { IntOffset(0, it.height) }),
        exit = FastExitTransition.plus(slideOut(defaultTween()) { IntOffset(0, it.height) }),
        onAnimationEnd = onAnimationEnd
    ) {
        CompositionLocalProvider(
            LocalTextStyle provides MaterialTheme.typography.body2
        ) {
            ViewFooterContent(modifier) {
                content.invoke()
            }
        }
    }
}

@Composable
fun ViewBody(
    paddingValues: PaddingValues,
    modifier: Modifier = Modifier,
    contentScrollable: Boolean = true,
    content: @Composable () -> Unit
) {
    // The scrollable branch hands the paddings to ScrollableColumn. The other branch chains
    // padding after the weight modifier, so the inset stays inside the weighted area.
    if (contentScrollable) {
        ScrollableColumn(
            modifier = modifier,
            paddings = paddingValues,
            content = content
        )
    } else {
        Column(
            modifier = modifier.padding(paddingValues),
        ) {
            content()
        }
    }
}

@Composable
fun ViewDelimiter(padding: PaddingValues = ViewDelimiterDefaultPadding) {
    Divider(
        modifier = Modifier.padding(padding),
        color = DIVIDER_COLOR.current
    )
}
