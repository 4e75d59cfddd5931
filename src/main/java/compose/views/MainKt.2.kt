package compose.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Reading value inside a composable subscribes that scope, so it recomposes when the filter
 * changes.
 */
private fun readServiceFilter(serviceFilter: MutableState<TextFieldValue>): TextFieldValue =
    serviceFilter.value

private fun writeServiceFilter(
    serviceFilter: MutableState<TextFieldValue>,
    value: TextFieldValue
) {
    // TextFieldValue also holds selection and composition, so whatever is written here sets the
    // cursor as well as the text.
    serviceFilter.value = value
}

private fun readBrowseSpaceProjectsState(browseSpaceProjectsState: MutableState<String>): String =
    browseSpaceProjectsState.value

private fun writeBrowseSpaceProjectsState(
    browseSpaceProjectsState: MutableState<String>,
    value: String
) {
    browseSpaceProjectsState.value = value
}

private fun readJbaExpanded(expandedState: MutableState<Boolean>): Boolean =
    expandedState.value

private fun writeJbaExpanded(expandedState: MutableState<Boolean>, value: Boolean) {
    expandedState.value = value
}

private fun readEnterpriseExpanded(expandedState: MutableState<Boolean>): Boolean =
    expandedState.value

private fun writeEnterpriseExpanded(expandedState: MutableState<Boolean>, value: Boolean) {
    expandedState.value = value
}
