package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.util.onChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app's own settings; a change of [settings] is saved to the settings file.
 */
interface SettingsManager : CoroutineScope {
    /**
     * Callers replace the whole value; a StateFlow skips a value equal to the current one, so an
     * equal replacement triggers no save.
     */
    val settings: MutableStateFlow<SelfSettings>
    var proxyPassword: String

    /** Calls [block] with the previous and the new settings on each change. */
    suspend fun onSettingsChanged(block: suspend (SelfSettings, SelfSettings) -> Unit) = settings.onChange(block)
}
