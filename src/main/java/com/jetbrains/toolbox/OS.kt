/*
 * Singleton that describes the host platform through JNA and system properties: OS type and kernel
 * names, kernel and glibc versions, CPU architecture, desktop session variables, the ANSI charset
 * on Windows and the running executable. Plain vals are computed once when the object is first
 * touched. The lazy vals are computed on their first read. Getters such as nameAndVersion,
 * glibcVersion and applicationExecutable redo their work on every access.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Win32Nls
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

object OS {
  val type = when {
    Platform.isLinux() -> "linux"
    Platform.isMac() -> "macOS"
    Platform.isWindows() -> "windows"
    else -> "unknown"
  }
  val PID = ProcessHandle.current().pid()

  /**
   * Unlike type, an unrecognized platform throws here, so the whole object fails to initialize.
   */
  val kernelName = when {
    Platform.isLinux() -> "Linux"
    Platform.isMac() -> "macOS"
    Platform.isWindows() -> "Windows"
    else -> error("Unsupported OS type")
  }

  val nameAndVersion: String
    get() {
      val nameAndVersion = "$kernelName $fullKernelVersion"
      // On Linux with known release info this gives "<distro name> <distro version> (Linux
      // <os.version>)"; otherwise just "Linux <os.version>".
      return if (isLinux && linuxOsReleaseInfo != unknownLinuxDistro) "${linuxOsReleaseInfo.name} ${linuxOsReleaseInfo.version} ($nameAndVersion)" else nameAndVersion
    }

  val fullKernelVersion: String
    get() {
      return System.getProperty("os.version") ?: "Unknown OS Version"

    }

  val kernelVersion: Version
    get() = Version(fullKernelVersion)


  val glibcVersion: Version
    get() {
      return if (isLinux) {
        try {
          // Any Throwable from the native call is logged and turned into Version.ZERO, the same
          // value non-Linux hosts get.
          Version(LibC.INSTANCE.gnu_get_libc_version())
        } catch (t: Throwable) {
          Logger.error(t, "Unable to get glibc version")
          Version.ZERO
        }
      } else {
        Version.ZERO
      }
    }

  val cpuArch by lazy {
    // Anything that is neither 64-bit ARM nor a translated Mac process, including 32-bit ARM, is
    // reported as x64.
    when {
      isArm64 -> "arm64"
      // an x64 process running under Rosetta on Apple silicon
      isMac && NativeInteropMacOs.processIsTranslated() -> "arm64"
      else -> "x64"
    }
  }

  val isMac = Platform.isMac()
  val isMacArm by lazy { isMac && Platform.isARM() }

  val isLinux = Platform.isLinux()
  val isWindows = Platform.isWindows()
  private val isArm64 = Platform.isARM() && Platform.is64Bit()
  val xdgCurrentDesktop = System.getenv("XDG_CURRENT_DESKTOP") ?: ""
  private val xdgSessionDesktop = System.getenv("XDG_SESSION_DESKTOP") ?: ""
  private val xdgSessionType = System.getenv("XDG_SESSION_TYPE") ?: ""
  /**
   * Matches any session type containing "wayland"; an unset variable becomes "" and gives false.
   */
  val isLinuxWayland = xdgSessionType.contains("wayland")

  val systemCharset by lazy {
    if (isWindows) {
      val acp = Win32Nls.INSTANCE.GetACP()
      // 65001 is the UTF-8 code page
      if (acp == 65001) {
        Charsets.UTF_8
      } else {
        // Each prefix is joined with the code page number, e.g. ACP 1252 tries "windows-1252"
        // first; the first name Charset.forName accepts wins, failures are swallowed, and the
        // default charset is the fallback.
        for (instantiationPrefix in arrayOf(
          "windows-",
          "x-windows-",
          "x-mswin-",
          "IBM",
          "x-IBM"
        )) {
          try {
            val charset = Charset.forName(instantiationPrefix + acp)
            Logger.info("Using charset $charset for ACP $acp")
            return@lazy charset
          } catch (e: Throwable) {
          }
        }

        Charset.defaultCharset()
      }

    } else Charset.defaultCharset()
  }

  val applicationExecutable: File
    get() = if (isWindows) {
      val pid = Kernel32.INSTANCE.GetCurrentProcessId()
      val h = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid)
      val path = CharArray(WinDef.MAX_PATH)
      // Passed in as the buffer capacity and filled in with the number of characters written,
      // which bounds the String built below.
      val size = IntByReference(path.size)
      Kernel32.INSTANCE.QueryFullProcessImageName(h, 0, path, size)
      // The handle is closed before the File is built, so it is released on each access.
      Kernel32.INSTANCE.CloseHandle(h)
      File(String(path, 0, size.value))
    } else {
      StandardPaths.applicationFile
    }

}
