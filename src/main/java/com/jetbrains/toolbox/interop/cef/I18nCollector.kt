package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import java.util.Locale
import name.kropp.kotlinx.gettext.I18n

/**
 * When the UI language changes, the tools are listed again so their texts come in the new
 * language.
 */
internal class I18nCollector(private val applicationManager: ApplicationManagerImpl) : suspend (I18n) -> Unit {
    private var locale: Locale? = null

    override suspend fun invoke(value: I18n) {
        val previous = locale
        locale = value.locale
        // The first value only records the locale, so starting up triggers no refresh. Repeating
        // the same locale triggers none either.
        if (previous != null && previous != value.locale) {
            applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
        }
    }
}
