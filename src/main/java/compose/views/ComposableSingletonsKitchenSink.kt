/*
 * Gathers the kitchen-sink samples as composable lambdas held in one object, so each sample is a
 * single instance rather than a new lambda on every recomposition. Entries take one of three
 * forms: a lambda that calls another composable, a lambda that runs a sample object's invoke
 * inside with, or a direct reference to a value or INSTANCE defined elsewhere. Some entries are
 * built from others declared here, such as icons from helpIcon and settingsMenuIcon, and
 * progressRow from progressIndicators. Only select and snackbar keep their own remembered state.
 */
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
    internal val componentsList: @Composable () -> Unit = kitchenSinkComponentsList

    /**
     * Most entries take a RowScope receiver, so they can be passed only where a row-scoped content
     * slot is expected.
     */
    internal val accountAvatar: @Composable RowScope.() -> Unit = accountAvatarSample

    /**
     * Wrapping the call in a lambda lets a composable that takes no RowScope receiver fill a
     * row-scoped slot.
     */
    internal val toggles: @Composable RowScope.() -> Unit = { RowWithToggle() }

    internal val taggedText: @Composable RowScope.() -> Unit = { ColumnWithTaggedText() }

    internal val goToSettings: @Composable RowScope.() -> Unit = { KitchenSinkGoToSettingsComponent() }

    /**
     * with brings the sample object in as receiver, and its invoke is then called from inside this
     * row-scoped lambda; the other with-entries below follow the same pattern.
     */
    internal val dangerDisabledButton: @Composable RowScope.() -> Unit = { with(DangerDisabledButtonSample) { invoke() } }

    internal val primaryButton: @Composable RowScope.() -> Unit = { with(PrimaryButtonSample) { invoke() } }

    internal val primaryDisabledButton: @Composable RowScope.() -> Unit = { with(PrimaryDisabledButtonSample) { invoke() } }

    internal val textButton: @Composable RowScope.() -> Unit = { with(TextButtonSample) { invoke() } }

    /**
     * A direct reference like this one reuses the value defined elsewhere as it is, so any change
     * to that value changes this entry too.
     */
    internal val defaultButton: @Composable RowScope.() -> Unit = DefaultButtonRowContent

    internal val dangerTextButton: @Composable RowScope.() -> Unit = { with(DangerTextButtonSample) { invoke() } }

    /**
     * The sample's INSTANCE is assigned directly, so that object itself is the entry, with no
     * wrapping lambda.
     */
    internal val dangerTextDisabledButton: @Composable RowScope.() -> Unit = DangerTextDisabledButtonSample.INSTANCE

    internal val linkButton: @Composable RowScope.() -> Unit = { with(LinkButtonSample) { invoke() } }

    internal val disabledLinkButton: @Composable RowScope.() -> Unit = { with(DisabledLinkButtonSample) { invoke() } }

    internal val externalLinkButton: @Composable RowScope.() -> Unit = { with(ExternalLinkButtonSample) { invoke() } }

    internal val themeToggleGroup: @Composable RowScope.() -> Unit = { ThemeToggleGroup() }

    internal val link: @Composable RowScope.() -> Unit = kitchenSinkLink

    internal val disabledLink: @Composable RowScope.() -> Unit = kitchenSinkLinkDisabled

    internal val externalLink: @Composable RowScope.() -> Unit = kitchenSinkLinkExternal

    internal val label: @Composable RowScope.() -> Unit = kitchenSinkLabel

    internal val textDisabledButton: @Composable RowScope.() -> Unit = KitchenSinkDisabledButtonRow

    /**
     * This entry takes a Modifier rather than a scope receiver, so each caller chooses the layout;
     * icons passes the empty Modifier.
     */
    internal val helpIcon: @Composable (Modifier) -> Unit = kitchenSinkIcon

    /**
     * Both referenced entries are read when this lambda runs, not when the object initialises, so
     * declaring settingsMenuIcon further down causes no problem.
     */
    internal val icons: @Composable RowScope.() -> Unit = {
        helpIcon(Modifier)
        settingsMenuIcon()
    }

    internal val iconGrid: @Composable RowScope.() -> Unit = { IconGrid() }

    internal val checkboxes: @Composable RowScope.() -> Unit = KitchenSinkCheckboxRow

    internal val radioButtons: @Composable RowScope.() -> Unit = KitchenSinkRadioRow

    /**
     * Because its receiver is HorizontalZebraScope, this entry can run only inside a
     * HorizontalZebra, which progressRow supplies.
     */
    internal val progressIndicators: @Composable HorizontalZebraScope.() -> Unit = KitchenSinkProgressRow

    /**
     * This call passes 1.unit as the first argument, while nestedZebra passes 2.unit to the same
     * call.
     */
    internal val progressRow: @Composable RowScope.() -> Unit = { HorizontalZebra(1.unit, content = progressIndicators) }

    internal val textZebra: @Composable RowScope.() -> Unit = KitchenSinkZebraRow

    internal val input: @Composable RowScope.() -> Unit = InputRowContent

    internal val debouncedInput: @Composable RowScope.() -> Unit = { KitchenSinkDebouncedInputRow() }

    internal val mandatoryInput: @Composable RowScope.() -> Unit = { with(MandatoryInputSample) { invoke() } }

    internal val disabledInput: @Composable RowScope.() -> Unit = { with(DisabledInputSample) { invoke() } }

    internal val readonlyInput: @Composable RowScope.() -> Unit = { with(ReadonlyInputSample) { invoke() } }

    /**
     * Entries with no receiver suit plain content slots.
     */
    internal val settingsMenuIcon: @Composable () -> Unit = { SettingsMenuIconSample() }

    /**
     * The selection is remembered for as long as this entry stays composed and starts at "1", the
     * value paired with "Item 1". The handler is remembered with that state object as its key, so
     * recompositions reuse one handler, and a new handler is built only when a new state object
     * appears.
     */
    internal val select: @Composable RowScope.() -> Unit = {
        val selectedValueState = remember { mutableStateOf("1") }
        Select(
            listOf(DropdownItem("Item 1", "1"), DropdownItem("Item 2", "2"), DropdownItem("Item 3", "3")),
            selectedValueState.value,
            remember(selectedValueState) { SelectValueChangeHandler(selectedValueState) }
        )
    }

    internal val onChangeInput: @Composable RowScope.() -> Unit = { KitchenSinkOnChangeInputRow() }

    /**
     * The five tab bodies differ only in the text they show.
     */
    internal val tab1Content: @Composable () -> Unit = { Text("Tab 1 content") }

    internal val tab2Content: @Composable () -> Unit = { Text("Tab 2 content") }

    internal val tab3Content: @Composable () -> Unit = { Text("Tab 3 content") }

    internal val tab4Content: @Composable () -> Unit = { Text("Tab 4 content") }

    internal val tab5Content: @Composable () -> Unit = { Text("Tab 5 content") }

    internal val tabSwitch: @Composable RowScope.() -> Unit = TabSwitchSample.INSTANCE

    internal val gradualWizardPager: @Composable RowScope.() -> Unit = GradualWizardPagerSample.INSTANCE

    /**
     * Runs KitchenSinkRowContent's invoke through the same with pattern as the button samples.
     */
    internal val arbitraryWizardPager: @Composable RowScope.() -> Unit = { with(KitchenSinkRowContent) { invoke() } }

    internal val dialog: @Composable RowScope.() -> Unit = dialogRowContent

    /**
     * The manager is read during composition because a CompositionLocal cannot be read from the
     * click callback. The coroutine scope follows this entry's composition, so a launched snackbar
     * job is cancelled when the row leaves it. The input's weight(1f) gives it whatever width is
     * left after the spacers, checkbox and button. The click passes the text and checkbox state
     * objects themselves, not values read at composition time.
     */
    internal val snackbar: @Composable RowScope.() -> Unit = {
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

    /**
     * The header takes a RowScope receiver while calloutContent takes none, so the two fit
     * different slots of a callout.
     */
    internal val calloutHeader: @Composable RowScope.() -> Unit = { Text("Callout header") }

    internal val calloutContent: @Composable () -> Unit = { Text("Callout content") }

    internal val callouts: @Composable RowScope.() -> Unit = calloutSamples

    internal val onboarding: @Composable RowScope.() -> Unit = { KitchenSinkOnboardingComponent() }

    /**
     * Uses the same HorizontalZebra call as progressRow, but with 2.unit and horizontalZebraItem
     * as its content.
     */
    internal val nestedZebra: @Composable RowScope.() -> Unit = { HorizontalZebra(2.unit, content = horizontalZebraItem) }

    /**
     * Because its receiver is VerticalZebraScope, this entry can be used only as the content of a
     * vertical zebra.
     */
    internal val entryList: @Composable VerticalZebraScope.() -> Unit = { with(KitchenSinkEntryList) { invoke() } }
}
