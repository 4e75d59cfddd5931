/*
 * Builds local feed items by walking the apps folder under a given home directory, laid out as
 * type, channel and build folders, and reading each build's .feed marker as a JSON RemoteFeedItem.
 * start gathers each build it can load, and refreshItem reloads a single build directory through
 * the same loadFeedItem path. A build is left out, without stopping the scan, when its marker is
 * missing, larger than 5 MiB or not parsable. It is also left out on macOS when it is a dmg
 * package whose .app cannot be found, and when it describes an invalid item of a type other than
 * Datalore.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import org.tinylog.kotlin.Logger

class LocalApplicationsFeedLoader(private val home: File) {
  fun start(locals: LocalChannelProvider): List<LocalFeedItem> {
    val homeDir = home / "apps"
    // listFiles returns null for a missing or unreadable folder; this is treated as empty, so a
    // fresh install directory yields an empty list.
    val appTypes = homeDir.listFiles() ?: emptyArray()
    val feedItems = mutableListOf<LocalFeedItem>()
    Logger.debug("Detected applications: $homeDir ${appTypes.joinToString()}")
    for (typeName in appTypes) {
      if (!typeName.isDirectory) continue

      val channelsDir = typeName.listFiles() ?: emptyArray()

      Logger.debug("Detected channels: $typeName")
      for (channelName in channelsDir) {
        if (!channelName.isDirectory) continue

        val buildsDir = channelName.listFiles() ?: emptyArray()

        Logger.debug("Detected builds: ${buildsDir.joinToString()}")

        for (buildName in buildsDir) {
          try {
            // The "latest" entry and plain files are skipped, and the try keeps one broken build
            // from stopping the rest of the scan.
            if (buildName.name == "latest" || !buildName.isDirectory) continue
            val theItem = loadFeedItem(
              locals.getChannel(channelName, typeName.name, channelName.name, false),
              buildName.path
            ) ?: continue
            feedItems.add(theItem)
          } catch (t: Throwable) {
            Logger.error(t, "Failed to load build $buildName of $channelName of $typeName")
          }
        }
      }
    }
    return feedItems
  }

  fun refreshItem(channel: LocalChannel, buildDir: String, item: RemoteFeedItem): LocalFeedItem? {
    // Reads the build folder again through loadFeedItem, so the result reflects the marker on disk
    // rather than the item that was passed in.
    return loadFeedItem(channel, buildDir)
  }

  private fun loadFeedItem(channel: LocalChannel, buildDir: String): LocalFeedItem? {
    val feedItemFile = LocalFeedItem.getFeedItemFile(buildDir)
    if (!feedItemFile.exists() || !feedItemFile.isFile) {
      Logger.debug("No .feed marker file: $buildDir")
      return null
    }
    // 5 * 1024 * 1024 = 5,242,880 bytes; a larger marker is skipped without being read.
    val feedItemFileSize = 5 * 1024 * 1024
    if(feedItemFile.length() > feedItemFileSize){
      Logger.debug("Failed to read .feed marker file. File is too big: ${feedItemFile.absolutePath}")
      return null
    }

    val marker = try {
      jsonx.decodeFromString(RemoteFeedItem.serializer(), feedItemFile.readText())
    } catch (e: Throwable) {
      Logger.debug("Failed to read .feed marker file. JSON Object was expected: ${feedItemFile.absolutePath}")
      return null
    }

    // Defaults to the build directory; on macOS a dmg or zip package may instead point at an .app
    // inside it.
    var appPath = buildDir
    if (OS.isMac && (marker.`package`.type == ApplicationPackageType.Dmg
                || marker.`package`.type == ApplicationPackageType.Zip)) {
      //try to look inside the directory just in case there is an .app contained inside for some reason
      try {
        appPath = getMacAppUnderDirectory(File(appPath)).absolutePath
      } catch (e: Throwable) {
        //a zip package falls back to the build directory, a dmg package is skipped
        if (marker.`package`.type == ApplicationPackageType.Dmg) {
          Logger.debug("Failed to resolve .app directory for 'dmg' package $marker from $buildDir")
          return null
        }
      }
    }


    val theItem = LocalFeedItem.localApplication(marker, buildDir, appPath, channel)
    // Validity is checked on the built item after appPath is resolved, and items of type
    // "Datalore" are kept even when they are invalid.
    if (!theItem.isValid() && theItem.applicationType != "Datalore") {
      Logger.debug("Failed to read .feed marker file. RemoteFeedItem is not valid: ${feedItemFile.absolutePath}")
      return null
    }
    Logger.debug("Detected local application: $buildDir $theItem")
    return theItem
  }

}
