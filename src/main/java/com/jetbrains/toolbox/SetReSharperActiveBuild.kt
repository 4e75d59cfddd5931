package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ReSharperChannelSettings

/**
 * Used as a function value that edits one channel's settings in place.
 */
internal class SetReSharperActiveBuild (private val activeBuild: String)  : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        // Replaces only the active build, keeping any hive already stored.
        settings.resharper = ReSharperChannelSettings(settings.resharper?.hive, activeBuild)
    }

}
