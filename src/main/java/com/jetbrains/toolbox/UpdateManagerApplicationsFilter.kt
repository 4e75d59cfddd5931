/*
 * Accepts every application type except the ones `UpdateManagerImpl.isSelf` matches.
 */
package com.jetbrains.toolbox

class UpdateManagerApplicationsFilter : ApplicationFilter() {
    override fun accept(applicationType: String) = !UpdateManagerImpl.isSelf(applicationType)
}
