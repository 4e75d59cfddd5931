package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File

/**
 * A build on disk: one installed by the app (its directory holds the `.feed` marker) or one
 * detected from a manual install.
 */
class LocalFeedItem(
    override val feedItem: RemoteFeedItem,
    val installDir: String,
    override val applicationDir: File,
    val channel: LocalChannel,
    val isDetected: Boolean,
    val uninstaller: String? = null,
    val runAsAdministrator: Boolean = false,
) : LiteLocalFeedItem {

    val applicationType: String get() = feedItem.applicationType
    val build: String get() = feedItem.build
    val channelId: String get() = channel.channelId

    /** Installed by the app itself, not detected on the system. */
    val isInstalledViaToolbox: Boolean get() = !isDetected

    /**
     * Returns a copy in which only runAsAdministrator differs.
     */
    fun withRunAsAdministrator(runAsAdministrator: Boolean) =
        LocalFeedItem(feedItem, installDir, applicationDir, channel, isDetected, uninstaller, runAsAdministrator)

    fun getFeedItemFile(): File = getFeedItemFile(installDir)

    /**
     * Compares paths as File objects. Unlike equals, it ignores the feed item and the channel.
     */
    fun isEqualByInstallDir(other: LocalFeedItem): Boolean = File(installDir) == File(other.installDir)

    /**
     * Valid exactly when the feed item is valid.
     */
    fun isValid(): Boolean = feedItem.isValid()

    /**
     * A detected build on Windows is removed by its own uninstaller only.
     */
    fun canBeUninstalled(): Boolean = !isDetected || !OS.isWindows || uninstaller != null

    /**
     * isDetected, uninstaller and runAsAdministrator take no part in equality.
     */
    override fun equals(other: Any?): Boolean =
        other is LocalFeedItem && feedItem == other.feedItem && installDir == other.installDir && channel == other.channel

    /**
     * Equal items share installDir, so hashing it alone keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int = installDir.hashCode()

    override fun toString(): String = "LocalFeedItem(${feedItem.presentableFullNameAndVersionAndBuild} at $installDir)"

    companion object {
        /**
         * The marker file the app writes into a build directory it installed.
         */
        fun getFeedItemFile(dir: File): File = File(dir, ".feed")
        fun getFeedItemFile(dir: String): File = getFeedItemFile(File(dir))

        /**
         * Orders by the feed item's version. The install directory plays no part.
         */
        val compareByVersion = Comparator<LocalFeedItem> { a, b -> RemoteFeedItem.compareByVersion.compare(a.feedItem, b.feedItem) }

        /** A build installed by the app into [buildDir]; [appPath] is the app itself (a .app bundle on macOS). */
        fun localApplication(marker: RemoteFeedItem, buildDir: String, appPath: String, channel: LocalChannel) =
            LocalFeedItem(marker, buildDir, File(appPath), channel, isDetected = false)

        /**
         * A detected build's application directory is its install directory.
         */
        fun detectedApplication(feedItem: RemoteFeedItem, installDir: String, channel: LocalChannel, uninstaller: String? = null) =
            LocalFeedItem(feedItem, installDir, File(installDir), channel, isDetected = true, uninstaller = uninstaller)
    }
}
