/*
 * Builds a step-by-step wizard screen: a back/skip navigator row, the current step's content, a
 * continue button and a row of pager dots. The caller owns the step index. Navigation runs through
 * one remembered WizardScope object whose goBack and goForward clamp the index and report it
 * through onStepChanged or onFinished. The caller must recompose with the new index. Vertical
 * spacing is scaled by the window height through that same scope. The smaller composables below
 * are reused by the wizard and its steps for headers, buttons, selects and the pager.
 */
package compose.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalI18n

import components.layout.ViewTopSpacer

import compose.components.decorations.FastFadeInOut
import compose.components.decorations.defaultTween
import compose.components.layout.HorizontalZebra
import compose.jewel.BoxWithHotkey
import compose.navigation.navigateBack

import jewel.DropdownItem
import jewel.IconButton
import jewel.NoIndication
import jewel.Select
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Expand

import kotlinx.coroutines.delay

import unnamed.BORDER_COLOR
import unnamed.DIVIDER_COLOR

/**
 * Top and bottom padding are later read as their raw number, cut to Int, and scaled by the window
 * ratio. Horizontal padding is used as is.
 */
val DefaultWizardTopPadding = 3.unit
val DefaultWizardBottomPadding = 4.unit
val DefaultWizardHorizontalPadding = 5.unit

/**
 * Serves as both the navigator row's minimum height and the back icon's size.
 */
internal val DefaultWizardNavigatorHeight = 2.5.unit

/**
 * currentStepIndex must lie in steps' index range, or steps[currentStepIndex] throws, so steps
 * must not be empty. gradual is passed straight to WizardPager.
 */
@Composable
fun Wizard(
    steps: List<WizardStepItem>,
    currentStepIndex: Int,
    onStepChanged: (Int) -> Unit,
    onFinished: (Int) -> Unit,
    modifier: Modifier = Modifier,
    gradual: Boolean = true
) {
    val window = LocalApplicationWindow.current
    val i18n = LocalI18n.current

    // The scope below is remembered once, so it reads the index through this state to get the
    // latest value instead of the one from the first composition.
    val currentStepIndexState by rememberUpdatedState(currentStepIndex)

    // remember has no keys, so the steps list and the callbacks are captured from the first
    // composition. Only the index is read live.
    val wizardScope = remember {
        object : WizardScope {
            // Vertical sizes are scaled relative to a 700 px high window
            private val verticalRatio: Float = (window.window?.size?.height ?: 700) / 700f

            /**
             * The ratio is computed once. With a 1400 px high window it is 2, so
             * withVerticalRatio(8) returns 16f. With no window size it falls back to 700, giving a
             * ratio of 1.
             */
            override fun withVerticalRatio(height: Int): Float {
                return height * verticalRatio
            }

            override fun goBack() {
                // At index 0 this still calls onStepChanged(0) instead of doing nothing.
                val prevIndex = (currentStepIndexState - 1).coerceAtLeast(0)
                onStepChanged(prevIndex)
            }

            override fun goForward() {
                // With 3 steps: index 1 leads to onStepChanged(2), and index 2 leads to
                // onFinished(2). The coerce below keeps the result at most size - 1.
                if (currentStepIndexState == steps.size - 1) {
                    onFinished(currentStepIndexState)
                } else {
                    val nextIndex = (steps.size - 1).coerceAtMost(currentStepIndexState + 1)
                    onStepChanged(nextIndex)
                }
            }
        }
    }

    // Supplies the translated "Continue" label when a step gives no text. The lambda and its i18n
    // are captured once.
    val normalizeContinueButtonText: (String?) -> String = remember {
        { buttonText -> buttonText ?: i18n.tr("Continue") }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ViewTopSpacer(color = MaterialTheme.colors.background)
        Column(
            modifier = Modifier
                .padding(
                    start = DefaultWizardHorizontalPadding,
                    top = wizardScope.withVerticalRatio(DefaultWizardTopPadding.value.toInt()).dp,
                    end = DefaultWizardHorizontalPadding,
                    bottom = wizardScope.withVerticalRatio(DefaultWizardBottomPadding.value.toInt()).dp
                )
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val currentStep = steps[currentStepIndex]

            // Starts with the first step's label. Later changes come only from the LaunchedEffect
            // at the end of this column, so the visible label lags step changes.
            var buttonText by remember { mutableStateOf(normalizeContinueButtonText(currentStep.continueButton.buttonText)) }

            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Both fade layers sit in the same Box with opposite visibility, so the navigator
                // and the placeholder swap by fading instead of jumping.
                val hasNavigator = currentStep.backButton != null || currentStep.skipButton != null

                FastFadeInOut(
                    visible = hasNavigator,
                    content = {
                        with(wizardScope) {
                            WizardNavigator(
                                backButton = currentStep.backButton,
                                skipButton = currentStep.skipButton
                            )
                        }
                    },
                )
                FastFadeInOut(
                    !hasNavigator,
                    content = ComposableSingletonsWizard.navigatorPlaceholder,
                )
            }
            Spacer(Modifier.height(wizardScope.withVerticalRatio(8).dp))
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Keyed by index, so the old and new step contents fade across each other. Each
                // content lambda receives the shared scope.
                Crossfade(currentStepIndex, animationSpec = defaultTween(250)) {
                    steps[it].content(wizardScope)
                }
            }
            Spacer(Modifier.height(wizardScope.withVerticalRatio(28).dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                with(wizardScope) {
                    // A step's own continue handler replaces the default goForward. Either one
                    // runs with the wizard scope as receiver.
                    val handleClick: WizardScope.() -> Unit = currentStep.continueButton.onClick ?: { goForward() }
                    // Shows the delayed buttonText state, not the current step's text directly.
                    WizardButton(buttonText, { wizardScope.handleClick() })
                    Spacer(Modifier.height(wizardScope.withVerticalRatio(26).dp))
                    // No onClick is passed, so the dots here only show progress.
                    WizardPager(currentStepIndex, steps.size, gradual)
                }
            }

            // The label follows the current step after a short delay
            LaunchedEffect(currentStep.continueButton.buttonText) {
                // Waits 83 ms before swapping the label. The effect is keyed by the text, so steps
                // with equal labels do not restart it.
                delay(83)
                buttonText = normalizeContinueButtonText(currentStep.continueButton.buttonText)
            }
        }
    }
}

