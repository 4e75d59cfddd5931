/*
 * Handles a chosen space domain: it empties a non-empty project filter, records the domain as the
 * browse target and switches the navigator to the Projects tab.
 */
package compose.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.Tab
import compose.navigation.Navigator

class BrowseSpaceDomainHandler(
    private val navigator: Navigator,
    private val projectFilter: MutableState<TextFieldValue>,
    private val browseSpaceProjectsState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(spaceDomain: String) {
        if (projectFilter.value.text.isNotEmpty()) {
            projectFilter.value = TextFieldValue("")
        }

        // This is set before the tab change, so the state already holds the new domain when the
        // Projects tab is selected.
        browseSpaceProjectsState.value = spaceDomain
        navigator.changeTab(Tab.Projects)
    }
}
