/*
 * Renders third-party libraries as lazy-list items: each item shows the name, linked when a URL
 * exists, then the version, and below that the license, linked when a license URL exists. The
 * class is itself a function on LazyListScope, so an instance can be passed wherever a lazy-list
 * content block is expected. Padding depends on the item index, so the first and last items get
 * different outer spacing.
 */
package views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary

import compose.components.DEFAULT_BLINKER_SIZE
import compose.components.Link

import jewel.unit

import unnamed.APP_HORIZONTAL_PADDING

internal class ThirdPartyLibrariesContent(private val thirdPartyLibraries: List<ThirdPartyLibrary>) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Items are addressed by index, so i drives both the lookup and the edge checks; an empty
        // list emits nothing. With one library, i is both 0 and size - 1, so that item gets the
        // larger spacing at top and bottom.
        lazyColumn.items(thirdPartyLibraries.size) { i ->
            val library = thirdPartyLibraries[i]
            val libraryKey = library.name
            // The first and last entries get extra outer spacing.
            Column(
                modifier = Modifier
                    .padding(
                        start = APP_HORIZONTAL_PADDING,
                        top = if (i == 0) DEFAULT_BLINKER_SIZE else 1.unit,
                        end = APP_HORIZONTAL_PADDING,
                        bottom = if (i == thirdPartyLibraries.size - 1) DEFAULT_BLINKER_SIZE else 1.unit
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(modifier = Modifier.padding(vertical = 0.5.unit), verticalAlignment = Alignment.Top) {
                    // An empty URL shows plain text instead of a link with no target.
                    if (library.url.isEmpty()) {
                        Text(libraryKey)
                    } else {
                        Link(text = libraryKey, url = library.url)
                    }
                    Spacer(modifier = Modifier.width(1.unit))
                    Text(library.version)
                }
                Row(
                    modifier = Modifier.padding(top = 0.5.unit,
                        bottom = if (i == thirdPartyLibraries.size - 1) 1.unit else 0.5.unit
                    ),
                    verticalAlignment = Alignment.Top
                ) {
                    // The test is written the other way round from the name row, but the result is
                    // the same: a link only when a license URL exists.
                    if (library.licenseUrl.isNotEmpty()) {
                        Link(text = library.license, url = library.licenseUrl)
                    } else {
                        Text(library.license)
                    }
                }
            }
        }
    }
}