/**
 * Centered heading using the h1 style at 25 sp with a 30 sp line height.
 */
@Composable
fun WizardHeader(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        modifier = modifier,
        textAlign = TextAlign.Center,
        lineHeight = 30.sp,
        style = MaterialTheme.typography.h1.copy(fontSize = 25.sp),
    )
}

/**
 * Gives every wizard button the same minimum height and horizontal padding. The primary flag
 * passes through.
 */
@Composable
fun WizardButton(
    text: String,
    onClick: () -> Unit,
    primary: Boolean = true
) {
    jewel.Button(
        textContent = text,
        onClick = onClick,
        minHeight = 4.unit,
        contentPadding = PaddingValues(vertical = 0.dp, horizontal = 5.unit),
        primary = primary,
    )
}

@Composable
fun <T> WizardSelect(
    items: List<DropdownItem<T>>,
    selectedValue: T,
    onSelectedChange: (T) -> Unit
) {
    // Wraps each item's content in a Row with a minimum height and weight 1, so all entries share
    // the same height and fill the row.
    val dropdowns = items.map { dropdownItem ->
        DropdownItem(
            value = dropdownItem.value,
            content = {
                Row(
                    modifier = Modifier.heightIn(min = 2.25.unit).weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    dropdownItem.content(this)
                }
            }
        )
    }

    val modifier = Modifier.border(1.dp, BORDER_COLOR.current, RoundedCornerShape(0.5.unit)).padding(1.5.unit)

    Select(
        items = dropdowns,
        modifier = modifier,
        selectedValue = selectedValue,
        dropdownMenuModifier = Modifier.width(440.dp - DefaultWizardHorizontalPadding * 2),
        onSelectedChange = onSelectedChange,
    )
}

