package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import compose.components.layout.HorizontalZebra
import compose.components.layout.HorizontalZebraScope
import compose.components.layout.VerticalZebraScope
import jewel.Button
import jewel.Checkbox
import jewel.DropdownItem
import jewel.Input
import jewel.Select
import jewel.unit
import kotlinx.coroutines.launch

/**
 * The kitchen sink's entries, one composable per showcased component, each pointing at the body that
 * draws it.
 */
object ComposableSingletonsKitchenSink {
    /**
     * Each entry is built once, when this object is first initialised, and then shared by every
     * composition that uses it.
     */
    internal val lambda_1: @Composable () -> Unit = kitchenSinkComponentsList

    /**
     * Most entries take a RowScope receiver, so they can be passed only where a row-scoped content
     * slot is expected.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = accountAvatarSample

    internal val lambda_3: @Composable RowScope.() -> Unit = { RowWithToggle() }

    internal val lambda_4: @Composable RowScope.() -> Unit = { ColumnWithTaggedText() }

    internal val lambda_5: @Composable RowScope.() -> Unit = { KitchenSinkGoToSettingsComponent() }

    internal val lambda_6: @Composable RowScope.() -> Unit = { with(DangerDisabledButtonSample) { invoke() } }

    internal val lambda_7: @Composable RowScope.() -> Unit = { with(PrimaryButtonSample) { invoke() } }

    internal val lambda_8: @Composable RowScope.() -> Unit = { with(PrimaryDisabledButtonSample) { invoke() } }

    internal val lambda_9: @Composable RowScope.() -> Unit = { with(TextButtonSample) { invoke() } }

    internal val lambda_10: @Composable RowScope.() -> Unit = DefaultButtonRowContent

    internal val lambda_11: @Composable RowScope.() -> Unit = { with(DangerTextButtonSample) { invoke() } }

    internal val lambda_12: @Composable RowScope.() -> Unit = DangerTextDisabledButtonSample.INSTANCE

    internal val lambda_13: @Composable RowScope.() -> Unit = { with(LinkButtonSample) { invoke() } }

    internal val lambda_14: @Composable RowScope.() -> Unit = { with(DisabledLinkButtonSample) { invoke() } }

    internal val lambda_15: @Composable RowScope.() -> Unit = { with(ExternalLinkButtonSample) { invoke() } }

    internal val lambda_16: @Composable RowScope.() -> Unit = { ThemeToggleGroup() }

    internal val lambda_17: @Composable RowScope.() -> Unit = kitchenSinkLink

    internal val lambda_18: @Composable RowScope.() -> Unit = kitchenSinkLinkDisabled

    internal val lambda_19: @Composable RowScope.() -> Unit = kitchenSinkLinkExternal

    internal val lambda_20: @Composable RowScope.() -> Unit = kitchenSinkLabel

    internal val lambda_21: @Composable RowScope.() -> Unit = KitchenSinkDisabledButtonRow

    /**
     * Unlike its neighbours, this entry receives a Modifier as its first parameter instead of a
     * scope. The caller therefore decides the modifier, and the body is expected to apply it to
     * its own layout.
     */
    internal val lambda_22: @Composable (Modifier) -> Unit = kitchenSinkIcon

    internal val lambda_23: @Composable RowScope.() -> Unit = {
        lambda_22(Modifier)
        lambda_35()
    }

    internal val lambda_24: @Composable RowScope.() -> Unit = { IconGrid() }

    internal val lambda_25: @Composable RowScope.() -> Unit = KitchenSinkCheckboxRow

    internal val lambda_26: @Composable RowScope.() -> Unit = KitchenSinkRadioRow

    /**
     * The receiver is HorizontalZebraScope, not RowScope. This entry fits only a slot typed for
     * that scope, and swapping it for a RowScope entry would fail at the call rather than at
     * compile time.
     */
    internal val lambda_27: @Composable HorizontalZebraScope.() -> Unit = KitchenSinkProgressRow

