package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ReSharperChannelSettings

internal class SetReSharperHive (private val newHiveName: String)  : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        // Replaces only the hive, keeping any active build already stored.
        settings.resharper = ReSharperChannelSettings(newHiveName, settings.resharper?.activeBuild)
    }

}
