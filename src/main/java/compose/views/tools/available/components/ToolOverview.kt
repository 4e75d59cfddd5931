/*
 * Shows a tool's overview as one top-aligned, start-aligned column that fills the space it is
 * given: a translated description, then a divider, then the links from the tool's feed item.
 */
package compose.views.tools.available.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.i18n.i18n

import components.layout.ViewDelimiter

import compose.components.ToolLinks
import compose.jewel.SimpleHtmlView

@Composable
fun ToolOverview(tool: ApplicationManagerModelRemoteEntryModel, modifier: Modifier = Modifier) {
  // The caller's modifier comes first and fillMaxSize is added after it.
  Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    val productOverview = tool.feedItem.productOverview
    // The HTML overview is used only when it exists and has content. Otherwise the plain feed
    // description is shown.
    if (productOverview != null && productOverview.htmlDescription.isNotEmpty()) {
      SimpleHtmlView(i18n.tr(productOverview.htmlDescription))
    } else {
      Text(i18n.tr(tool.feedItem.description))
    }

    ViewDelimiter()
    ToolLinks(tool.feedItem)
  }
}
