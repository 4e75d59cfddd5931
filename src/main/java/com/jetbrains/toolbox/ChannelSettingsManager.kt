/*
 * Keeps each local channel's settings in memory, keyed by application id and channel, and loads
 * them lazily from a JSON file in the channel directory. Saving writes the file only when the
 * serialized text differs, updates the cache, and then signals on a flow. All reads and writes of
 * the cache happen under one mutex, so loads, saves, uninstall cleanup and removal never
 * interleave. Uninstalling drops only the in-memory entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateFilter
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class ChannelSettingsManager : ApplicationHandler(),
    ChannelSettingsManagerBase {

    // id -> settings
    private val mySettingsLock = Mutex()
    /**
     * Values are declared nullable, but computeIfAbsent never stores a null result. A failed load
     * is therefore retried on the next call.
     */
    private val mySettings: MutableMap<ApplicationIdAndChannel, ChannelSettings?> = mutableMapOf()

    private val myChannelSettingsUpdated = MutableSharedFlow<Unit>()
    /**
     * The flow carries no data, only the fact that some settings were saved. Conflation lets a
     * slow collector skip repeated signals.
     */
    val channelSettingsUpdated: Flow<Unit> = myChannelSettingsUpdated.asSharedFlow().conflate()

    override val name: String = "Channel settings"

    override suspend fun loadChannelSettings(channel: LocalChannel): ChannelSettings? = mySettingsLock.withLock {
        // computeIfAbsent treats a key mapped to null as absent, so only successfully loaded or
        // defaulted settings get cached.
        return mySettings.computeIfAbsent(channel.toApplicationIdAndChannel()) {
            try {
                val settingsFile = getSettingsFile(channel)
                // When no file exists, defaults are built from the channel's application type and
                // cached without being written to disk.
                return@computeIfAbsent if (settingsFile.exists()) {
                    SelfSettings.parser.decodeFromString(ChannelSettings.serializer(), settingsFile.readText())
                } else {
                    ChannelSettings(UpdateFilter(channel.applicationType))
                }
            } catch (t: Throwable) {
                // Any read or parse error is logged, and the lambda falls through to null.
                Logger.warn("Failed to load channel settings:: ${t.message}")
            }
            null
        }
    }

    override suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?): Unit = mySettingsLock.withLock {
        if (settings == null) {
            Logger.error("Attempt to save null channel settings")
            return
        }

        // Detected channels never get a settings file, even when the settings are non-null.
        if (item.isDetected) {
            Logger.error("No settings for detected items!")
            return
        }
        val file = getSettingsFile(item)

        // The placeholder text only appears in the BEFORE section of the change log below.
        val oldContent = if (file.exists()) file.readText() else "(not exists)"
        val newContent = SelfSettings.diskWriter.encodeToString(ChannelSettings.serializer(), settings)

        // When nothing changed, the cache is left alone, nothing is written and no signal is
        // emitted.
        if (oldContent == newContent) {
            // Settings content is not changed.
            return
        }

        // Update cache
        mySettings[item.toApplicationIdAndChannel()] = settings

        // At this point the cache already holds the new settings. If the write fails, the error is
        // only logged and no signal is emitted.
        try {
            file.writeText(newContent)
            Logger.info("Updated settings in ${file.canonicalPath}")
            Logger.info("----- BEFORE -----\n" +
                    oldContent + "\n" +
                    "----- AFTER -----\n" +
                    newContent + "\n" +
                    "----- END -----"
            )
            // This emit happens while the mutex is still held. It suspends until current
            // subscribers have received the signal, and returns at once if there are none.
            myChannelSettingsUpdated.emit(Unit)

        } catch (t: Throwable) {
            Logger.error(t, "Unable to update settings: ")
        }
    }

    /**
     * Only the cached entry is dropped; the settings file on disk is not touched here.
     */
    override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?): Unit = mySettingsLock.withLock {
        mySettings.remove(item.channel.toApplicationIdAndChannel())
    }

    private fun getSettingsFile(item: LocalChannel): File {
        // Each channel has exactly one settings file, at a fixed name inside its own directory.
        return File(item.channelDirectory, ".channel.settings.json")
    }

    /**
     * Removes locally cached settings (in memory, on disk).
     */
    @Suppress("unused")
    suspend fun removeSettings(channel: LocalChannel): Unit = mySettingsLock.withLock {
        mySettings.remove(channel.toApplicationIdAndChannel())
        // The result of delete is ignored, so a file that is already gone causes no error.
        getSettingsFile(channel).delete()
    }
}
