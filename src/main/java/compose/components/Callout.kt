/*
 * Shows popup callouts with an arrow pointing at their anchor, and ties onboarding steps to them.
 * The base Callout waits, fades in, scrolls the surrounding vertical scrollable to bring itself
 * into view, and then pins itself. Once pinned, it dismisses itself when a quarter or more of it
 * is hidden. A single once-guarded dismiss path is shared by the back hotkey, the scroll check and
 * disposal. The banner, header and buttons overload builds its layout on top of the base Callout.
 * OnboardingCallout reads the onboarding manager's state flows, registers its step after
 * composing, and renders only while its step is first in line for its context.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import jewel.dialogText
import jewel.unit
import unnamed.POPUP_BACKGROUND
import unnamed.POPUP_TEXT_COLOR
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.window.Popup
import components.layout.LocalVerticalScrollableRect
import components.layout.LocalVerticalScrollableState
import compose.components.decorations.defaultTween
import compose.jewel.HotkeyEffect
import compose.navigation.navigateBack
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.text.font.FontWeight
import jewel.darkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.IntSize
import androidx.compose.material.Text
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.manager.InformationalOnboardingSteps
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import jewel.Button

/**
 * Base length of the arrow. The other side is half of it, so a downward arrow is 16 by 8 dp.
 */
private val DefaultArrowWidth = 16.dp
/**
 * Three arrow widths, 48 dp: the arrow plus the one-width padding that TopArrow and StartArrow put
 * on each side. CalloutContent uses it as the body's minimum size, so the padded arrow never
 * overhangs the body.
 */
val DefaultPaddedArrowWidth = DefaultArrowWidth * 3
val DefaultOffset = 2.dp


/**
 * Returns how much of calloutRect sticks out above or below containerRect, as a whole percent of
 * its height. The larger overhang wins, and none, a null container or a zero container gives 0.
 * Example: callout top 90, bottom 130 (height 40), container 100..500: max(10, -370) = 10, and 10
 * / 40 * 100 = 25.
 */
fun getHiddenPercents(calloutRect: Rect, containerRect: Rect?): Int = if (containerRect == null || containerRect == Rect.Zero) 0
else
    maxOf(containerRect.top - calloutRect.top, calloutRect.bottom - containerRect.bottom).let { dif ->
        if (dif > 0) ((dif / calloutRect.height) * 100).toInt() else 0
    }

/**
 * Body box shared by every callout. It hands the popup text style, colour and alpha to content,
 * fills the popup background with rounded corners, and keeps the box at least 48 dp in each
 * direction and at most 280 dp wide.
 */
@Composable
private fun CalloutContent(
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.dialogText,
        LocalContentColor provides POPUP_TEXT_COLOR.current,
        LocalContentAlpha provides POPUP_TEXT_COLOR.current.alpha,
    ) {
        Box(
            modifier = Modifier
                .background(POPUP_BACKGROUND.current, RoundedCornerShape(0.5.unit))
                .sizeIn(minWidth = DefaultPaddedArrowWidth, minHeight = DefaultPaddedArrowWidth, maxWidth = Dp(280f))
                .padding(2.unit)
        ) {
            content()
        }
    }
}

/**
 * Base callout. Its popup is placed by CalloutPositionProvider, and the body and arrow are
 * arranged in a Column or Row according to calloutAlignment. A null calloutAlignment or
 * arrowAlignment falls back to Bottom and Center for positioning only.
 */
