/*
 * Reads a bundled JSON list of third-party libraries and shows it under a view header in a lazy
 * column, whose scrollbar shares the list's scroll state.
 */
package views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary

import components.layout.VerticalScrollable
import components.layout.ViewHeader

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

@Composable
fun ThirdParty() {
    // Decoded once and kept across recompositions; a missing resource gives a null stream, so the
    // list is empty.
    val thirdPartyDirectDependencies = remember {
        Thread.currentThread().contextClassLoader
            .getResourceAsStream("third-party-libraries.json")
            ?.let { Json.decodeFromStream(ListSerializer(ThirdPartyLibrary.serializer()), it) }
            ?: emptyList()
    }
    // The scrollbar adapter and the LazyColumn share this state, so the scrollbar tracks the list.
    val listState = rememberLazyListState()

    Column {
        ViewHeader()
        val adapter = rememberScrollbarAdapter(listState)

        VerticalScrollable(adapter, Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                // The returned builder runs with this LazyListScope to add the rows.
                ThirdPartyLibrariesContent(thirdPartyDirectDependencies)(this)
            }
        }
    }
}
