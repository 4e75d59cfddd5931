/*
 * Predicate that matches a build string exactly against the install item's remote build.
 */
package com.jetbrains.toolbox

private class BuildMatcher(
    private val installItem: InstallItem
) : (String) -> Boolean {
    override fun invoke(build: String) = build == installItem.remoteItem.build
}
