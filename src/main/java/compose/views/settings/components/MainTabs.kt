/*
 * Lays out a header with a tab row on the left and a collapsible search field on the right, with
 * the selected tab's content below it. MainTabs only arranges these parts and passes the selected
 * index, filter value and callbacks through unchanged, while SearchInput holds all search
 * behaviour. The search field shrinks to an icon when it is unfocused and empty, and it grows to
 * 144 dp when it has focus or text. It can be activated by the search shortcut, by window open or
 * activation events, or by a key handler placed on the application window. Each activation, and
 * the first text typed, is reported to the statistics logger for the current main page tab.
 */
package compose.views.settings.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.demo.ToolboxWindowListener
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums

import compose.components.TabSwitchItem
import compose.components.TabSwitchLayout
import compose.components.TabSwitchTabContent
import compose.components.TabSwitchTabRow
import compose.components.DefaultTabHeight
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.defaultTween
import compose.navigation.search

import java.awt.event.KeyEvent.KEY_PRESSED

import jewel.Icon
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Search

import navigation.LocalNavigator

import unnamed.APP_HORIZONTAL_PADDING
import unnamed.BORDER_COLOR
import unnamed.INPUT_PLACEHOLDER_COLOR
import unnamed.ShortcutSubscriptionScope
import unnamed.DisposableShortcutSubscription

/**
 * Stateless: the caller owns selectedTabIndex and filter and must feed back whatever onTabChange
 * and onFilterChange report, or the tabs and field will not change.
 */
@Composable
fun MainTabs(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    filter: TextFieldValue,
    onTabChange: (Int, FusEnums.UIGenerator) -> Unit,
    onFilterChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
) {
    TabSwitchLayout(
        modifier,
        {
            // weight(1f) gives the tab row all width the search row does not claim, so the search
            // row keeps only its own, animated, width.
            Row(
                modifier = Modifier
                    .padding(start = APP_HORIZONTAL_PADDING)
                    .weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The tab row forwards clicks to onTabChange together with the
                // FusEnums.UIGenerator that caused them.
                TabSwitchTabRow(items, selectedTabIndex, onTabChange, Modifier.fillMaxWidth(), 0.unit)
            }
            // Held at DefaultTabHeight so the search field lines up vertically with the tabs
            // beside it.
            Row(
                modifier = Modifier
                    .height(DefaultTabHeight)
                    .padding(start = 2.unit, top = 1.unit, end = APP_HORIZONTAL_PADDING),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SearchInput(filter, onFilterChange)
            }
        },
        {
            TabSwitchTabContent(items, selectedTabIndex)
        },
    )
}

