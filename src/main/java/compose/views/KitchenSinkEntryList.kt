package compose.views

import androidx.compose.runtime.Composable
import compose.components.layout.VerticalZebraScope

/**
 * Lists the showcase entries, one Component per shared composable, inside a VerticalZebraScope.
 */
internal object KitchenSinkEntryList {
    /**
     * The receiver is VerticalZebraScope, so the list can only be built inside such a scope. It
     * takes no parameters and reads only the singleton holder.
     */
    @Composable
    operator fun VerticalZebraScope.invoke() {
        // Entries appear top to bottom in call order, so reordering these lines reorders the
        // rendered list. Each Component call wraps one stored composable from the singleton
        // holder. Reusing those stored instances keeps the same content objects across
        // recompositions.
        Component(content = ComposableSingletonsKitchenSink.accountAvatar)
        Component(content = ComposableSingletonsKitchenSink.toggles)
        Component(content = ComposableSingletonsKitchenSink.taggedText)
        Component(content = ComposableSingletonsKitchenSink.goToSettings)
        // The button, link-button and link samples start here. themeToggleGroup and label sit
        // among them, so that group is not contiguous.
        Component(content = ComposableSingletonsKitchenSink.dangerDisabledButton)
        Component(content = ComposableSingletonsKitchenSink.primaryButton)
        Component(content = ComposableSingletonsKitchenSink.primaryDisabledButton)
        Component(content = ComposableSingletonsKitchenSink.textButton)
        Component(content = ComposableSingletonsKitchenSink.defaultButton)
        Component(content = ComposableSingletonsKitchenSink.dangerTextButton)
        Component(content = ComposableSingletonsKitchenSink.dangerTextDisabledButton)
        Component(content = ComposableSingletonsKitchenSink.linkButton)
        Component(content = ComposableSingletonsKitchenSink.disabledLinkButton)
        Component(content = ComposableSingletonsKitchenSink.externalLinkButton)
        Component(content = ComposableSingletonsKitchenSink.themeToggleGroup)
        Component(content = ComposableSingletonsKitchenSink.link)
        Component(content = ComposableSingletonsKitchenSink.disabledLink)
        Component(content = ComposableSingletonsKitchenSink.externalLink)
        Component(content = ComposableSingletonsKitchenSink.label)
        Component(content = ComposableSingletonsKitchenSink.textDisabledButton)
        // Not every holder entry is listed here (helpIcon, for one, is shown only inside icons),
        // so an entry missing from this list is simply not shown here. Adding one means inserting
        // a call at the position where it should appear.
        Component(content = ComposableSingletonsKitchenSink.icons)
        Component(content = ComposableSingletonsKitchenSink.iconGrid)
        Component(content = ComposableSingletonsKitchenSink.checkboxes)
        Component(content = ComposableSingletonsKitchenSink.radioButtons)
        Component(content = ComposableSingletonsKitchenSink.progressRow)
        Component(content = ComposableSingletonsKitchenSink.textZebra)
        // The input samples run from here to onChangeInput, with select placed between
        // readonlyInput and onChangeInput.
        Component(content = ComposableSingletonsKitchenSink.input)
        Component(content = ComposableSingletonsKitchenSink.debouncedInput)
        Component(content = ComposableSingletonsKitchenSink.mandatoryInput)
        Component(content = ComposableSingletonsKitchenSink.disabledInput)
        Component(content = ComposableSingletonsKitchenSink.readonlyInput)
        Component(content = ComposableSingletonsKitchenSink.select)
        Component(content = ComposableSingletonsKitchenSink.onChangeInput)
        // tab1Content to tab5Content are not listed: they are shown inside tabSwitch. Any holder
        // lambda not listed here still exists but is not rendered by this scope.
        Component(content = ComposableSingletonsKitchenSink.tabSwitch)
        // The two wizard pager samples are adjacent, with the gradual one first.
        Component(content = ComposableSingletonsKitchenSink.gradualWizardPager)
        Component(content = ComposableSingletonsKitchenSink.arbitraryWizardPager)
        Component(content = ComposableSingletonsKitchenSink.dialog)
        Component(content = ComposableSingletonsKitchenSink.snackbar)
        // callouts, onboarding and nestedZebra close the list. Anything appended after them renders
        // last.
        Component(content = ComposableSingletonsKitchenSink.callouts)
        Component(content = ComposableSingletonsKitchenSink.onboarding)
        Component(content = ComposableSingletonsKitchenSink.nestedZebra)
    }
}
