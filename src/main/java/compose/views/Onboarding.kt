/*
 * Runs the first-run onboarding wizard and defines the composables for its pages: an animated
 * welcome page, a license page with a usage-statistics checkbox, and a configuration page for
 * language, tool localization and theme. Onboarding reads the saved step index from the onboarding
 * manager, clamps it to the step list and hands both to Wizard. Wizard's callbacks store each new
 * index and, at the end, store the index past the last step and navigate to the main screen.
 * Settings changes are written into the settings manager's state flow, and Configure reads them
 * back through collectAsState, so each choice shows at once. Theme tiles draw small two-part
 * previews inside a JewelTheme set to light or dark.
 */
package compose.views

import compose.views.settings.components.LanguageSelected
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalThemeManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.i18n
import compose.components.DEFAULT_BLINKER_SIZE
import compose.components.EuaText
import compose.components.Wizard
import compose.components.WizardAction
import compose.components.WizardHeader
import compose.components.WizardScope
import compose.components.WizardSelect
import compose.components.WizardStepItem
import compose.components.decorations.SecondaryText
import compose.components.decorations.defaultTween
import compose.components.DefaultWizardTopPadding
import compose.components.layout.HorizontalZebra
import compose.jewel.SkottieAnimation
import navigation.Screen
import navigation.LocalNavigator
import jewel.Checkbox
import jewel.DropdownItem
import jewel.JewelTheme
import jewel.Label
import jewel.NoIndication
import jewel.unit
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.skia.skottie.Animation
import unnamed.APP_VERTICAL_PADDING
import unnamed.BORDER_COLOR
import unnamed.FeatureColor

@Composable
fun Onboarding() {
    val endUserAgreementManager = LocalEndUserAgreementManager.current
    val onboardingManager = LocalOnboardingManager.current
    val statisticsManager = LocalStatisticsManager.current
    val settingsManager = LocalSettingsManager.current
    val applicationWindow = LocalApplicationWindow.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val coroutineScope = rememberCoroutineScope()

    // The step index lives in the onboarding manager and is collected as state, so the wizard
    // resumes at the saved step and recomposes whenever that index changes.
    val currentTechnicalStep = onboardingManager.currentTechnicalStep.collectAsState()
    // This is a local copy of the statistics opt-in, seeded from saved settings. It is written
    // back only when the license is accepted, so toggling the checkbox by itself saves nothing.
    val allowStatistics = remember { mutableStateOf(settingsManager.settings.value.statistics.enabled) }

    // Remembered so the same lambda is reused across recompositions. It changes only
    // tools.localizeTools in a copy of the settings.
    val saveLocalizeTools = remember {
        { localize: Boolean ->
            settingsManager.settings.update { it.copy(tools = it.tools.copy(localizeTools = localize)) }
        }
    }

    // The three steps in order: index 0 has no back or continue action, index 1 is the license
    // step, and index 2 has only a continue action. The list is rebuilt on every recomposition.
    val steps = listOf(
        WizardStepItem(null, null, content = welcomeStep),
        WizardStepItem(
            backButton = WizardAction(i18n.tr("Exit")) {
                // Hides the window first, then sends the exit statistics in a coroutine tied to
                // this composition's scope.
                applicationWindow.window?.isVisible = false
                coroutineScope.launch {
                    sendExitStatistics(statisticsManager)
                }
            },
            continueButton = WizardAction(i18n.tr("Accept License Agreement")) {
                // Marks the agreement accepted and saves the opt-in value before advancing. The
                // opt-in is passed as the first parameter of the statistics copy.
                endUserAgreementManager.accepted = true
                settingsManager.settings.update {
                    it.copy(statistics = it.statistics.copy(allowStatistics.value))
                }
                goForward()
            },
            content = {
                EndUserAgreementStep(allowStatistics.value, OnboardingStatsToggle(allowStatistics))
            }
        ),
        WizardStepItem(
            backButton = null,
            continueButton = WizardAction(i18n.tr("Get started")) {
                goForward()
            },
            content = configure
        )
    )

    // Keeps a saved index inside the list. For example, a stored 3 becomes 2, and a negative value
    // becomes 0.
    val stepIndex = currentTechnicalStep.value.coerceIn(0, steps.size - 1)

    // The first lambda stores every index Wizard reports. The second lambda stores currentIndex +
    // 1 and leaves onboarding.
    Wizard(
        steps,
        stepIndex,
        { currentIndex ->
            onboardingManager.saveCurrentTechnicalStep(currentIndex)
        },
        { currentIndex ->
            onboardingManager.saveCurrentTechnicalStep(currentIndex + 1)
            // Navigates to the main screen with replace set to true, rather than adding it as a
            // new entry.
            navigator.navigate(destination = Screen.Main, replace = true)
        }
    )

    // Runs once when Onboarding enters composition and turns tool localization on if it is off, so
    // it starts enabled during onboarding.
    LaunchedEffect(Unit) {
        if (!settingsManager.settings.value.tools.localizeTools) { saveLocalizeTools(true) }
    }
}

