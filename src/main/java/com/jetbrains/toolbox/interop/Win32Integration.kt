/*
 * Wraps Windows-specific work behind one stateless object built on JNA: quoting command lines,
 * launching elevated processes, building a user environment from the process token, managing
 * Start-menu shortcuts, editing registry values for autorun and URL-protocol handling, listing
 * running processes and their windows, and pulling an icon out of an executable with pecoff4j. The
 * registry helpers share one pattern: each catches Win32Exception, logs a warning and returns an
 * empty or default result, so callers such as ensureAutoRunEntry and registerProtocolHandler never
 * see registry failures. Shortcut reading and writing go through NativeInteropWin32, and the
 * ensure/remove pairs compare the current state before writing so repeated calls do no extra work.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.div
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.kichik.pecoff4j.io.PEParser
import com.kichik.pecoff4j.resources.GroupIconDirectory
import com.kichik.pecoff4j.util.ResourceHelper
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files
import java.util.Objects

object Win32Integration {
  /**
   * Passed to ShellExecute as the show-command for the launched program's window.
   */
  private const val SW_SHOWNORMAL = 1

  /**
   * Names whose values are taken from this running process rather than from the token's
   * environment block; getCurrentUserEnvironment matches them with case-sensitive string
   * comparison.
   */
  val preserveSystemEnvironmentVars = listOf(
    "ALLUSERSPROFILE",
    "APPDATA",
    "CommonProgramFiles",
    "CommonProgramFiles(x86)",
    "CommonProgramW6432",
    "COMPUTERNAME",
    "HOMEDRIVE",
    "HOMEPATH",
    "LOCALAPPDATA",
    "LOGONSERVER",
    "ProgramData",
    "ProgramFiles",
    "ProgramFiles(x86)",
    "ProgramW6432",
    "PUBLIC",
    "SESSIONNAME",
    "SystemDrive",
    "SystemRoot",
    "USERNAME",
    "USERDNSDOMAIN",
    "USERDOMAIN",
    "USERDOMAIN_ROAMINGPROFILE",
    "USERPROFILE"
  )

  /**
   * Relative to the Programs known folder, so the shortcut lands in a subfolder that
   * ensureShortcut creates first.
   */
  private val startMenuLnkFileName = "JetBrains Toolbox/JetBrains Toolbox.lnk"

  const val UNINSTALL_REGISTRY_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
  const val AUTORUN_REGISTRY_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run"
  const val AUTORUN_REGISTRY_ENTRY_NAME = "JetBrains Toolbox"

  // mirrors what Windows does with quotes after splitting an array to args when it spawns a new process
  private fun containsCharsToBeQuoted(text: String): Boolean = text.contains(' ') || text.contains('"') || text.contains('\n') || text.contains('\t')

  /**
   * Produces one argument in the form Windows splits back into the same string: backslashes are
   * doubled only before a quote or the closing quote, and each embedded quote is escaped. Example:
   * `x \"` has a space, so it is wrapped; 'x' and ' ' are copied, the one backslash before the
   * quote becomes three, then the quote, giving `"x \\\""`.
   */
  internal fun quoteArgument(arg: String): String {
    if (arg.isEmpty())
      // An empty argument must still appear as a separate token, so it becomes a pair of quotes.
      return "\"\""

    if (!containsCharsToBeQuoted(arg))
      return arg

    val sb = StringBuilder()

    sb.append('"')

    var i = 0
    val length = arg.length

    while (i < length) {
      var nBackslashes = 0

      while (i < length && arg[i] == '\\') {
        nBackslashes++
        i++
      }

      if (i == length) {
        // Trailing backslashes are doubled so the closing quote appended after the loop is not
        // escaped by them.
        sb.append("\\".repeat(nBackslashes * 2))
      } else if (arg[i] == '"') {
        sb.append("\\".repeat(nBackslashes * 2 + 1))
        sb.append('"')
      } else {
        sb.append("\\".repeat(nBackslashes))
        sb.append(arg[i])
      }

      // Moves past the character just handled; when the loop ended on length this pushes i beyond
      // length, which still stops the outer loop.
      i++
    }

    sb.append('"')

    return sb.toString()
  }

  fun convertArgListToString(args: List<String>): String = args.joinToString(separator = " ") { quoteArgument(it) }

  /**
   * The "runas" verb asks the shell to start the file with elevation; parameters are quoted with
   * the same rules as convertArgListToString.
   */
  fun runProcessElevated(file: File, parameters: List<String>, workingDirectory: File) {
    Logger.info("Running elevated ${convertArgListToString(listOf(file.path) + parameters)} in $workingDirectory")
    Shell32.INSTANCE.ShellExecute(null, "runas", file.path, convertArgListToString(parameters), workingDirectory.path, SW_SHOWNORMAL)
  }

  /**
   * Counts UTF-16 code units up to the first zero code unit, reading two bytes per step.
   */
  private fun wcslen(ptr: Pointer): Int {
    var len = 0L
    while (ptr.getShort(len * 2) != 0.toShort())
      ++len
    return len.toInt()
  }

  /**
   * Reads the environment the system would give a fresh process of the current token, keeping
   * insertion order in a LinkedHashMap. The block is a run of zero-terminated UTF-16 strings ended
   * by an empty string.
   */
  private fun getEnvironmentBlock(): Map<String, String> {
    val openedProcessToken = WinNT.HANDLEByReference()
    if (!Advapi32.INSTANCE.OpenProcessToken(
        Kernel32.INSTANCE.GetCurrentProcess(),
        WinNT.STANDARD_RIGHTS_READ or WinNT.TOKEN_QUERY,
        openedProcessToken)) {
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }

    val ptrRef = PointerByReference()
    if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(ptrRef, openedProcessToken.value, false)) {
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }

    val result = LinkedHashMap<String, String>()
    try {
      var current = ptrRef.value
      while (current.getShort(0) != 0.toShort()) {
        val lenInChars = wcslen(current)
        val bb = current.getByteArray(0, lenInChars * 2)
        val s = String(bb, Charsets.UTF_16LE)
        when {
          !s.contains('=') -> Logger.error("CreateEnvironmentBlock returned a string without '=': $s")
          else -> result[s.substringBefore('=')] = s.substringAfter('=')
        }
        // Steps over the string and its terminator: for "A=1" that is 3 chars times 2 plus 2, so 8
        // bytes.
        current = current.share((lenInChars.toLong() * 2) + 2)
      }
    } finally {
      // Cleanup runs even if parsing threw; each release is wrapped separately so a failure in one
      // still lets the other run and neither hides the result.
      try {
        Kernel32Util.closeHandleRef(openedProcessToken)
      } catch (e: Exception) {
        Logger.error(e, "Can't closeHandleRef, skipping")
      }

      try {
        if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(ptrRef.value)) {
          throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
      } catch (e: Exception) {
        Logger.error(e, "Can't destroy environment block, skipping")
      }
    }

    return result
  }

  /**
   * Starts from the token's environment block and then overwrites only the names in
   * preserveSystemEnvironmentVars with this process's values; other process variables are ignored.
   */
  fun getCurrentUserEnvironment(): Map<String, String> {
    return getEnvironmentBlock().toMutableMap().apply {
      System.getenv().forEach { (name, value) ->
        if (preserveSystemEnvironmentVars.contains(name)) this[name] = value
      }
    }
  }

  private fun getShortcutsDirectory(): File {
    return File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Programs))
  }

  /**
   * Rewrites the shortcut only when its stored target or description differ from the wanted ones;
   * any failure, including the native call, is logged and swallowed.
   */
  fun ensureShortcut(lnkFileName: String, description: String, lnkTarget: String) {
    try {
      val shortcutsDirectory = Win32Integration.getShortcutsDirectory()
      (shortcutsDirectory / "JetBrains Toolbox").mkdirs()

      // in case a .lnk is put in a top-level directory or somewhere else
      val lnkFile = File(lnkFileName).run {
        // A name that already exists as given, relative to the working directory or absolute, is
        // used as is; otherwise it is resolved under the Programs folder.
        if (exists()) this else shortcutsDirectory / lnkFileName
      }

      val lnkInfo = readShortcutTarget(lnkFile)
      if (lnkInfo?.target == lnkTarget && lnkInfo.description == description) {
        // ah, we already have the shortcut
        return
      }
      else {
        NativeInteropWin32.createLnkFile(WString(lnkFile.absolutePath), WString(lnkTarget), WString(description))
      }
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to create shortcut to $lnkTarget")
    }
  }

  /**
   * Always resolves the name under the Programs folder; a missing file is not an error, but an I/O
   * failure while deleting propagates to the caller.
   */
  fun removeShortcut(lnkFileName: String) {
    val shortcutsDirectory = Win32Integration.getShortcutsDirectory()
    Files.deleteIfExists((shortcutsDirectory / lnkFileName).toPath())
  }

  data class LnkInfo(val target: String, val description: String)

  /**
   * @return null if no shortcut is found or it fails to read it
   */
  fun readShortcutTarget(lnkFile: File): LnkInfo? {
    if (!lnkFile.exists())
      return null

    return try {
      // The native structure is freed only after both strings are copied out into Kotlin strings.
      val lnk = NativeInteropWin32.readLnkFile(WString(lnkFile.absolutePath))
      val target = lnk.target?.toString()
      val description = lnk.description?.toString() ?: "no description"
      NativeInteropWin32.freeLnkInfo(lnk);
      // A shortcut with no target counts as unreadable, so callers like ensureShortcut will
      // rewrite it.
      if (target.isNullOrEmpty())
        null
      else
        LnkInfo(target, description)
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to read shortcut to $lnkFile")
      null
    }
  }

  /**
   * Points the shortcut at the running executable and puts the build version in its description,
   * so a new version makes the description differ and the shortcut is rewritten.
   */
  fun ensureStartMenuShortcut() {
    if (!OS.isWindows)
      return

    val applicationExecutable = OS.applicationExecutable
    Win32Integration.ensureShortcut(
      startMenuLnkFileName,
      "Launches JetBrains IDEs and allows opening projects via links. (version ${Build.version})",
      applicationExecutable.path
    )
  }

  fun removeStartMenuShortcut() = Win32Integration.removeShortcut(startMenuLnkFileName)

  fun ensureAutoRunEntry() {
    if (!OS.isWindows) return

    val applicationExecutable = OS.applicationExecutable
    // The path is always quoted so a path with spaces stays one token, and the flag follows it.
    val entryValue = "\"${applicationExecutable.path}\" --minimize"

    val existingValue = readRegValue(RegistryHive.RegistryHive_HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME)
    // Skips the write when the stored command already matches, including the case where reading
    // failed and returned "" (then a write is attempted).
    if (existingValue != entryValue) {
      writeRegValue(RegistryHive.RegistryHive_HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME, entryValue)
    }
  }

  fun removeAutoRunEntry() {
    if (!OS.isWindows) return

    val existingValue = readRegValue(RegistryHive.RegistryHive_HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME)
    // readRegValue yields "" both for a missing value and for a failed read, so either case skips
    // deletion.
    if (existingValue.isNotEmpty()) {
      deleteRegValue(RegistryHive.RegistryHive_HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME)
    }
  }

  /**
   * Opens the key in the 32-bit or 64-bit registry view chosen by wow6432, reads the value
   * relative to the opened key, and returns its string form; a missing value or any Win32Exception
   * yields "".
   */
  fun readRegValue(hkey: RegistryHive, subKey: String, valueName: String, wow6432: Boolean = false): String {
    return try {
      val phkKey = WinReg.HKEYByReference()
      val rc = Advapi32.INSTANCE.RegOpenKeyEx(
        hkey.hkey, subKey, 0, WinNT.KEY_READ or if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY, phkKey
      )
      if (rc != 0)
        throw Win32Exception(rc)
      try {
        (Advapi32Util.registryGetValue(phkKey.value, "", valueName) ?: "").toString()
      } finally {
        // The key handle is closed whether or not the value read succeeded.
        Advapi32Util.registryCloseKey(phkKey.value)
      }
    } catch (t: Win32Exception) {
      Logger.warn("Unable to read registry key ${hkey.name}\\$subKey valueName '$valueName': ${t.message}")
      ""
    }
  }

  enum class RegistryHive(val hkey: WinReg.HKEY) {
    RegistryHive_HKLM(
      Objects.requireNonNull(WinReg.HKEY_LOCAL_MACHINE, "HKEY_LOCAL_MACHINE must not be null")),
    RegistryHive_HKCU(
      Objects.requireNonNull(WinReg.HKEY_CURRENT_USER, "HKEY_CURRENT_USER must not be null"))
  }

  /**
   * Creates the key path if needed before setting the string value in the chosen registry view;
   * failures are only logged.
   */
  fun writeRegValue(hkey: RegistryHive, subKey: String, valueName: String, value: String, wow6432: Boolean = false,) {
    val bitness = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
    try {
      Advapi32Util.registryCreateKey(hkey.hkey, subKey, bitness)
      Advapi32Util.registrySetStringValue(hkey.hkey, subKey, valueName, value, bitness)
    } catch (t: Win32Exception) {
      Logger.warn("Unable to write registry key ${hkey.name}\\$subKey valueName '$valueName': ${t.message}")
    }
  }

  fun deleteRegKey(hkey: RegistryHive, subKey: String) {
    try {
      Advapi32Util.registryDeleteKey(hkey.hkey, subKey)
    } catch (t: Win32Exception) {
      Logger.warn("Unable to delete registry key ${hkey.name}\\$subKey: ${t.message}")
    }
  }

  fun deleteRegValue(hkey: RegistryHive, subKey: String, valueName: String) {
    try {
      Advapi32Util.registryDeleteValue(hkey.hkey, subKey, valueName)
    } catch (t: Win32Exception) {
      Logger.warn("Unable to delete registry key ${hkey.name}\\$subKey valueName '$valueName': ${t.message}")
    }
  }

  /**
   * Returns subkey names in the chosen view, or an empty list when the key cannot be read.
   */
  fun listRegKeys(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
    return try {
      Advapi32Util.registryGetKeys(hkey.hkey, subKey, if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).toList()
    } catch (t: Win32Exception) {
      Logger.warn("Unable to list registry keys at ${hkey.name}\\$subKey: ${t.message}")
      emptyList()
    }
  }

  /**
   * Returns only the value names, not their data; an empty list on failure.
   */
  fun listRegValues(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
    return try {
      Advapi32Util.registryGetValues(hkey.hkey, subKey, if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).keys.toList()
    } catch (t: Win32Exception) {
      Logger.warn("Unable to list registry values at ${hkey.name}\\$subKey: ${t.message}")
      emptyList()
    }
  }

  /**
   * Returns distinct full image paths of processes this process can open. EnumProcesses takes the
   * buffer size in bytes, 1024 ids times 4 = 4096; unused slots stay zero, and processes that
   * cannot be opened give null handles and are dropped.
   */
  fun listPathsOfWindowsRunningProcesses(): List<String> {
    if (!OS.isWindows) return emptyList()

    val maxProcesses = 1024
    val pProcessIds = IntArray(maxProcesses)
    val dummyList = IntArray(maxProcesses)

    // When the Psapi binding is unavailable, this falls through to an empty list.
    Win32Psapi.INSTANCE?.let { psapi ->
      if (psapi.EnumProcesses(pProcessIds, maxProcesses * 4, dummyList)) {
        val win32 = Kernel32.INSTANCE
        val handles = pProcessIds.map { pid ->
          win32.OpenProcess(Kernel32.PROCESS_QUERY_INFORMATION or Kernel32.PROCESS_VM_READ, false, pid)
        }
        val filenames = handles.filterNotNull().map { processHandle ->
          val filename = CharArray(256)
          val size = IntByReference(256)
          // size tells the call the buffer holds 256 chars; Native.toString then reads up to the
          // first zero char, so a failed query leaves "" and is filtered out below.
          win32.QueryFullProcessImageName(processHandle, 0, filename, size)
          win32.CloseHandle(processHandle)
          Native.toString(filename)
        }
        return filenames.distinct().filter { it.isNotEmpty() }
      }
    }

    return emptyList()
  }

  /**
   * Walks all top-level windows; the callback returns false to stop the walk at the first visible
   * window owned by pid, and true to keep going.
   */
  fun processHasAtLeastOneVisibleWindow(pid: Long): Boolean {
    var hasWindow = false
    User32.INSTANCE.EnumWindows({ hWnd, _ ->
      val hWndPid = IntByReference()
      User32.INSTANCE.GetWindowThreadProcessId(hWnd, hWndPid);
      // pid is narrowed to Int to compare with the 32-bit id returned by Windows.
      if (pid.toInt() == hWndPid.value) {
        if (User32.INSTANCE.IsWindowVisible(hWnd)) {
          hasWindow = true
          return@EnumWindows false;
        }
      }
      return@EnumWindows true;
    }, null)

    return hasWindow
  }

  /**
   * Checks the first four bytes against a fixed signature; arrays of four bytes or fewer are
   * rejected.
   */
  fun ByteArray.isPNG(): Boolean {
    if (size <= 4) return false
    if (this[0] != 0x89.toByte() || this[1] != 0x50.toByte() || this[2] != 0x4E.toByte() || this[3] != 0x47.toByte()) return false
    return true
  }

  /**
   * Uses only the first group-icon resource and keeps entries whose width and height fields are
   * both zero. PNG data is kept as is, other data gets a header; the largest candidate by byte
   * count wins, and null is returned when there is no resource table, no group, or no kept entry.
   */
  fun extractIcon(executablePath: File): ByteArray? {
    val pe = PEParser.parse(executablePath)
    val rd = pe.imageData.resourceTable ?: return null

    val pngIcons = mutableListOf<ByteArray>()
    // 14 = group icon resource type
    val entry = ResourceHelper.findResources(rd, 14).firstOrNull() ?: return null
    val gid = GroupIconDirectory.read(entry.data)
    for (j in 0 until gid.count) {
      val gide = gid.getEntry(j)
      if (gide.width != 0 || gide.height != 0) continue

      // 3 = icon resource type
      val icon = (ResourceHelper.findResources(rd, 3, gide.id) ?: emptyArray()).singleOrNull() ?: continue
      val asIco = icon.data
      if (asIco.isPNG()) {
        pngIcons.add(asIco)
        continue
      }

      // not a PNG: prepend an ICO header so the bitmap data forms a complete icon
      val fakeBMPInfo = byteArrayOf(
        0x00, 0x00, 0x01, 0x00, 0x01, 0x00, //ICONDIR
        0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x20, 0x00, 0x28, 0x20, 0x04, 0x00, 0x16, 0x00, 0x00, 0x00
      )
      val fakeBITMAPINFOHEADER = fakeBMPInfo + asIco // appending the icon content

      pngIcons.add(fakeBITMAPINFOHEADER)
    }

    return pngIcons.maxByOrNull { it.size }
  }

  /**
   * Writes three values under HKCU\Software\Classes\<scheme>, whose failures writeRegValue only
   * logs, so this always returns true. For C:\Apps\t.exe the command becomes `C:\Apps\t.exe "%1"`;
   * a path with spaces is wrapped in quotes first.
   */
  fun registerProtocolHandler(urlScheme: String, applicationPath: File): Boolean {
    writeRegValue(
      RegistryHive.RegistryHive_HKCU,
      "Software\\Classes\\" + urlScheme,
      "",
      "\"URL: $urlScheme Protocol\"",
    )
    writeRegValue(
      RegistryHive.RegistryHive_HKCU,
      "Software\\Classes\\" + urlScheme,
      "URL Protocol",
      "\"\"",
    )
    writeRegValue(
      RegistryHive.RegistryHive_HKCU,
      "Software\\Classes\\" + urlScheme + "\\shell\\open\\command",
      "",
      convertArgListToString(listOf(applicationPath.path)) + " \"%1\"",
    )
    return true
  }

  /**
   * Removes the whole scheme key; delete failures are logged inside deleteRegKey, so the result is
   * always true.
   */
  fun unregisterProtocolHandler(urlScheme: String): Boolean {
    deleteRegKey(
      RegistryHive.RegistryHive_HKCU,
      "Software\\Classes\\" + urlScheme,
    )
    return true
  }

  /**
   * Off Windows the connection is always treated as unrestricted without calling native code.
   */
  fun isUnrestrictedConnection(): Boolean = !OS.isWindows || NativeInteropWin32.isUnrestrictedConnection()

  /**
   * Opens Explorer with the given file selected.
   *
   * @return the native result; false when not on Windows.
   */
  fun openExplorerAndSelect(filename: String): Boolean {
    return if (OS.isWindows) {
      NativeInteropWin32.openExplorerAndSelect(WString(filename))
    } else {
      false
    }
  }

  fun setFileAttributesNormal(file: File) {
    // Uses the canonical path; failure is logged with the system error message rather than thrown.
    val result = Kernel32.INSTANCE.SetFileAttributes(file.canonicalPath, WinDef.DWORD(WinNT.FILE_ATTRIBUTE_NORMAL.toLong()))
    if (!result) {
      Logger.error("Failed to set attributes to NORMAL for $file: ${Kernel32Util.getLastErrorMessage()}")
    }
  }
}