@Composable
fun Callout(
    calloutAlignment: CalloutAlignment? = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment? = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val scrollableState = LocalVerticalScrollableState.current
    val scrollableRect = LocalVerticalScrollableRect.current

    // Only calloutAlignment is a key here. A new arrowAlignment, offset or density keeps the
    // provider built on first composition.
    val callOutPositionProvider = remember(calloutAlignment) {
        CalloutPositionProvider(
            calloutAlignment = calloutAlignment ?: CalloutAlignment.Bottom,
            arrowAlignment = arrowAlignment ?: ArrowAlignment.Center,
            density = density,
            offset = offset
        )
    }
    // Starts at 0 so the popup is invisible when first shown, until the launched effect fades it
    // in.
    val alpha = remember {
        Animatable(0f)
    }
    // Kept as a State object so the remembered positioning callback writes the same state across
    // recompositions. The launched effect reads the latest bounds from it.
    val parentRectState = remember {
        mutableStateOf(Rect.Zero)
    }
    var parentRect by parentRectState

    var showCalloutState by remember {
        mutableStateOf(false)
    }

    // Stays false while the callout is shown and scrolled into view, so the hidden-percent check
    // cannot dismiss it during that motion.
    val isPinnedInParentState = remember {
        mutableStateOf(false)
    }
    var isPinnedInParent by isPinnedInParentState

    // Remembered with no key, so the guard and the captured onDismissRequest persist for the
    // callout's whole lifetime.
    var onDismissCalled by remember {
        mutableStateOf(false)
    }

    // Makes sure the dismissal request is forwarded only once
    val onDismiss = remember {
        {
            if (!onDismissCalled) {
                onDismissCalled = true
                onDismissRequest()
            }
        }
    }

    // Shared by every alignment branch: it applies the fade alpha and records the callout's bounds
    // on each layout pass.
    val visibilityModifier = Modifier
        .graphicsLayer(alpha = alpha.value)
        .onGloballyPositioned(
            onGloballyPositioned = remember(parentRectState, isPinnedInParentState, scrollableRect, onDismiss) {
                {
                    parentRect = it.boundsInRoot()

                    // Example: with a 40 dp tall callout, 10 dp outside the scroll area gives 25
                    // and dismisses it. At 9 dp it gives 22 and the callout stays.
                    if (isPinnedInParent && getHiddenPercents(parentRect, scrollableRect) >= 25) {
                        onDismiss()
                    }
                }
            }
        )

    // The popup is not composed at all until the launched effect sets this flag after its 500 ms
    // delay.
    if (showCalloutState) {
        Popup(
            popupPositionProvider = callOutPositionProvider
        ) {
            // Top puts the body above a downward arrow. Bottom puts a flipped arrow above the
            // body. Start puts the body left of a right-pointing arrow, and End flips that arrow
            // and puts it first.
            when (calloutAlignment) {
                CalloutAlignment.Top -> Column(
                    modifier = visibilityModifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = arrowAlignment!!.horizontalAlignment
                ) {
                    CalloutContent(
                        content = content
                    )
                    TopArrow()
                }

                CalloutAlignment.Bottom -> Column(
                    modifier = visibilityModifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = arrowAlignment!!.horizontalAlignment
                ) {
                    TopArrow(invert = true)
                    CalloutContent(
                        content = content
                    )
                }

                CalloutAlignment.Start -> Row(
                    modifier = visibilityModifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = arrowAlignment!!.verticalAlignment
                ) {
                    CalloutContent(
                        content = content
                    )
                    StartArrow()
                }

                CalloutAlignment.End -> Row(
                    modifier = visibilityModifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = arrowAlignment!!.verticalAlignment
                ) {
                    StartArrow(invert = true)
                    CalloutContent(
                        content = content
                    )
                }

                // A null calloutAlignment still opens the popup but puts nothing in it.
                null -> {}
            }
        }
    }

    // Runs once per callout, in order: wait, show, fade in, optionally scroll into view, then pin.
    // Pinning last means the 25% dismissal check starts only after the scroll has settled.
    LaunchedEffect(Unit) {
        delay(500)
        showCalloutState = true
        alpha.animateTo(1f, animationSpec = defaultTween())
        if (scrollableState != null && scrollableRect != Rect.Zero && getHiddenPercents(
                parentRect,
                scrollableRect
            ) > 0
        ) {
            // Centre-to-centre distance, so the scroll centres the callout in the viewport.
            // Example: callout centre y 620 and viewport centre y 400 scroll by 220. A negative
            // result scrolls up.
            val scrollOffset = parentRect.center.y - scrollableRect.center.y
            scrollableState.animateScrollBy(scrollOffset, animationSpec = defaultTween(750))
            // Keeps the callout unpinned for a second after the 750 ms scroll so it is not judged
            // mid-motion.
            delay(1000)
        }
        isPinnedInParent = true
    }

    // Leaving composition counts as a dismissal. The once-guard keeps this from repeating a
    // request already made by the hotkey or the scroll check.
    DisposableEffect(Unit) {
        onDispose {
            onDismiss()
        }
    }

    // The back-navigation hotkey dismisses the callout through the same once-guarded path.
    HotkeyEffect(hotkey = navigateBack, onDismiss)
}

