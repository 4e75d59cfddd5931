/*
 * Acts as a function that fills a ToolActionFromTo field set for a skipped update, drawing on
 * three objects held from construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class SkipUpdateLogAction(
    private val item: LocalFeedItem,
    private val local: ApplicationManagerModelLocalEntry,
    private val skipItem: RemoteFeedItem,
) : (FusFieldDescriptions.ToolActionFromTo) -> Unit {
    override fun invoke(fields: FusFieldDescriptions.ToolActionFromTo) {
        fields.product = item.applicationType
        // The from build comes from the local entry's root item, the to build from the skipped
        // feed item, and the product from item.
        fields.from = local.rootItem.build
        fields.to = skipItem.build
    }
}
