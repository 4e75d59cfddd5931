/*
 * Application filter that accepts every application type except Visual Studio ones.
 */
package com.jetbrains.toolbox

class VisualStudioApplicationsFilter : ApplicationFilter() {
    override fun accept(applicationType: String): Boolean {
        return !VisualStudio.isVisualStudioApplicationType(applicationType)
    }
}