@Composable
fun WizardScope.WelcomeStep() {
    val density = LocalDensity.current
    val i18n = LocalI18n.current

    // Reads the animation JSON from the classpath only once. If the resource is missing, the
    // stream is null, content stays null and no animation is drawn.
    val content = remember {
        Thread.currentThread().contextClassLoader.getResourceAsStream("onboarding/welcome-animation.json").use { stream ->
            stream?.readAllBytes()?.let { bytes -> String(bytes) }
        }
    }
    // The starting side length, in dp, of the square animation area. The layout callback below can
    // only lower it.
    val height = remember { mutableStateOf(254f) }

    val animation = remember { mutableStateOf<Animation?>(null) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.weight(1f).fillMaxWidth().onGloballyPositioned {
                // The animation only shrinks to fit the available height
                val size = it.size.height / density.density
                // The pixel height is converted to dp first. For example, a 200 px box at density
                // 2 gives 100, which is below 254, so height becomes 100. A later, taller layout
                // does not grow it back.
                if (size < height.value) {
                    height.value = size
                }
            },
            contentAlignment = Alignment.Center
        ) {
            animation.value?.let {
                // Fits the larger of the animation's width and height into height dp, then
                // multiplies by density to work in pixels. For example, a 500×400 animation with
                // height 254 at density 1 gives a scale of 0.508.
                val scale = (height.value / it.height.coerceAtLeast(it.width)) * density.density
                SkottieAnimation(it, false, scale, Modifier.size(height.value.dp))
            }
        }

        Spacer(Modifier.height(APP_VERTICAL_PADDING))
        Spacer(Modifier.height(withVerticalRatio(DefaultWizardTopPadding.value.toInt()).dp))
        Spacer(Modifier.height(withVerticalRatio(8).dp))
        WizardHeader(i18n.tr("Welcome to {{appName}}", "appName" to "Toolbox App"))
        Spacer(Modifier.height(withVerticalRatio(20).dp))
        SecondaryText(
            i18n.tr("Easily access and update your JetBrains tools every day"),
            modifier = Modifier.width(256.dp),
            style = MaterialTheme.typography.body1.copy(lineHeight = 19.sp),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(withVerticalRatio(36).dp))
    }

    // Parses the JSON in an effect that runs once and puts the result into state. That state
    // change recomposes the Box so it draws the animation; a null content leaves the value null.
    LaunchedEffect(Unit) {
        animation.value = content?.let { Animation.makeFromString(it) }
    }
}

@Composable
fun WizardScope.EndUserAgreementStep(allowStats: Boolean, onAllowStatsChange: (Boolean) -> Unit) {
    val i18n = LocalI18n.current
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(withVerticalRatio(34).dp))
        // The agreement text takes all the height left over through weight(1f). Its vertical
        // padding is DEFAULT_BLINKER_SIZE passed through withVerticalRatio.
        EuaText(Modifier.weight(1f), PaddingValues(0.dp, withVerticalRatio(DEFAULT_BLINKER_SIZE.value.toInt()).dp))
        Spacer(Modifier.height(withVerticalRatio(28).dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Shows the value passed in and reports each change through onAllowStatsChange. The
            // caller owns the state.
            Checkbox(
                i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics", "appName" to "Toolbox App"),
                allowStats,
                { onAllowStatsChange(it) }
            )
        }
    }
}

@Composable
fun WizardScope.Configure() {
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val settings = settingsManager.settings.collectAsState()

    // Builds one option for every UILanguage except ABRACADABRA, each labelled by its title and
    // carrying the enum value.
    val items = UILanguage.values()
        .filter { it != UILanguage.ABRACADABRA }
        .map { DropdownItem(it.title, it) }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Spacer(Modifier.height(withVerticalRatio(52).dp))

        WizardHeader(i18n.tr("Configure"))

        Spacer(Modifier.height(withVerticalRatio(28).dp))

        Label(i18n.tr("Language:"))
        Spacer(Modifier.height(withVerticalRatio(12).dp))
        // The language currently saved is shown as selected. The change handler is built by
        // LanguageSelected from the statistics and settings managers.
        WizardSelect(
            items,
            settings.value.ui.language, LanguageSelected(statisticsManager, settingsManager))

        Spacer(Modifier.height(withVerticalRatio(12).dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Unlike the license checkbox, this writes straight into settings on every toggle.
            Checkbox(
                i18n.tr("Use the same language for all tools"),
                settings.value.tools.localizeTools,
                { localize -> settingsManager.settings.update { it.copy(tools = it.tools.copy(localizeTools = localize)) } }
            )
        }

        Spacer(Modifier.height(withVerticalRatio(28).dp))

        Label(i18n.tr("Theme:"))
        Spacer(Modifier.height(withVerticalRatio(12).dp))

        // The selected theme comes from the collected settings, and a pick is saved back into the
        // ui part of the settings.
        ThemeSelector(
            settings.value.ui.theme,
            { theme ->
                settingsManager.settings.update { it.copy(ui = it.ui.copy(theme = theme)) }
            }
        )
    }
}

