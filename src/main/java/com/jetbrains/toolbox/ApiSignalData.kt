package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

/**
 * Filters this list of API signal model local items to include only those that match
 * the specified build and application type.
 *
 * @param build The build string to match.
 * @param applicationType The application type to match.
 * @return A new list containing only the entries that match the given criteria.
 */
internal fun List<ApplicationManagerModelLocalEntryModel>.filterByBuild(
    build: String,
    applicationType: String
): List<ApplicationManagerModelLocalEntryModel> {
    // Both fields are compared by plain string equality, with no prefix or version matching. An
    // empty list gives an empty result.
    return filter {
        it.feedItem.applicationType == applicationType && it.feedItem.build == build
    }
}
