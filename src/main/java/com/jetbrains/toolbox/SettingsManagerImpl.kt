/*
 * Holds the application's settings in a state flow, loads them from a JSON file when the object is
 * built, and writes them back whenever the flow's value changes. Loading first tries a strict
 * decode of the whole file. If that fails, it copies the file to a backup ending in a tilde and
 * rebuilds each section and field on its own from the raw JSON tree, so one bad entry resets only
 * that entry to its default. When storage has no first-run date, the file is neither read nor
 * watched, and defaults are used. The proxy password is kept in the keychain, not in the file.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InternalSettings
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.NetworkSettings
import com.jetbrains.toolbox.datamodel.OrderingSettings
import com.jetbrains.toolbox.datamodel.ProjectSettings
import com.jetbrains.toolbox.datamodel.ProxyAuthSettings
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ShellScriptsSettings
import com.jetbrains.toolbox.datamodel.StatisticsSettings
import com.jetbrains.toolbox.datamodel.ToolsSettings
import com.jetbrains.toolbox.datamodel.UISettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger
import java.io.File
import kotlin.coroutines.CoroutineContext

/**
 * The class is its own coroutine scope through coroutineContext. By default that is a
 * SupervisorJob on Dispatchers.IO, so a failing child coroutine does not cancel the scope.
 */
