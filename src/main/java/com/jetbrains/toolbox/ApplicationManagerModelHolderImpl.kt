/*
 * Keeps the model in a MutableStateFlow that starts with empty local and remote entry lists.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.MutableStateFlow

class ApplicationManagerModelHolderImpl : ApplicationManagerModelHolder {
    override val model: MutableStateFlow<ApplicationManagerModel> =
        MutableStateFlow(ApplicationManagerModel(emptyList(), emptyList()))
}
