/*
 * Combines filters so a type passes only when every one accepts it; with no filters, everything
 * passes.
 */
package com.jetbrains.toolbox

class ApplicationFilters(private vararg val filters: ApplicationFilter) :
    ApplicationFilter() {
    override fun accept(applicationType: String): Boolean {
        for (filter in filters) {
            if (!filter.accept(applicationType)) {
                return false
            }
        }
        return true
    }
}