/**
 * Callout with an optional banner and header, a content area and a row of buttons.
 *
 * @param onDismissRequest A function which is called when the callout should be dismissed.
 * @param calloutAlignment Alignment of the callout with respect to the target.
 * @param arrowAlignment Alignment of the arrow with respect to the callout.
 * @param offset Offset of the callout position.
 * @param banner Optional banner shown above everything else.
 * @param header Optional header, shown in bold.
 * @param buttons Buttons shown in a row below the content.
 * @param content Main content of the callout.
 */
@Composable
fun Callout(
    onDismissRequest: () -> Unit,
    calloutAlignment: CalloutAlignment? = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment? = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    banner: (@Composable () -> Unit)? = null,
    header: (@Composable RowScope.() -> Unit)? = null,
    buttons: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    // Arguments are passed in the base overload's positional order: alignment, arrow, offset, then
    // dismiss callback.
    Callout(calloutAlignment, arrowAlignment, offset, onDismissRequest) {
        Column {
            if (banner != null) {
                // The banner spans the full body width, with a gap below it before the header.
                Box(Modifier.padding(bottom = 1.5.unit).fillMaxWidth()) {
                    banner()
                }
            }
            if (header != null) {
                // Only the header gets bold text and the dark theme's onSurface colour. Content
                // and buttons keep the popup text style set by CalloutContent.
                CompositionLocalProvider(
                    LocalTextStyle provides LocalTextStyle.current.copy(fontWeight = FontWeight.Bold),
                    LocalContentColor provides darkTheme.onSurface,
                ) {
                    // The header row supplies the RowScope receiver that header needs.
                    CalloutHeaderRow(header)()
                }
            }
            content()
            // Buttons sit in their own row below the content, with the same 1.5-unit gap used
            // under the banner.
            Row(Modifier.padding(top = 1.5.unit)) {
                buttons()
            }
        }
    }
}

/**
 * Draws one arrow as a box clipped to ArrowShape. Its size is width by width / 2 for ToBottom and
 * width / 2 by width for ToRight.
 */
@Composable
private fun Arrow(
    direction: ArrowDirection,
    modifier: Modifier = Modifier,
    invert: Boolean = false,
    width: Dp = DefaultArrowWidth
) {
    // The dp value is truncated to an Int, so a fractional width loses its fraction. 16 dp gives
    // 16, and the half side gives 8.
    val intWidth = width.value.toInt()
    val size = when (direction) {
        ArrowDirection.ToBottom -> IntSize(intWidth, intWidth / 2)
        ArrowDirection.ToRight -> IntSize(intWidth / 2, intWidth)
    }

    // Rotating before the background flips the drawn shape by 180 degrees. That makes the same
    // arrow point up instead of down, or left instead of right.
    Box(
        modifier = modifier
            .let {
                if (invert) {
                    it.rotate(180f)
                } else {
                    it
                }
            }
            .background(POPUP_BACKGROUND.current, ArrowShape(direction))
            .size(size.width.dp, size.height.dp)
    )
}

@Composable
private fun TopArrow(
    modifier: Modifier = Modifier,
    invert: Boolean = false,
    width: Dp = DefaultArrowWidth
) {
    // Padding of one arrow width on each side makes the row 16 + 16 + 16 = 48 dp, matching
    // DefaultPaddedArrowWidth. The arrow is then inset from the body's corners.
    Row(
        modifier = modifier.padding(horizontal = width),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Arrow(
            direction = ArrowDirection.ToBottom,
            invert = invert,
            width = width
        )
    }
}

@Composable
private fun StartArrow(
    modifier: Modifier = Modifier,
    invert: Boolean = false,
    width: Dp = DefaultArrowWidth
) {
    // Vertical counterpart of TopArrow's padding: the column is 48 dp tall, with the arrow inset
    // one width from the top.
    Column(
        modifier = modifier.padding(vertical = width),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Arrow(
            direction = ArrowDirection.ToRight,
            invert = invert,
            width = width
        )
    }
}

