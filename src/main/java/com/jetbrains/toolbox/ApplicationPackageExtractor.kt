/*
 * Unpacks a downloaded package file into a target directory, choosing the method from the feed
 * item's package type. extract checks that both paths exist and then hands off to a handler that
 * either runs an external tool (tar, unzip, 7z, hdiutil, cp) through executeProcess or copies the
 * file directly. Most archive handlers flatten leading folder levels afterwards with
 * stripDirectories; the Unix tar path passes that count to tar instead. errorResult never returns,
 * so every failed check ends the extraction at that point.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.interop.Processes
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

/**
 * Extract application package
 */
class ApplicationPackageExtractor(
  private val item: RemoteFeedItem,
  private val sourceFile: File,
  private val targetDir: File
  ) {

  /**
   * Resolved once at construction, and these strings, not the File objects, are what the external
   * tools receive as arguments.
   */
  private val myNativeTargetDir = targetDir.canonicalPath
  private val myNativeSourcePath = sourceFile.canonicalPath

  fun extract() {
    Logger.debug("Extracting $myNativeSourcePath to $myNativeTargetDir")
    if (!targetDir.exists()) {
      errorResult("Failed to find target directory $myNativeTargetDir to extract")
    }
    if (!sourceFile.exists()) {
      errorResult("Failed to find file ${sourceFile.name} to extract")
    }
    val type = item.`package`.type
    when (type) {
      ApplicationPackageType.TarGz -> {
        targzExecute()
      }

      ApplicationPackageType.Zip -> {
        zipExecute()
      }

      ApplicationPackageType.Nsis -> {
        nsisExtractExecute()
      }

      ApplicationPackageType.ElectronBuilderNsis -> {
        electronBuilderNsisExtract()
      }

      ApplicationPackageType.Dmg -> {
        dmgExecute()
      }

      ApplicationPackageType.AppImage -> {
        // An AppImage is copied like a plain executable and made executable for its owner only. It
        // is then renamed in the same folder to the package command name.
        val result = copyExecutableExecute()
        val file = File(result)
        if (file.setExecutable(true, true).not())
          errorResult("Failed to set executable bit for ${file.name}")
        val command = File(file.parent, item.`package`.command)
        if (file.renameTo(command).not())
          errorResult("Failed to rename ${file.name} to $command")
      }

      ApplicationPackageType.Run,
      ApplicationPackageType.Copy -> {
        copyExecutableExecute()
      }
      else -> errorResult("Not implemented extract for $type")
    }
  }

  /**
   * Each pass moves the children of every top-level subdirectory into targetDir and deletes the
   * emptied subdirectory. With stripDirectories = 2, for example, a/b/bin ends up as bin. A null
   * listing silently ends the whole method, and plain top-level files stay where they are.
   */
  private fun stripDirectories() {
    val numberOfDirectories = item.`package`.stripDirectories

    if (numberOfDirectories > 0) {
      for (i in 0 until numberOfDirectories) {
        // move files up from the dir and remove the dir
        val dir = targetDir.listFiles() ?: return
        for (subdir in dir) {
          if (subdir.isDirectory) {
            val children = subdir.listFiles() ?: return
            for (file in children) {
              moveFile(file, targetDir.div(file.name))
            }
            if (!subdir.deleteRecursively()) {
              Logger.error("Failed to remove $subdir")
            }
          }
        }
      }
    }
  }

  private fun dmgExecute() {
    if (OS.isMac.not())
      errorResult("DMG images are supported on MacOS only")

    val hdiUtil = StandardPaths.findExecutable("hdiutil") ?: File("/usr/bin/hdiutil")

    // The mount point is a fresh temp directory, and the finally block detaches and deletes it
    // whether the mount or the copy succeeds or fails.
    val tempDir = Files.createTempDirectory("toolbox-temp-dir")
    val temp = tempDir.toFile()

    try {
      Logger.info("Mounting image into ${temp.canonicalPath}")
      try {
        // This first detach clears any mount left at that path, so its failure is expected and
        // ignored.
        dmgUnmount(hdiUtil, temp)
      } catch (t: Throwable) {
        // that's fine
      }
      kotlin.runCatching {
        executeProcess(
          hdiUtil, listOf("attach", "-readonly", "-noautoopen", "-noautofsck", "-noverify", "-nobrowse",
          "-mountpoint", temp.canonicalPath, myNativeSourcePath))
      }.onFailure {
        errorResult("Failed to mount .dmg.: ${it.message}", it)
      }

      dmgExecuteWithMount(temp)
    } finally {
      dmgUnmount(hdiUtil, temp)
      temp.delete()
    }
  }

  private fun dmgExecuteWithMount(mountedDir: File) {
    val source = getMacAppUnderDirectory(mountedDir)
    // cp -fR copies the found bundle recursively into the target directory and overwrites files
    // already there.
    val copy = StandardPaths.findExecutable("cp") ?: File("/bin/cp")

    kotlin.runCatching {
      executeProcess(copy, listOf("-fR", source.absolutePath, myNativeTargetDir))
    }.onFailure {
      errorResult("Failed to copy files.: ${it.message}", it)
    }
  }

  private fun dmgUnmount(hdiUtil: File, dir: File) {
    executeProcess(hdiUtil, listOf("detach", "-force", dir.canonicalPath))
  }

  private fun targzExecute() {
    if (OS.isWindows)
      targzExecuteWin32()
    else
      targzExecuteUnix()
  }

  private fun targzExecuteWin32() {
    val tar7z = locate7zWin32()
    // The first 7z pass decompresses the .gz into a temp directory, which must then hold exactly
    // one entry, the .tar. Zero entries or several entries end in errorResult.
    val xztemp = Files.createTempDirectory("toolbox-temp")
    val xz = xztemp.toFile()

    try {
      executeProcess(tar7z, listOf("x", "-y", "-o" + xz.canonicalPath, myNativeSourcePath))
      val files = xz.list()
      val tarPath = files?.singleOrNull() ?: errorResult("Failed to find extracted .tar from .tar.gz: ${files?.joinToString()}")
      // The second 7z pass unpacks the .tar into the target directory; stripDirectories is
      // applied afterwards.
      executeProcess(tar7z, listOf("x", "-y", "-o$myNativeTargetDir", xz.div(tarPath).absolutePath))
      stripDirectories()
    } finally {
      xz.deleteRecursively()
    }
  }

  private fun targzExecuteUnix() {
    val arguments = ArrayList<String>().apply {
      add("-xzf")
      add(myNativeSourcePath)
      add("-C")
      add(myNativeTargetDir)
      val strip = item.`package`.stripDirectories
      if (strip > 0) {
        // tar strips the leading path components itself, so stripDirectories is not called on this
        // path.
        add("--strip-components=$strip")
      }
    }

    val file = StandardPaths.findExecutable("tar")!!
    executeProcess(file, arguments)
  }

  private fun zipExecute() {
    if (OS.isWindows)
      sevenzipExecuteWin32()
    else
      zipExecuteUnix()

    // This runs after either platform branch, so Windows and Unix produce the same flattened
    // layout.
    stripDirectories()
  }

  private fun sevenzipExecuteWin32() {
    val s7z = locate7zWin32()
    val arguments = listOf("x", "-y", "-o$myNativeTargetDir", myNativeSourcePath)
    executeProcess(s7z, arguments)
  }

  private fun zipExecuteUnix() {
    val arguments = listOf(myNativeSourcePath, "-d", myNativeTargetDir)
    val file = StandardPaths.findExecutable("unzip")
    if (file == null) {
      Logger.error("Cannot find unzip")
      errorResult("Cannot find unzip")
    }
    executeProcess(file, arguments)
  }

  private fun nsisExtractExecute() {
    if (!OS.isWindows)
      errorResult("NSIS extract is available only on Windows")

    sevenzipExecuteWin32()

    // The backslash keeps Kotlin from treating this as a string template, so the name is literally
    // $PLUGINSDIR. It is removed before stripping so that it is not flattened into the result.
    val plugins = targetDir.div("\$PLUGINSDIR")
    if (plugins.exists()) {
      plugins.deleteRecursively()
    }
    stripDirectories()
  }

  private fun electronBuilderNsisExtract() {
    if (!OS.isWindows)
      errorResult("Electron Builder NSIS extract is available only on Windows")

    sevenzipExecuteWin32()

    val plugins = targetDir.div("\$PLUGINSDIR")
    // Everything except $PLUGINSDIR is deleted. The app archive inside it is then unpacked into
    // the target, with app-64.7z preferred over app-32.7z by list order, and finally the plugins
    // folder is removed. A missing archive throws IllegalStateException through error rather than
    // going through errorResult.
    targetDir.listFiles { file: File ->
      file != plugins
    }!!.forEach { file ->
      file.deleteRecursively()
    }

    val appRoot = listOf("app-64.7z", "app-32.7z").map { fileName ->
      plugins.div(fileName)
    }.firstOrNull {
      it.exists()
    } ?: error("App root to unpack not found in $plugins. Files there: ${plugins.listFiles()?.joinToString()}")

    val s7z = locate7zWin32()
    val arguments = listOf("x", "-y", "-o$myNativeTargetDir", appRoot.absolutePath)
    executeProcess(s7z, arguments)

    plugins.deleteRecursively()

    stripDirectories()
  }

  private fun copyExecutableExecute(): String {
    // The name is applicationType-build, with .exe added on Windows; type "IDE" and build "1.2"
    // give IDE-1.2.exe. copyTo without overwrite fails if that file already exists, which leads to
    // errorResult.
    val target = targetDir.div(item.applicationType + "-" + item.build + (if (OS.isWindows) ".exe" else ""))
    Logger.debug("Application executable: $target")
    kotlin.runCatching {
      sourceFile.copyTo(target)
    }
      .onSuccess {
        // Because onSuccess is inline, this return leaves copyExecutableExecute itself.
        // errorResult never returns, so the final error line is reached only if neither callback
        // ends the method.
        return target.absolutePath
      }
      .onFailure {
        errorResult("Failed to copy downloaded file to $target")
      }
    error("should not be here")
  }

  companion object {

    /**
     * Extracts a zip without stripping directories and without checking that the paths exist, and
     * it needs no feed item.
     */
    fun extractZip(sourceFile: File, targetDir: File) {
      if (OS.isWindows)
        locate7zWin32().let { s7z ->
          executeProcess(s7z, listOf("x", "-y", "-o" + targetDir.canonicalPath, sourceFile.canonicalPath))
        }
      else {
        val arguments = listOf(sourceFile.canonicalPath, "-d", targetDir.canonicalPath)
        val zip = StandardPaths.findExecutable("unzip")

        if (zip == null) {
          Logger.error("Cannot find unzip")
          errorResult("Cannot find unzip")
        } else {
          executeProcess(zip, arguments)
        }
      }
    }

    private fun executeProcess(path: File, arguments: List<String>) {
      Processes.executeProcessAndWait(path, arguments)
    }

    /**
     * 7z.exe is looked for first in the application directory, then in the working directory, and
     * in snapshot builds finally at a relative deps path. The first copy that exists is used.
     */
    private fun locate7zWin32(): File {
      val file = File(StandardPaths.applicationDir, "7z.exe")
      if (file.exists()) return file
      val cwd = File(System.getProperty("user.dir"), "7z.exe")
      if (cwd.exists()) return cwd
      if (Build.isSNAPSHOT) {
        val dep = File("../deps/7z/7z.exe")
        if (dep.exists()) return dep
      }

      errorResult("Failed to find 7zip executable in the package")
    }
  }
}