/**
 * TooltipArea is experimental Foundation API, hence the opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SearchInput(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val navigator = LocalNavigator.current
    val statsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // Wrapped in updated state because the window listener, the shortcut and the window key
    // handler are created once and would otherwise keep reading the value from the first
    // composition.
    val valueState = rememberUpdatedState(value)
    val focusRequester = remember { FocusRequester() }
    // Set to true after the first SEARCH log and never reset here, so SEARCH is logged at most
    // once while this composable stays in composition.
    val searchLogActiveState = remember { mutableStateOf(false) }
    val isFocused = remember { mutableStateOf(false) }
    // True while the last key press was Ctrl plus a digit; while it is set, onValueChangeWrapped
    // drops every text change.
    val inputControlState = remember { mutableStateOf(false) }
    // Example: unfocused with text "ab" is visible, focused and empty is visible, and only
    // unfocused and empty collapses to the icon.
    val inputIsVisible = isFocused.value || valueState.value.text.isNotEmpty()
    val inputWidth by animateIntAsState(if (inputIsVisible) 144 else 0, defaultTween())
    val inputAlpha by animateFloatAsState(if (inputIsVisible) 1f else 0f, defaultTween())
    val clearFocus = { focusManager.clearFocus() }
    // Step one selects all existing text so the next keystroke replaces it, for example "idea"
    // with selection (4,4) becomes (0,4). Step two runs only when the field is unfocused and
    // either has text or came from the search key. It logs SEARCH_ACTIVATION with the given
    // generator and requests focus. Window events pass false, so an empty field stays collapsed
    // when the window activates.
    val activate = { wasSearchKeyPressed: Boolean, uiGenerator: FusEnums.UIGenerator ->
        if (valueState.value.text.isNotEmpty() && valueState.value.selection.length != valueState.value.text.length) {
            onValueChange(valueState.value.copy(selection = TextRange(0, valueState.value.text.length)))
        }
        if (!isFocused.value && (valueState.value.text.isNotEmpty() || wasSearchKeyPressed)) {
            // The counter follows the current main page tab: Tools and Projects have their own,
            // and any other tab uses services.
            val fusCounter = when (navigator.mainPageTab) {
                Tab.Tools -> Fus.Counters.UI.tools
                Tab.Projects -> Fus.Counters.UI.projects
                else -> Fus.Counters.UI.services
            }
            statsManager.logger.logVararg(fusCounter) {
                action = FusEnums.UIAction.SEARCH_ACTIVATION
                generator = uiGenerator
            }
            focusRequester.requestFocus()
        }
    }
    val logSearchActiveIfNeeded = {
        if (!searchLogActiveState.value) {
            val fusCounter = when (navigator.mainPageTab) {
                Tab.Tools -> Fus.Counters.UI.tools
                Tab.Projects -> Fus.Counters.UI.projects
                else -> Fus.Counters.UI.services
            }
            statsManager.logger.logVararg(fusCounter) {
                action = FusEnums.UIAction.SEARCH
            }
            searchLogActiveState.value = true
        }
    }
    // Kept in state so that the instance added to the window in the effect below is the same one
    // handed to SearchInputDisposable.
    val windowListenerState = remember {
        mutableStateOf(
            ToolboxWindowListener(
                onWindowOpened = { activate(false, FusEnums.UIGenerator.WINDOW_ACTIVATION) },
                onWindowActivated = { activate(false, FusEnums.UIGenerator.WINDOW_ACTIVATION) },
            )
        )
    }
    // The search shortcut passes wasSearchKeyPressed = true, so it focuses the field even when the
    // filter is empty, which window activation does not.
    val bindShortcuts = remember(activate) {
        { subscriptionScope: ShortcutSubscriptionScope ->
            subscriptionScope.addShortcut(search, action = { activate(true, FusEnums.UIGenerator.HOTKEY) })
        }
    }
    DisposableShortcutSubscription(Unit, bindShortcuts)
    val windowController = LocalApplicationWindow.current
    // Keyed on Unit, so this runs once per entry into composition. The handler is stored under
    // KeyEventType.Unknown in the window's default key actions. The listener is added only if the
    // window is non-null. SearchInputDisposable, which receives the same controller and listener
    // state, is the effect's dispose result.
    DisposableEffect(Unit) {
        windowController.defaultKeyAction[KeyEventType.Unknown] = SearchInputKeyHandler(
            logSearchActiveIfNeeded,
            activate,
            onValueChange,
            isFocused,
        )
        windowController.window?.addWindowListener(windowListenerState.value)
        SearchInputDisposable(windowController, windowListenerState)
    }
    val textFieldColors = TextFieldDefaults.textFieldColors(
        placeholderColor = INPUT_PLACEHOLDER_COLOR.current
    )
    // Colors are read in the enabled state, because the field is never shown as disabled.
    val getTextColor = textFieldColors.textColor(true)
    val getPlaceholderColor = textFieldColors.placeholderColor(true)
    // Placeholder and underline alpha follow inputAlpha, so they fade in step with the width
    // animation.
    val placeholderColor = getPlaceholderColor.value.copy(alpha = inputAlpha)
    val indicatorColor = BORDER_COLOR.current.copy(alpha = inputAlpha)
    val textStyle = MaterialTheme.typography.body1
    val placeholderText = i18n.tr("Search")
    Box(modifier = Modifier.height(DefaultTabHeight), contentAlignment = Alignment.CenterEnd) {
        // The icon button appears only while the input is collapsed, and it is given activate to
        // open the field.
        FastFadeInOut(!inputIsVisible) {
            TooltipArea(
                tooltip = { SearchInputTooltip(placeholderText)() },
            ) {
                SearchInputIconButton(i18n, activate)()
            }
        }
        // Keyed on indicatorColor, which changes on each frame of the alpha animation, so the draw
        // lambda is rebuilt then. The line sits 5 px above the bottom edge, for example at y = 35
        // when the height is 40 px.
        val drawBorder = remember(indicatorColor) {
            val draw: DrawScope.() -> Unit = {
                val strokeWidth = 1.dp.toPx()
                val y = size.height - 5
                drawLine(
                    indicatorColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokeWidth
                )
            }
            draw
        }
        Row(
            modifier = Modifier
                .width(inputWidth.dp)
                .height(DefaultTabHeight)
                .drawBehind(drawBorder),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(Modifier.width(0.25.unit))
            Icon(Icon.Search, placeholderText, 2.unit, tint = placeholderColor)
            Spacer(Modifier.width(0.5.unit))
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // The new value is dropped entirely while the Ctrl+digit flag is set. Otherwise
                // SEARCH is logged when text goes from empty to non-empty (for example "" to "a").
                // The change is forwarded only when it differs from the current value, where a
                // selection-only change also counts.
                val onValueChangeWrapped = remember(inputControlState, value, logSearchActiveIfNeeded, onValueChange) {
                    { it: TextFieldValue ->
                        if (!inputControlState.value) {
                            if (value.text.isEmpty() && it.text.isNotEmpty()) {
                                logSearchActiveIfNeeded()
                            }
                            if (it != value) {
                                onValueChange(it)
                            }
                        }
                    }
                }
                BasicTextField(
                    value = value,
                    onValueChange = onValueChangeWrapped,
                    modifier = Modifier
                        .pointerHoverIcon(PointerIcon.Text)
                        .onFocusChanged(remember(isFocused) {
                            { isFocused.value = it.isFocused }
                        })
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onPreviewKeyEvent(remember(clearFocus, inputControlState, onValueChange) {
                            { keyEvent ->
                                when (val awtEvent = keyEvent.awtEventOrNull) {
                                    null -> false
                                    else -> {
                                        when {
                                            awtEvent.id == KEY_PRESSED -> {
                                                when (keyEvent.key.nativeKeyCode) {
                                                    // Escape drops focus, clears the Ctrl+digit flag and
                                                    // empties the filter, which collapses the input back
                                                    // to the icon.
                                                    Key.Escape.nativeKeyCode -> {
                                                        clearFocus()
                                                        inputControlState.value = false
                                                        onValueChange(TextFieldValue())
                                                        true
                                                    }
                                                    in Key.Zero.nativeKeyCode..Key.Nine.nativeKeyCode -> {
                                                        // Text changes caused by Ctrl+digit are ignored
                                                        inputControlState.value = awtEvent.isControlDown
                                                        false
                                                    }
                                                    // A key with an unknown native code leaves the
                                                    // Ctrl+digit flag as it was.
                                                    Key.Unknown.nativeKeyCode -> {
                                                        false
                                                    }
                                                    else -> {
                                                        // Any other key ends the Ctrl+digit suppression, so
                                                        // normal typing is forwarded again.
                                                        inputControlState.value = false
                                                        false
                                                    }
                                                }
                                            }
                                            else -> false
                                        }
                                    }
                                }
                            }
                        }),
                    textStyle = textStyle.copy(color = getTextColor.value),
                    singleLine = true,
                    cursorBrush = SolidColor(getTextColor.value),
                    decorationBox = {
                        if (value.text.isEmpty()) {
                            // The placeholder is drawn only while the value is empty, and it()
                            // then draws the actual editable text on top.
                            Text(
                                text = placeholderText,
                                color = placeholderColor,
                                softWrap = false,
                                style = textStyle
                            )
                        }
                        it()
                    },
                )
            }
            Spacer(Modifier.width(0.5.unit))
            // A fixed 2-unit slot keeps the field width steady while the clear button fades in and
            // out.
            Box(Modifier.size(2.unit), contentAlignment = Alignment.Center) {
                FastFadeInOut(value.text.isNotEmpty()) {
                    TooltipArea(
                        tooltip = { ClearTooltip(i18n) },
                    ) {
                        // ClearButton receives onValueChange directly, so clearing bypasses
                        // onValueChangeWrapped and its Ctrl+digit check.
                        ClearButton(onValueChange, placeholderColor)
                    }
                }
            }
        }
    }
}