@Composable
fun ThemeSelector(selectedTheme: Theme, onSelect: (Theme) -> Unit) {
    val themeManager = LocalThemeManager.current

    HorizontalZebra(
        21.dp,
        modifier = Modifier.selectableGroup()
    ) {
        // The System option appears only when the theme manager reports support for it. The Light
        // and Dark options always appear.
        if (themeManager.isSystemThemeSupported()) {
            ThemeItem(Theme.System, selectedTheme == Theme.System, onSelect)
        }
        ThemeItem(Theme.Light, selectedTheme == Theme.Light, onSelect)
        ThemeItem(Theme.Dark, selectedTheme == Theme.Dark, onSelect)
    }
}

/**
 * Tile dimensions in jewel units, shared by ThemeItem and ThemeItemPlaceholder.
 */
private val ThemeItemWidth = 13.25.unit
private val ThemeItemHeight = 8.unit
private val ThemeItemCornerRadius = 1.unit

@Composable
private fun ThemeItemPlaceholder(top: Boolean, darkTheme: Boolean) {
    // The top half rounds only its top corners and the bottom half only its bottom corners, so the
    // two halves stacked together form one rounded tile.
    val shape = if (top) {
        RoundedCornerShape(topStart = ThemeItemCornerRadius, topEnd = ThemeItemCornerRadius)
    } else {
        RoundedCornerShape(bottomStart = ThemeItemCornerRadius, bottomEnd = ThemeItemCornerRadius)
    }
    // Shifts the stripes 1.5 dp down in the top half and 1.5 dp up in the bottom half, moving them
    // toward the tile's middle.
    val height = if (top) (1.5f).dp else -(1.5f).dp

    // The background and stripe colors below are read inside a JewelTheme chosen by darkTheme, so
    // each half shows that mode's colors.
    JewelTheme(darkTheme) {
        Box(
            modifier = Modifier.background(
                MaterialTheme.colors.background,
                shape
            ).size(ThemeItemWidth - 1.dp, (ThemeItemHeight / 2) - 1.dp),
            contentAlignment = Alignment.Center
        ) {
            HorizontalZebra(
                0.75.unit,
                modifier = Modifier.offset(y = height),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Three small squares in the secondary text color stand in for a row of text.
                repeat(3) {
                    Box(Modifier.size(APP_VERTICAL_PADDING).background(ThemeItemSecondaryTextColor.current))
                }
            }
        }
    }
}

@Composable
fun ThemeItem(theme: Theme, selected: Boolean, onClick: (Theme) -> Unit) {
    // The border color and width both animate with defaultTween(120). A selected tile moves to the
    // primary color at 2 dp, and an unselected tile moves to the border color at 1 dp.
    val color by animateColorAsState(
        if (selected) MaterialTheme.colors.primary else BORDER_COLOR.current,
        animationSpec = defaultTween(120)
    )

    val size by animateFloatAsState(
        if (selected) 2f else 1f,
        animationSpec = defaultTween(120)
    )

    // Any theme other than Light or Dark gets the "System" label; ThemeSelector passes only these
    // three themes.
    val label = when (theme) {
        Theme.Light -> i18n.tr("Light")
        Theme.Dark -> i18n.tr("Dark")
        else -> i18n.tr("System")
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The hand cursor shows only on unselected tiles, and onClick fires only when the tile is
        // not selected, so clicking the current theme does nothing.
        Column(
            modifier = Modifier
                .pointerHoverIcon(if (selected) PointerIcon.Default else PointerIcon.Hand)
                .selectable(
                    selected = selected,
                    interactionSource = remember { MutableInteractionSource() },
                    indication = NoIndication,
                    role = Role.RadioButton,
                    onClick = {
                        if (!selected) onClick(theme)
                    }
                )
                .border(size.dp, color, RoundedCornerShape(ThemeItemCornerRadius))
                .size(ThemeItemWidth, ThemeItemHeight),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The system theme preview is light on top and dark at the bottom
            ThemeItemPlaceholder(top = true, darkTheme = theme == Theme.Dark)
            // Light gives light over light, Dark gives dark over dark, and System gives light over
            // dark.
            ThemeItemPlaceholder(top = false, darkTheme = theme != Theme.Light)
        }

        Spacer(Modifier.height(1.unit))

        Label(label)
    }
}

/**
 * The stripe color has separate light and dark variants. ThemeItemPlaceholder reads it through
 * .current inside its JewelTheme.
 */
internal val ThemeItemSecondaryTextColor = FeatureColor(
    light = Color(0xFFB9B9B9),
    dark = Color(0xFF989899)
)
