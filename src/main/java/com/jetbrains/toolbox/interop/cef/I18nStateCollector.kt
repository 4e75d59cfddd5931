/*
 * Collects the shared i18nState flow with an I18nCollector built on the application manager;
 * collectLatest cancels unfinished handling when a newer value arrives.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.i18n.i18nState

import kotlinx.coroutines.flow.collectLatest

internal class I18nStateCollector(
    private val applicationManager: ApplicationManagerImpl,
) {
    suspend fun execute() {
        i18nState.collectLatest(I18nCollector(applicationManager))
    }
}