// Shows an onboarding callout whose body is plain text.
@Composable
fun OnboardingCallout(
    step: InformationalOnboardingSteps,
    calloutAlignment: CalloutAlignment = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    header: String? = null,
    text: String,
) {
    // Wraps the plain string in Text and delegates to the lambda-content overload below.
    OnboardingCallout(step, calloutAlignment, arrowAlignment, offset, header) {
        Text(text)
    }
}

/**
 * First-install onboarding step, anchored below its target with the arrow at the end edge.
 */
@Composable
fun FirstIDEInstalledCallout() {
    val i18n = LocalI18n.current
    OnboardingCallout(
        step = InformationalOnboardingSteps.FirstIDEInstalled,
        calloutAlignment = CalloutAlignment.Bottom,
        arrowAlignment = ArrowAlignment.End,
        header = i18n.tr("Your first tool is installed"),
        text = i18n.tr(
            "Click a tool to launch it. Use the menu to configure your tool, install other versions, and more."
        ),
    )
}

/**
 * Available-tools step. The 0.75-unit vertical offset shifts the popup slightly down from its
 * anchor.
 */
@Composable
fun AvailableToolsCallout() {
    val i18n = LocalI18n.current
    OnboardingCallout(
        step = InformationalOnboardingSteps.AvailableTools,
        calloutAlignment = CalloutAlignment.Bottom,
        arrowAlignment = ArrowAlignment.Start,
        header = i18n.tr("Find your tool"),
        text = i18n.tr("Click a tool to learn more about its features, supported languages and technologies, or install other versions."),
        offset = DpOffset(x = 0.dp, y = 0.75.unit),
    )
}

/**
 * Projects-detected step, offset one unit down with the arrow at the start edge.
 */
@Composable
fun ProjectsDetectedCallout() {
    val i18n = LocalI18n.current
    OnboardingCallout(
        step = InformationalOnboardingSteps.ProjectsDetected,
        calloutAlignment = CalloutAlignment.Bottom,
        arrowAlignment = ArrowAlignment.Start,
        header = i18n.tr("Projects available now"),
        text = i18n.tr("Find your recent projects in this tab. Click a project to open it in your IDE."),
        offset = DpOffset(x = 0.dp, y = 1.unit),
    )
}


/**
 * Services step, with the arrow centred and the callout offset one unit down.
 */
@Composable
fun ServicesCallout() {
    val i18n = LocalI18n.current
    OnboardingCallout(
        step = InformationalOnboardingSteps.Services,
        calloutAlignment = CalloutAlignment.Bottom,
        arrowAlignment = ArrowAlignment.Center,
        header = i18n.tr("New Services tab"),
        offset = DpOffset(x = 0.dp, y = 1.unit),
        text = i18n.tr(
            "Access JetBrains team tools right from {{appName}}. Datalore and Space are already here. More applications are coming.", "appName" to "Toolbox App"
        ),
    )
}

/**
 * Space-connected step. Its body text has clickable tags, and link clicks report whether projects
 * should be browsed in the browser.
 */
@Composable
fun SpaceConnectedCallout(
    projectsAvailable: Boolean,
    openInBrowser: Boolean,
    onBrowseProjectsRequest: (inBrowser: Boolean) -> Unit
) {
    val i18n = LocalI18n.current
    val coroutineScope = rememberCoroutineScope()
    OnboardingCallout(
        step = InformationalOnboardingSteps.SpaceConnected,
        calloutAlignment = CalloutAlignment.Bottom,
        arrowAlignment = ArrowAlignment.Start,
        header = i18n.tr("Space is connected")
    ) {
        // Three texts are chosen by two flags. The in-app text and the in-browser text with
        // projects both use the browse tag. Only the in-browser text without projects uses the
        // in-browser tag.
        val content = if (openInBrowser) {
            if (projectsAvailable) {
                i18n.tr("Click a Space instance to open it in your browser. Access your favorite Space [link]browse|projects[/link] from {{appName}}.", "appName" to "Toolbox App")
            } else {
                i18n.tr("Click a Space instance to open it in your browser. Add [url]in-browser|projects[/url] to favorites in Space to access them from {{appName}}.", "appName" to "Toolbox App")
            }
        } else {
            i18n.tr("Click a Space instance to launch the Space application. Access your favorite Space [link]browse|projects[/link] from {{appName}}.", "appName" to "Toolbox App")
        }
        TaggedText(
            text = content,
            // The tag of the clicked link tells whether projects should be browsed in the browser
            onLinkClick = { tag ->
                coroutineScope.launch {
                    // Example: with openInBrowser true and projectsAvailable false, the clicked
                    // tag is in-browser, so the callback gets true. The browse tag gives false.
                    onBrowseProjectsRequest(tag == "in-browser")
                }
            }
        )
    }
}

