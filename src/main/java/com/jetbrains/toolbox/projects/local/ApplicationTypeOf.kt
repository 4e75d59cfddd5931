/*
 * Function object that maps a local feed item to its application type string.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.LocalFeedItem

private object ApplicationTypeOf : (LocalFeedItem) -> String {
    override fun invoke(item: LocalFeedItem) = item.applicationType
}