/**
 * Back sits at the start and skip at the end because of SpaceBetween. Each is inside its own Box,
 * which stays even when that button is null.
 */
@Composable
fun WizardScope.WizardNavigator(
    backButton: WizardAction? = null,
    skipButton: WizardAction? = null,
) {
    val i18n = LocalI18n.current
    Row(
        modifier = Modifier.heightIn(min = DefaultWizardNavigatorHeight).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            if (backButton != null) {
                val buttonText = backButton.buttonText ?: i18n.tr("Back")
                // Without a custom handler, back falls back to the scope's goBack, which clamps at
                // the first step.
                val handleClick: WizardScope.() -> Unit = backButton.onClick ?: { goBack() }
                // The hotkey and the icon click both call the same handler with the navigator's
                // scope.
                BoxWithHotkey(
                    hotkey = navigateBack,
                    tooltip = buttonText,
                    action = { handleClick(this@WizardNavigator) },
                ) {
                    IconButton(
                        imageVector = Icon.Expand,
                        size = DefaultWizardNavigatorHeight,
                        onClick = {
                            handleClick(this@WizardNavigator)
                        },
                        contentDescription = buttonText,
                        modifier = Modifier.rotate(180f),
                    )
                }
            }
        }

        Box(contentAlignment = Alignment.TopStart) {
            if (skipButton != null) {
                val buttonText = skipButton.buttonText ?: i18n.tr("Skip")
                // Without a custom handler, skip calls goForward, so skipping on the last step
                // finishes the wizard.
                val handleClick: WizardScope.() -> Unit = skipButton.onClick ?: { goForward() }
                LinkButton(
                    onClick = { handleClick(this@WizardNavigator) },
                    text = buttonText
                )
            }
        }
    }
}

/**
 * In gradual mode every dot up to selectedIndex is filled: with selectedIndex 2 and count 5, dots
 * 0, 1 and 2 are filled. Otherwise only the selected dot is filled and the others can be clicked.
 */
@Composable
fun WizardPager(
    selectedIndex: Int,
    count: Int,
    gradual: Boolean = true,
    onClick: ((Int) -> Unit)? = null
) {
    HorizontalZebra(
        interval = 1.unit,
    ) {
        repeat(count) {
            if (gradual) {
                WizardPagerStep(it <= selectedIndex)
            } else {
                val selected = it == selectedIndex
                // The hand cursor shows only on dots that can move the selection.
                val modifier = Modifier.pointerHoverIcon(if (selected) PointerIcon.Default else PointerIcon.Hand)
                val interactionSource = remember { MutableInteractionSource() }
                // Keyed by dot index, selection and callback, so the lambda is rebuilt when any of
                // them changes. Clicking the selected dot, or any dot with a null onClick, does
                // nothing.
                val handleClick = remember(it, selectedIndex, onClick) {
                    {
                        if (onClick != null && it != selectedIndex) {
                            onClick.invoke(it)
                        }
                    }
                }
                WizardPagerStep(
                    selected = selected,
                    modifier = modifier.clickable(
                        interactionSource = interactionSource,
                        indication = NoIndication,
                        onClick = handleClick,
                    ),
                )
            }
        }
    }
}

/**
 * A 1-unit box holding a 0.75-unit circle, drawn with 50 percent corners. Its color fades over 250
 * ms between the primary color and the divider color.
 */
@Composable
fun WizardPagerStep(
    selected: Boolean,
    modifier: Modifier = Modifier,
    circleModifier: Modifier = Modifier
) {
    val color by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colors.primary else DIVIDER_COLOR.current,
        animationSpec = defaultTween(250),
    )
    Box(
        modifier = modifier.size(1.unit),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = circleModifier.size(0.75.unit),
            shape = MaterialTheme.shapes.small.copy(CornerSize(50)),
            color = color,
        ) {
            // An empty Spacer serves as the Surface's content, so only the colored circle is
            // drawn.
            Spacer(Modifier)
        }
    }
}