/**
 * Informational onboarding callout. This composable checks if informational onboarding is
 * finished or that step is already fulfilled. If so, nothing gets rendered.
 *
 * Otherwise, it registers it as a pending [InformationalOnboardingSteps]. This step will be
 * processed once it becomes next in line for a given [InformationalOnboardingSteps.context].
 *
 * Due to this reason registering is done only once this callout is rendered (effectively
 * meaning after a compose is made) hence it's important to make sure all necessary
 * onboarding callouts have been placed first. Consider this example of two conflicting
 * callout registrations in the _same_ context:
 *
 * ```
 * Callout() {
 *  // This here gets rendered first hence claims the context.
 *  OnboardingCallout(INF_ONBOARDING_NEW_CONNECTION) {
 *      Text("Create a new connection!")
 *  }
 *  // This here would not get rendered unless `INF_ONBOARDING_NEW_CONNECTION` is already fulfilled.
 *  OnboardingCallout(INF_ONBOARDING_CONNECT) {
 *      Text("Manage your connections here.")
 *  }
 * }
 * ```
 *
 * Optionally [calloutAlignment], [arrowAlignment] and [offset] determine how the callout will
 * be rendered. [header] defines the textual title of the callout. Lastly, [content] represents
 * the main callout body.
 */
@Composable
fun OnboardingCallout(
    step: InformationalOnboardingSteps,
    calloutAlignment: CalloutAlignment? = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment? = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    header: String? = null,
    content: @Composable OnboardingCalloutScope.() -> Unit
) {
    // The manager's three state flows decide everything below. Any emission recomposes this
    // callout and re-evaluates the early returns and the next-step check.
    val onboardingManager = LocalOnboardingManager.current
    val i18n = LocalI18n.current
    // Remembered without a key, so saveStep keeps the step and manager captured on first
    // composition.
    val contentScope: OnboardingCalloutScope = remember {
        object : OnboardingCalloutScope {
            override fun saveStep() {
                onboardingManager.saveProcessedInformationalStep(step)
            }
        }
    }

    // If informational onboarding is finished or this step is already fulfilled,
    // we don't need to register or show anything.
    val informationalOnboardingFulfilled by onboardingManager.informationalOnboardingFinished.collectAsState()
    // These early returns come before the LaunchedEffect, so a finished onboarding or an already
    // processed step is never registered.
    if (informationalOnboardingFulfilled) return

    val fulfilledSteps by onboardingManager.processedInformationalSteps.collectAsState()
    if (fulfilledSteps.contains(step.id)) return

    // Check if this callout is registered as the next step for its context. If it's the
    // case display the callout in question.
    val registeredSteps by onboardingManager.unprocessedInformationalSteps.collectAsState()
    // Only the first registered step sharing this step's context may show. Later steps in that
    // context wait until it is processed.
    val nextStepForContext = registeredSteps
        .firstOrNull { it.context == step.context }

    // A remembered lambda gives a stable identity for both the dismiss callback and the "Got it"
    // button.
    val saveStep = remember { { contentScope.saveStep() } }

    // At registration time, this step is probably not enqueued yet (since we register
    // at the tail end of this function).
    if (nextStepForContext == step) {
        // Dismissal and "Got it" both save the step. Once processedInformationalSteps holds its
        // id, the early return drops the whole callout from composition.
        Callout(
            onDismissRequest = saveStep,
            calloutAlignment = calloutAlignment,
            arrowAlignment = arrowAlignment,
            offset = offset,
            header = header?.let { { Text(it) } },
            buttons = {
                Button(i18n.tr("Got it"), saveStep, primary = true)
            },
        ) {
            content(contentScope)
        }
    }

    // Registration runs after the first composition, so the step can only appear on a later
    // recomposition, once unprocessedInformationalSteps emits it. A new step value registers
    // again.
    LaunchedEffect(step) {
        onboardingManager.registerUnprocessedInformationalStep(step)
    }
}
