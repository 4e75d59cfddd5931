package com.jetbrains.toolbox

/**
 * The install history of each channel.
 */
interface LocalApplicationsHistoryHolder {
    fun getHistory(channel: LocalChannel): ApplicationHistory
    /**
     * Drops the whole history of the channel.
     */
    fun deleteEntry(channel: LocalChannel)
}
