package com.jetbrains.toolbox

/**
 * Tools installed by hand, found by the scanner of this OS and matched to the feed items.
 */
class DetectedApplicationsFeed(private val remotes: RemoteApplicationsAccess) {

    fun detectedItems(locals: LocalChannelProvider): List<LocalFeedItem> {
        // Any OS other than Windows and macOS is scanned as Linux.
        val scanner = when {
            OS.isWindows -> DetectedApplicationsScannerWindows(locals)
            OS.isMac -> DetectedApplicationsScannerMac(locals)
            else -> DetectedApplicationsScannerLinux(locals)
        }
        // Matches against the remote feed's current value and does not wait for a newer one.
        return scanner.start(remotes.remoteFeed.value.items)
    }
}
