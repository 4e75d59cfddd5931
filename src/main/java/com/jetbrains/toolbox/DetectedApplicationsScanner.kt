/*
 * Builds a lookup of remote feed items keyed by product code, then lets a platform-specific
 * subclass find installations on disk and turn each one into a LocalFeedItem. start() fills the
 * template map and the name hints, then calls the abstract scan(). scan() reports each install
 * directory through scanApplicationByInstallDir or addFeedItem, and both append to a list that
 * start() clears and returns. Each install is read from build.txt and, if present,
 * product-info.json. It is matched to a template, which gets the local version, build, icon and
 * package fields. A channel and an optional uninstaller are then attached. start() must run before
 * any scan helper, because matching relies on the map it fills.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProductInfo
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.json
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import java.io.File
import java.io.IOException
import java.nio.file.Paths
import java.util.Base64
import kotlin.io.path.name
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger

abstract class DetectedApplicationsScanner(private val locals: LocalChannelProvider) {

  /**
   * Keyed by product code, with "-arm64" appended for feed ids ending in "-ARM"; each value is the
   * feed item JSON with the lowest quality order seen for that key.
   */
  private val intelliJCodeToTemplate = mutableMapOf<String, JsonObject>()
  /**
   * Lowercased words longer than 3 characters, taken from feed item names and build strings, that
   * canBeIntelliJApplicationName matches against.
   */
  private val possibleNames = mutableListOf<String>()

  private val feedItemsScanResult = mutableListOf<LocalFeedItem>()

  /**
   * The returned list is the result field itself, so the next call to start() clears what an
   * earlier caller holds.
   */
  fun start(remoteFeed: List<RemoteFeedItem>): List<LocalFeedItem> {
    feedItemsScanResult.clear()

    for (it in remoteFeed) {
      try {
        val json = it.toJson()

        // product code of IntelliJ platform based items
        val intellijPlatform = json["intellij_platform"]?.toObject()?.get("product_code")?.asText("")

        if (intellijPlatform.isNullOrEmpty()) continue

        // For example, an id "XX-ARM" with platform code "AB" gives the key "AB-arm64", so ARM and
        // non-ARM builds keep separate templates.
        val isArm = json["id"].asText("").endsWith("-ARM")

        val productCode = if (isArm) "$intellijPlatform-arm64" else intellijPlatform
        val foundTemplate = intelliJCodeToTemplate[productCode]

        if (foundTemplate != null) {
          val foundQuality = foundTemplate["quality"].toObject()["order_value"].toInt(0)
          // A later item replaces the stored template only when its quality order is strictly
          // lower: with a stored 2, a new 1 replaces it and a new 2 is skipped.
          if (it.qualityOrder() >= foundQuality) {
            continue
          }
        }

        intelliJCodeToTemplate[productCode] = json

        // With the name "Foo Bar Edition", only "edition" is kept, because "foo" and "bar" are not
        // longer than 3 characters.
        for (s in it.name.split(" ").filterNot { it.isBlank() }) {
          val possibleName = s.trim().lowercase()
          if (possibleName.length > 3) {
            possibleNames.add(possibleName)
          }
        }

        val possibleBuildId = it.build.lowercase()
        if (possibleBuildId.length > 3) {
          possibleNames.add(possibleBuildId)
        }
      } catch (e: Throwable) {
        // A failure on one item is logged and the loop moves on to the next item.
        Logger.error(e, "Cannot scan remote ${it.applicationType} ${it.build}: ${e.message}")
      }
    }

    Logger.info("All IntelliJ product does are: ${intelliJCodeToTemplate.keys.joinToString(", ")}")
    Logger.info("All Possible names are: ${possibleNames.joinToString(", ")}")

    scan()
    return feedItemsScanResult
  }

  abstract fun scan()

  /**
   * Matches, ignoring case, if the name contains one of three fixed vendor or product words or any
   * collected name hint.
   */
  protected fun canBeIntelliJApplicationName(appName: String): Boolean {
    if (appName.contains("JetBrains", true)) return true
    if (appName.contains("IntelliJ", true)) return true
    if (appName.contains("Android Studio", true)) return true

    val lowerName = appName.lowercase()
    for (name in possibleNames) {
      if (name.length > 3 && lowerName.contains(name))
        return true
    }
    return false
  }

  /**
   *  Reads build.txt of the installation and adds the detected application.
   *  Will do nothing if dirPath is empty, doesn't exist, or on macOS is not an app bundle
   * @param dirPath  folder on user machine with product resources (app bundle macOS), i.e. '/Applications/GoLand.app'
   */
  protected fun scanApplicationByInstallDir(dirPath: String, windowsUninstall: String? = null) {
    if (dirPath.isEmpty()) return

    val dir = File(dirPath)
    if (!dir.exists()) return

    if (OS.isMac) {
      if (!dirPath.endsWith(".app")) return
      scanApplicationBuildTxt(dir.canonicalPath, File(dir, "Contents/Resources/build.txt").absolutePath)
    } else {
      scanApplicationBuildTxt(dir.canonicalPath, File(dir, "build.txt").absolutePath, windowsUninstall)
    }
  }

  /**
   * Rejects a build.txt larger than 1024 bytes before reading it.
   */
  private fun scanApplicationBuildTxt(dirPath: String, filePath: String, windowsUninstall: String? = null) {
    val build = File(filePath)
    val exists = build.exists()
    Logger.debug("Checking $filePath: $exists")
    if (!exists) {
      return
    }

    if (build.length() > 1024) {
      Logger.warn("$filePath is too big")
      return
    }

    val buildId = try {
      build.readText()
    } catch (t: IOException) {
      Logger.error(t)
      return
    }

    Logger.info("Detected IntelliJ platform app at $dirPath version $buildId")

    val resourcesDir = build.parentFile

    val productInfoFile = resourcesDir / "product-info.json"
    // Expects "CODE-NUMBER" with exactly one dash; "AB-233.1234" splits into two parts, and any
    // other count drops the install.
    val buildVersionAndProductCode = buildId.split("-")
    if (buildVersionAndProductCode.size != 2) return

    val productInfo = if (productInfoFile.exists()) {
      try {
        val content = productInfoFile.readText()
        jsonx.decodeFromString(ProductInfo.serializer(), content)
      } catch (t: Throwable) {
        Logger.warn(t, "Failed to read product-info.json")
        null
      }
    } else null
    // When product-info.json is absent or cannot be parsed, a fallback is built from the two
    // build.txt parts.
    val remoteMatch = productInfo ?: ProductInfo(
      buildVersionAndProductCode[1],
      buildVersionAndProductCode[1],
      buildVersionAndProductCode[0]
    )

    // find match by the augmented product code, then by the plain one
    val foundTemplate = intelliJCodeToTemplate[augmentProductCode(code = remoteMatch.productCode, path = dirPath)] ?: intelliJCodeToTemplate[remoteMatch.productCode]

    if (foundTemplate == null) {
      Logger.warn("Failed to find product by code ${remoteMatch.productCode}")
      return
    }

    // Copies the template, so edits below do not change the entry stored in the map.
    val detectedApp = foundTemplate.toMutableMap()

    val detectedAppPackage = detectedApp["package"].toObject().toMutableMap()

    if (OS.isMac) {
      detectedAppPackage.put("scan-for-app", false)
    }

    detectedApp.put("version", remoteMatch.version)
    // For example, version "2023.3.2" gives the major name "2023.3", and the template's
    // order_value is kept, or 0 if it has none.
    val shortVersion = remoteMatch.version.split(".").take(2).joinToString(".")
    detectedApp["major_version"] = JsonObject(mapOf(
        "name" to JsonPrimitive(shortVersion),
        "order_value" to (detectedApp["major_version"].toObject()["order_value"] ?: JsonPrimitive(0))
    ))
    detectedApp.put("build", remoteMatch.buildNumber)
    detectedApp.put("package", detectedAppPackage)
          
    // The SVG icon is embedded as a base64 data URL; a read failure is only logged and the item is
    // still added.
    try {
      val iconPath = remoteMatch.svgIconPath
      if (!iconPath.isNullOrEmpty()) {
        val icon = resourcesDir / iconPath
        if (icon.exists()) {
          detectedApp.put("icon_url", "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(icon.readBytes()))
        }
      }
    } catch (t: Throwable) {
      Logger.info(t, "Failed to read bundled icon")
    }

    val entryPointCommandArg = detectedApp["package"].toObject()["command"].asString("")
    if (entryPointCommandArg.isNotEmpty()) {
      var normalizedCommandPath = entryPointCommandArg
      // A command such as "Foo.app/Contents/MacOS/foo" loses its leading bundle segment, so it
      // resolves inside dirPath as "Contents/MacOS/foo".
      if (OS.isMac && dirPath.endsWith(".app")) {
        val relativeEntryPoint = Paths.get(entryPointCommandArg)
        if (relativeEntryPoint.nameCount > 1 && relativeEntryPoint.first().name.endsWith(".app")) {
          normalizedCommandPath = relativeEntryPoint.subpath(1, relativeEntryPoint.nameCount).toString()
        }
      }
      val entryPoint = File(dirPath, normalizedCommandPath)
      // An install whose entry point is not a regular file yields no item.
      if (!entryPoint.isFile) {
        Logger.info("Detected application $buildId ($dirPath) does not contain executable file at $entryPointCommandArg")
        return
      }
    }

    // Uses the given uninstaller path if it exists, otherwise dirPath/bin/Uninstall.exe; a missing
    // uninstaller only warns on Windows and leaves the field null.
    val winUninstaller = (windowsUninstall?.let { File(it) })?.let { if (it.exists()) it else null }
              ?: (File(dirPath) / "bin" / "Uninstall.exe")

    if ((OS.isWindows) && !winUninstaller.exists())
      Logger.warn("Detected application without bin/Uninstall.exe at $dirPath")

    val buildNumberText = "LOCAL" + remoteMatch.buildNumber
    val detected = LocalFeedItem.detectedApplication(
      feedItem = jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), json(detectedApp)),
      installDir = dirPath,
      channel = locals.getChannel(File(dirPath), foundTemplate["id"].asString(), buildNumberText, true),
      uninstaller = if (winUninstaller.exists()) winUninstaller.canonicalPath else null
    )
    Logger.info("Detected $detected at $dirPath")
    feedItemsScanResult.add(detected)
  }

  /**
   * Hook for subclasses to refine the lookup key; the lookup falls back to the plain code when the
   * refined key has no template.
   */
  protected open fun augmentProductCode(code: String, path: String): String {
    return code
  }

  /**
   * Lets subclasses add items they build themselves; invalid items are logged and dropped.
   */
  protected fun addFeedItem(item: LocalFeedItem) {
    if (!item.isValid()) {
      Logger.error("Invalid detected item $item")
      return
    }

    feedItemsScanResult.add(item)
  }

}