class SettingsManagerImpl(
  val settingsFile: File,
  private val storage: StorageManager,
  private val keychain: Keychain,
  private val osShellScriptsManager: OsShellScriptsManager,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + LoggingCoroutineExceptionHandler
) : SettingsManager {

  /**
   * This initializer runs before isFirstRun and the init block, so loading finishes before the
   * watcher below starts.
   */
  override val settings = MutableStateFlow(loadSettingsOnStart())

  /**
   * This is evaluated after settings is initialized, so it sees a file that loadSettingsOnStart
   * may have just created.
   */
  private val isFirstRun = settingsFile.exists()

  init {
    // do not watch settings for TBA first start
    if (storage.storage.value.firstRunDate != null) {
      // A StateFlow hands its current value to a new collector, so the loaded and normalized
      // settings are written once right after construction. collectLatest conflates rapid changes,
      // so several quick updates may lead to a single write with the latest value.
      launch {
        settings.collectLatest { saveSettings() }
      }
    }
  }

  private fun loadSettingsOnStart(): SelfSettings {
    if (storage.storage.value.firstRunDate == null) {
      return SelfSettings()
    }

    // A missing or zero-length file is replaced with "{}", so the strict decode sees an empty
    // object and yields all defaults instead of failing.
    val settings = try {
      if (!settingsFile.exists()) {
        Logger.warn("$settingsFile doesn't exist")
        settingsFile.writeText("{}")
      }
      else if (settingsFile.length() == 0L) {
        Logger.warn("$settingsFile is empty")
        settingsFile.writeText("{}")
      }

      loadSettings()
    }
    catch (t: Throwable) {
      // Any failure here, including an I/O error while writing "{}", falls back to default
      // settings.
      Logger.error(t, "Failed to load settings")
      SelfSettings()
    }

    // Shell-script settings are normalized. If disabled, they are left as is. If enabled with a
    // null or empty location, the OS default path is registered and its absolute path is stored.
    // Otherwise the location is trimmed, so " /opt/scripts " becomes "/opt/scripts".
    val shellScriptsLocation = settings.shellScripts.location
    return if (!settings.shellScripts.enabled) {
      settings
    }
    else if (shellScriptsLocation.isNullOrEmpty()) {
      osShellScriptsManager.addDefaultPath()
      settings.copy(shellScripts = ShellScriptsSettings(enabled = true, osShellScriptsManager.getDefaultPath().absolutePath))
    }
    else {
      settings.copy(shellScripts = settings.shellScripts.copy(location = shellScriptsLocation.trim()))
    }
  }

  /**
   * Reads and writes the keychain entry "system-proxy". A missing entry reads as an empty string.
   */
  override var proxyPassword: String
    get() = keychain.fetchFromKeychain("system-proxy") ?: ""
    set(value) {
      keychain.writeToKeychain("system-proxy", value)
    }

  /**
   * Strict decode first. On failure, the file is copied to its own path plus "~", overwriting any
   * earlier backup. It is then parsed as plain JSON. Text that is not even valid JSON becomes an
   * empty object, so every field takes its default.
   */
  private fun loadSettings(): SelfSettings {
    // first try to load settings with official parser
    return try {
      SelfSettings.parser.decodeFromString<SelfSettings>(settingsFile.readText())
    }
    catch (t: Throwable) {
      Logger.error("Failed to deserialize settings: ${t.message}")

      settingsFile.copyTo(File("${settingsFile.absolutePath}~"), overwrite = true)

      val rawSettings = try {
        SelfSettings.parser.parseToJsonElement(settingsFile.readText())
      }
      catch (t: Throwable) {
        JsonObject(emptyMap())
      }
      loadSettingsSafe(rawSettings)
    }
  }

  /**
   * A root that is not an object, such as an array or a number, gives all defaults. Fields missing
   * or mistyped below it fall back to these defaults: autostart true, channelHistory 2, config URL
   * and host "", and port 0.
   */
  private fun loadSettingsSafe(rawSettings: JsonElement): SelfSettings {
    if (rawSettings !is JsonObject) return SelfSettings()

    // "projects" is decoded as a map of raw objects. Each entry is then decoded on its own; with
    // no path, getNodeSafe returns the object itself. A malformed project therefore becomes
    // default ProjectSettings instead of discarding the whole map.
    val projects = loadSafe(rawSettings, MapSerializer(String.serializer(), JsonObject.serializer()), "projects")
      .map { it.key to loadSafe(it.value, ProjectSettings.serializer()) }
      .toMap()
      .toMutableMap()

    val proxyType = when (val proxyTypeElement = getNodeSafe(rawSettings, "proxy", "type")) {
      null -> {
        val proxyTypeRaw = JsonNull.contentOrNull
        if (proxyTypeRaw.isNullOrEmpty()) ProxyType.DISABLED else try {
          jsonx.decodeFromString<ProxyType>(JsonPrimitive(proxyTypeRaw).content)
        }
        catch (t: Throwable) {
          Logger.warn("Unknown Proxy type: ${t.message}")
          ProxyType.DISABLED
        }
      }
      else -> {
        // jsonPrimitive throws when the node is an object or an array, and that case lands in the
        // outer catch below.
        try {
          val proxyTypeRaw = proxyTypeElement.jsonPrimitive.contentOrNull
          if (proxyTypeRaw.isNullOrEmpty()) ProxyType.DISABLED else try {
            // The raw text is wrapped again as a JSON string and decoded as a ProxyType. A name
            // the enum does not know is logged and gives DISABLED.
            jsonx.decodeFromString<ProxyType>(JsonPrimitive(proxyTypeRaw).content)
          }
          catch (t: Throwable) {
            Logger.warn("Unknown Proxy type: ${t.message}")
            ProxyType.DISABLED
          }
        }
        catch (t: Throwable) {
          Logger.debug("Failed to parse settings node ${arrayOf("proxy", "type").joinToString(".")}: ${t.message}")
          val proxyTypeRaw = JsonNull.contentOrNull
          if (proxyTypeRaw.isNullOrEmpty()) ProxyType.DISABLED else try {
            jsonx.decodeFromString<ProxyType>(JsonPrimitive(proxyTypeRaw).content)
          }
          catch (t: Throwable) {
            Logger.warn("Unknown Proxy type: ${t.message}")
            ProxyType.DISABLED
          }
        }
      }
    }

    return SelfSettings(
      internal = loadSafe(rawSettings, InternalSettings.serializer(), "internal"),
      autostart = when (val v = getNodeSafe(rawSettings, "autostart")) {
        // booleanOrNull is null for text such as "yes", which then falls through to the default
        // true.
        null -> JsonNull.booleanOrNull ?: true
        else -> {
          (try {
            v.jsonPrimitive.booleanOrNull
          }
          catch (t: Throwable) {
            Logger.debug("Failed to parse settings node ${arrayOf("autostart").joinToString(".")}: ${t.message}")
            JsonNull.booleanOrNull
          }) ?: true
        }
      },
      install_location = when (val v = getNodeSafe(rawSettings, "install_location")) {
        null -> JsonNull.contentOrNull
        else -> {
          try {
            v.jsonPrimitive.contentOrNull
          }
          catch (t: Throwable) {
            Logger.debug("Failed to parse settings node ${arrayOf("install_location").joinToString(".")}: ${t.message}")
            JsonNull.contentOrNull
          }
        }
      },
      channelHistory = when (val v = getNodeSafe(rawSettings, "channel_rollback_max_history")) {
        // The JSON key here differs from the property name. Text such as "two" or a number such as
        // 2.5 gives null and then the default 2.
        null -> JsonNull.intOrNull ?: 2
        else -> {
          (try {
            v.jsonPrimitive.intOrNull
          }
          catch (t: Throwable) {
            Logger.debug("Failed to parse settings node ${arrayOf("channel_rollback_max_history").joinToString(".")}: ${t.message}")
            JsonNull.intOrNull
          }) ?: 2
        }
      },
      ordering = loadSafe(rawSettings, OrderingSettings.serializer(), "ordering"),
      projects = projects,
      proxy = ProxySettings(
        type = proxyType,
        configurationUrl = when (val v = getNodeSafe(rawSettings, "proxy", "config_url")) {
          null -> JsonNull.contentOrNull ?: ""
          else -> {
            try {
              v.jsonPrimitive.contentOrNull
            }
            catch (t: Throwable) {
              Logger.debug("Failed to parse settings node ${arrayOf("proxy", "config_url").joinToString(".")}: ${t.message}")
              JsonNull.contentOrNull
            } ?: ""
          }
        },
        host = when (val v = getNodeSafe(rawSettings, "proxy", "host")) {
          null -> JsonNull.contentOrNull ?: ""
          else -> {
            try {
              v.jsonPrimitive.contentOrNull
            }
            catch (t: Throwable) {
              Logger.debug("Failed to parse settings node ${arrayOf("proxy", "host").joinToString(".")}: ${t.message}")
              JsonNull.contentOrNull
            } ?: ""
          }
        },
        port = when (val v = getNodeSafe(rawSettings, "proxy", "port")) {
          null -> JsonNull.parsePort()
          else -> {
            try {
              v.jsonPrimitive.parsePort()
            }
            catch (t: Throwable) {
              Logger.debug("Failed to parse settings node ${arrayOf("proxy", "port").joinToString(".")}: ${t.message}")
              JsonNull.parsePort()
            }
          }
        },
        auth = loadSafe(rawSettings, ProxyAuthSettings.serializer(), "proxy", "auth")
      ).apply {
        // enabled is set after construction, and only when the node holds a boolean. Otherwise the
        // value ProxySettings was built with stays.
        when (val v = getNodeSafe(rawSettings, "proxy", "enabled")) {
          null -> JsonNull.booleanOrNull
          else -> {
            try {
              v.jsonPrimitive.booleanOrNull
            }
            catch (t: Throwable) {
              Logger.debug("Failed to parse settings node ${arrayOf("proxy", "enabled").joinToString(".")}: ${t.message}")
              JsonNull.booleanOrNull
            }
          }
        }?.let { enabled = it }
      },
      shellScripts = loadSafe(rawSettings, ShellScriptsSettings.serializer(), "shell_scripts"),
      statistics = loadSafe(rawSettings, StatisticsSettings.serializer(), "statistics"),
      network = loadSafe(rawSettings, NetworkSettings.serializer(), "network"),
      ui = loadSafe(rawSettings, UISettings.serializer(), "ui"),
      tools = loadSafe(rawSettings, ToolsSettings.serializer(), "tools"),
      update = loadSafe(rawSettings, UpdateSettings.serializer(), "update"),
      jba = loadSafe(rawSettings, JetBrainsAccountSettings.serializer(), "jetbrains_account")
    )
  }

  /**
   * Returns the port as a number when it can. Both 8080 and "8080" give 8080, while "abc" or ""
   * gives 0.
   */
  private fun JsonPrimitive.parsePort(): Int = this.intOrNull ?: this.contentOrNull?.toIntOrNull() ?: 0

  /**
   * Follows the path to a node. An object there is decoded with the serializer. A missing or
   * non-object node, or a decode error, decodes an empty object instead, so the type's own
   * defaults apply.
   */
  private fun <T : Any> loadSafe(
    rawSettings: JsonObject,
    serializer: KSerializer<T>,
    vararg nodes: String
  ): T {
    return try {
      (getNodeSafe(rawSettings, *nodes) as? JsonObject)?.let {
        SelfSettings.parser.decodeFromJsonElement<T>(serializer, it)
      } ?: SelfSettings.parser.decodeFromJsonElement<T>(serializer, JsonObject(emptyMap()))
    }
    catch (t: Throwable) {
      Logger.debug("Failed to parse settings object at ${nodes.joinToString()}")
      SelfSettings.parser.decodeFromJsonElement<T>(serializer, JsonObject(emptyMap()))
    }
  }

  /**
   * Walks the keys one level at a time. A missing key yields null, and the loop then stops. If a
   * non-object is reached early, that value is returned: for {"proxy": "x"} with the path proxy,
   * host, the result is the primitive "x". An empty path returns the root.
   */
  private fun getNodeSafe(rawSettings: JsonObject, vararg nodes: String): JsonElement? {
    var node: JsonElement? = rawSettings

    for (currentNodeName in nodes) {
      if (node !is JsonObject) break
      node = node[currentNodeName]
    }

    return node
  }

  /**
   * Encodes the current value with diskWriter. This is the same text that saveSettings writes to
   * disk.
   */
  fun serializeSettings(): String {
    val settings = settings.value
    return SelfSettings.diskWriter.encodeToString(settings)
  }

  private fun saveSettings() {
    // The file's attributes are reset before writing, since on Windows a read-only file cannot be
    // overwritten.
    if (OS.isWindows) {
      Win32Integration.setFileAttributesNormal(settingsFile)
    }

    // Replaces the whole file. A write error propagates into the collecting coroutine.
    settingsFile.writeText(serializeSettings())
  }
}
