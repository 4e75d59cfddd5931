/*
 * Builds and reads back the local feed items that represent installed Visual Studio instances.
 * makeVisualStudioFeedItem stores the hive as a "/RootSuffix <hive>" argument pair and folds the
 * instance id and hive into the channel id through getChannel. getHive and getInstanceId recover
 * those values from an existing item by reversing that encoding, so both sides must change
 * together.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import java.io.File

/**
 * Visual Studio helper methods
 */
class VisualStudio {
    companion object {
        /**
         * Create a LocalFeedItem for a particular Visual Studio instance.
         * If hive is not empty, create a corresponding shadow instance for
         * starting Visual Studio with that hive.
         */
        fun makeVisualStudioFeedItem(
            devenvExePath: File,
            version: String,
            hive: String,
            instanceId: String?,
            presentableVersion: String
        ): LocalFeedItem {

            // An empty hive adds no description suffix and no launch arguments, so the item starts
            // Visual Studio with its default hive.
            val hiveSuffix = if (hive.isEmpty()) "" else " ($hive hive)"
            val args = if (hive.isNotEmpty()) listOf("/RootSuffix", hive) else emptyList()
            return LocalFeedItem.detectedApplication(
                feedItem = RemoteFeedItem(
                    applicationType = applicationTypeForVersion(version),
                    name = presentableVersion,
                    description = presentableVersion + hiveSuffix,
                    quality = ApplicationQuality.Default,
                    iconUrl = getIconUrlFromExe(devenvExePath),
                    homeUrl = "https://www.visualstudio.com/",
                    version = version,
                    majorVersion = ApplicationMajorVersion.MAX,
                    build = version,
                    `package` = ApplicationPackage(
                        os = RemoteOs.Windows,
                        type = ApplicationPackageType.Copy,
                        url = "",
                        size = 0L,
                        command = "devenv.exe",
                        arguments = args
                    )
                ),
                installDir = devenvExePath.parent,
                channel = getChannel(hive, instanceId)
            )
        }

        /**
         * Returns instance id of a particular feed item, or null if its channel carries no instance id
         */
        fun getInstanceId(feedItem: LocalFeedItem): String? {
            val hive = getHive(feedItem)
            // A channel id equal to the hive alone or to "Default" was built without an instance
            // id. Otherwise the hive is stripped from the end, so "abc123Exp" with hive "Exp"
            // gives "abc123".
            return if (feedItem.channel.channelId == hive || feedItem.channel.channelId == "Default") null
            else feedItem.channel.channelId.removeSuffix(hive)
        }

        /**
         * Returns hive of a particular feed item, or empty string if hive is not specified
         */
        fun getHive(feedItem: LocalFeedItem): String {
            val args = feedItem.feedItem.`package`.arguments
            val rootSuffixIndex = args.indexOf("/RootSuffix")
            // Returns empty when /RootSuffix is absent or is the last argument with no value after
            // it.
            return if (rootSuffixIndex == -1 || rootSuffixIndex >= args.size - 1) "" else args[rootSuffixIndex + 1]
        }

        fun isVisualStudioApplicationType(applicationType: String): Boolean {
            return applicationType.startsWith("VisualStudio")
        }

        /**
         * Every type built here starts with "VisualStudio", which is exactly what
         * isVisualStudioApplicationType tests.
         */
        private fun applicationTypeForVersion(vsVersion: String) = "VisualStudio$vsVersion"

        fun getChannel(hive: String, instanceId: String?): LocalChannel {
            // For example, hive "Exp" with instance "abc123" gives "abc123Exp", an empty hive with
            // no instance gives "Default", and "Exp" with no instance gives "Exp".
            val channelId = when {
                instanceId != null -> instanceId + hive
                hive.isEmpty() -> "Default"
                else -> hive
            }

            return LocalChannel(true, File(""), "VisualStudio", channelId, false)
        }
    }
}
