/*
 * Exposes the current application manager model as a read-only StateFlow.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

interface ApplicationManagerModelHolder {
    val model: StateFlow<ApplicationManagerModel>
}