    internal val lambda_28: @Composable RowScope.() -> Unit = { HorizontalZebra(1.unit, content = lambda_27) }

    internal val lambda_29: @Composable RowScope.() -> Unit = KitchenSinkZebraRow

    internal val lambda_30: @Composable RowScope.() -> Unit = InputRowContent

    internal val lambda_31: @Composable RowScope.() -> Unit = { KitchenSinkDebouncedInputRow() }

    internal val lambda_32: @Composable RowScope.() -> Unit = { with(MandatoryInputSample) { invoke() } }

    internal val lambda_33: @Composable RowScope.() -> Unit = { with(DisabledInputSample) { invoke() } }

    internal val lambda_34: @Composable RowScope.() -> Unit = { with(ReadonlyInputSample) { invoke() } }

    /**
     * Entries with no receiver suit plain content slots.
     */
    internal val lambda_35: @Composable () -> Unit = { SettingsMenuIconSample() }

    internal val lambda_36: @Composable RowScope.() -> Unit = {
        val selectedValueState = remember { mutableStateOf("1") }
        Select(
            listOf(DropdownItem("Item 1", "1"), DropdownItem("Item 2", "2"), DropdownItem("Item 3", "3")),
            selectedValueState.value,
            remember(selectedValueState) { SelectValueChangeHandler(selectedValueState) }
        )
    }

    internal val lambda_37: @Composable RowScope.() -> Unit = { KitchenSinkOnChangeInputRow() }

    internal val lambda_38: @Composable () -> Unit = { Text("Tab 1 content") }

    internal val lambda_39: @Composable () -> Unit = { Text("Tab 2 content") }

    internal val lambda_40: @Composable () -> Unit = { Text("Tab 3 content") }

    internal val lambda_41: @Composable () -> Unit = { Text("Tab 4 content") }

    internal val lambda_42: @Composable () -> Unit = { Text("Tab 5 content") }

    internal val lambda_43: @Composable RowScope.() -> Unit = TabSwitchSample.INSTANCE

    internal val lambda_44: @Composable RowScope.() -> Unit = GradualWizardPagerSample.INSTANCE

    internal val lambda_45: @Composable RowScope.() -> Unit = { with(KitchenSinkRowContent) { invoke() } }

    internal val lambda_46: @Composable RowScope.() -> Unit = dialogRowContent

    internal val lambda_47: @Composable RowScope.() -> Unit = {
        val snackbarManager = LocalSnackbarManager.current
        val scope = rememberCoroutineScope()
        val snackbarText = remember { mutableStateOf(TextFieldValue()) }
        val textOnlyCheckedState = remember { mutableStateOf(false) }
        Input(snackbarText.value, Modifier.weight(1f), onValueChange = remember(snackbarText) { SnackbarTextChangeHandler(snackbarText) }, placeholder = "Snackbar text")
        Spacer(Modifier.width(1.unit))
        Checkbox("Text only", textOnlyCheckedState.value, remember(textOnlyCheckedState) { TextOnlyToggleHandler(textOnlyCheckedState) })
        Spacer(Modifier.width(1.unit))
        Button("Show snackbar", { scope.launch { showSnackbarText(snackbarManager, snackbarText, "Snackbar text", textOnlyCheckedState) } })
    }

    internal val lambda_48: @Composable RowScope.() -> Unit = { Text("Callout header") }

    internal val lambda_49: @Composable () -> Unit = { Text("Callout content") }

    internal val lambda_50: @Composable RowScope.() -> Unit = calloutSamples

    internal val lambda_51: @Composable RowScope.() -> Unit = { KitchenSinkOnboardingComponent() }

    internal val lambda_52: @Composable RowScope.() -> Unit = { HorizontalZebra(2.unit, content = horizontalZebraItem) }

    /**
     * This is the only entry with a VerticalZebraScope receiver. It pairs with the horizontal
     * variant above and must be handed to a slot of that exact scope type.
     */
    internal val lambda_53: @Composable VerticalZebraScope.() -> Unit = { with(KitchenSinkEntryList) { invoke() } }
}
