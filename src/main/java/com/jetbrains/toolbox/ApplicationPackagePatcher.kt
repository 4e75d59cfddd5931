/*
 * Builds a patched copy of an installed application: the base install directory is copied into a
 * target directory, activation handlers tidy the copy, and then each downloaded patch runs as an
 * external process built from its command template. Output on stdout and stderr is scanned for
 * stop words. After each patch, the files listed in its checksum asserts are verified, and any
 * failure is reported through errorResult. Patches run in list order against the same app path, so
 * each patch works on the result of the one before. The companion caches, per application
 * directory string, whether a usable Java binary was found.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AssertChecksum
import com.jetbrains.toolbox.datamodel.PatchAsserts
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.interop.Processes
import java.io.File
import kotlin.jvm.internal.Ref
import org.tinylog.kotlin.Logger

class ApplicationPackagePatcher(
  private val baseImage: LocalFeedItem,
  private val downloadedPatches: List<Pair<RemotePatchItem, File>>,
  private val targetDirectory: File,
  private val activationHandlers: List<ApplicationHandler>
) {
  fun execute() {
    Logger.debug("Using $baseImage as base")

    val baseImagePath = File(baseImage.installDir)
    // The target is deleted next, so patching into the base's own install directory would wipe the
    // base. This compares File paths as given, not canonical paths.
    if (baseImagePath == targetDirectory) {
      errorResult("Cannot patch into existing feed item!")
    }

    try {
      // Clears anything left in the target so the copy starts as an exact image of the base.
      targetDirectory.deleteRecursively()
    } catch (e: Throwable) {
      errorResult("Failed to clean: ${e.message}", e)
    }

    copyRecursively(baseImagePath, targetDirectory)

    // For example, an installDir of /apps/x and an applicationDir of /apps/x/app give "app", so
    // appPath becomes <target>/app.
    val relativeAppPath = baseImage.applicationDir.toRelativeString(File(baseImage.installDir))
    Logger.debug("Relative app path $relativeAppPath")

    val appPath = File(targetDirectory, relativeAppPath)
    Logger.debug("Target app path $appPath")

    // Handlers see the base's feed item but an applicationDir that points into the copy, so their
    // cleanup never touches the base.
    val baseVirtualItem = object : LiteLocalFeedItem {
      override val feedItem: RemoteFeedItem = baseImage.feedItem
      override val applicationDir: File = appPath

      override fun toString(): String {
        return "LiteLocalFeedItem(patching $baseImage to $targetDirectory with $downloadedPatches)"
      }
    }

    for (handler in activationHandlers) {
      handler.cleanupBaseImageBeforePatch(baseVirtualItem)
    }

    Logger.debug("Installing $downloadedPatches into $targetDirectory with appPath = $appPath")
    for (patch in downloadedPatches) {
      applyPatch(appPath, patch.first, patch.second)
    }
  }

  private fun applyPatch(appPath: File, patch: RemotePatchItem, patchFile: File) {
    Logger.debug("Patching with $patch")

    if (!resolvePatch(patch)) {
      errorResult("Unsupported patch type: ${patch.type}")
    }

    // Java is looked up in the base image's application directory, not in the copy being patched.
    val pJavaPath = try {
      resolveJavaPath(baseImage, baseImage.applicationDir)
    } catch (t: Throwable) {
      errorResult("Java not found from $baseImage: ${t.message}", t)
    }

    val argz = ArrayList<String>()

    val nativePatchFilePath = patchFile.canonicalPath
    val nativeInstallDirFilePath = appPath.canonicalPath
    val nativeJavaPath = pJavaPath.canonicalPath

    // Each argument has every placeholder replaced by a canonical path, so "%PATCH_FILE%" becomes
    // the absolute, resolved path of the downloaded patch.
    for (arg in patch.command) {
      argz.add(
        arg.replace("%JAVA_PATH%", nativeJavaPath)
          .replace("%PATCH_FILE%", nativePatchFilePath)
          .replace("%INSTALL_DIRECTORY%", nativeInstallDirFilePath)
      )
    }

    if (argz.isEmpty()) {
      Logger.warn("Failed to read patch command form JSON")
      errorResult("Failed to read patch command form JSON")
    }

    // The first argument names the program and the rest become its arguments. If it is not an
    // existing file, it is found by name, and a null lookup result makes the !! throw a
    // NullPointerException.
    val executableName = argz.first()
    var executable = File(executableName)
    // program args
    argz.removeAt(0)
    // not an existing file: look the executable up by name
    if (!executable.isFile) {
      executable = StandardPaths.findExecutable(executableName)!!
    }

    // This is a mutable holder that both output filters can set from their lambdas. A stop word on
    // either stream marks the patch as failed, but only after the process has finished. The
    // process runs in the executable's own directory.
    val stopWordDetected = Ref.BooleanRef()
    try {
      Processes.executeProcessAndWait(
        executable,
        argz,
        executable.parentFile,
        stopWordsFilter(patch, StopWordsStream.STDOUT, {
          stopWordDetected.element = true }),
        stopWordsFilter(patch, StopWordsStream.STDERR, {
          stopWordDetected.element = true }))
    } catch (t: Throwable) {
      errorResult("Failed to apply $patch: ${t.message}", t)
    }
    Logger.debug("Patch $patch application process finished")

    if (stopWordDetected.element) {
      errorResult("Patch process failed with a stop word")
    }

    verifyPatchedFiles(patch, appPath)
  }

  private enum class StopWordsStream {
    STDOUT,
    STDERR
  }

  private fun assertStopWords(item: RemotePatchItem, stream: StopWordsStream): List<String> {
    // Missing asserts, stopwords or stream lists all fall back to an empty list.
    val list: List<String>? = when (stream) {
      StopWordsStream.STDERR -> item.asserts?.stopwords?.stderr
      StopWordsStream.STDOUT -> item.asserts?.stopwords?.stdout
    }

    return list ?: emptyList()
  }

  private fun stopWordsFilter(patch: RemotePatchItem, stream: StopWordsStream, stopWordDetected: () -> Unit): (String?) -> Unit {
    val stopWords = assertStopWords(patch, stream)

    // no stop words: output is ignored
    if (stopWords.isEmpty()) {
      return { }
    } else {
      // For example, the words ["error", "fail"] give "(error)|(fail)". Words are inserted as
      // regex syntax without escaping and match anywhere in a line, ignoring case.
      var expressionString = ""
      for (word in stopWords) {
        if (expressionString.isNotEmpty()) {
          expressionString += "|"
        }
        expressionString += "($word)"
      }

      Logger.debug("Expression $stream $expressionString")

      val expression = Regex(expressionString, RegexOption.IGNORE_CASE)

      // Null lines are skipped. A line can fire the callback, which only sets the shared flag, so
      // repeated matches are harmless.
      return { line ->
        if (line != null && expression.containsMatchIn(line)) {
          stopWordDetected()
        }
      }
    }
  }

  private fun assertFilesChecksums(item: RemotePatchItem): List<Pair<String, AssertChecksum>> {
    val asserts: PatchAsserts? = item.asserts
    val checksums = asserts?.checksums

    // Pairs each checksum assert with its file path, which verifyPatchedFiles resolves relative to
    // appPath.
    return checksums?.map {
      Pair(it.file, it)
    } ?: emptyList()
  }

  private fun verifyPatchedFiles(patch: RemotePatchItem, appPath: File) {
    var verifyError = false

    // Every listed file is checked before failing, so all mismatches get logged. A missing file is
    // still passed to the verifier.
    for (changedFile in assertFilesChecksums(patch)) {
      val file = File(appPath, changedFile.first)
      if (!file.isFile) {
        Logger.warn("File ${file.absolutePath} is not found")
        verifyError = true
      }
      try {
        ApplicationPackageVerifier.verify(changedFile.second, file)
      } catch (t: Throwable) {
        Logger.warn(t, "File ${file.absolutePath} checksum error ${t.message}")
        verifyError = true
      }
    }

    if (verifyError) {
      errorResult("Checksum verification failed. Patcher likely failed.")
    }
  }

  companion object {

    /**
     * Maps applicationDir.toString() to whether resolveJavaPath succeeded. Entries are never
     * removed.
     */
    private val appToJRECache: MutableMap<String, Boolean> = mutableMapOf()

    fun isValidBaseItem(item: LocalFeedItem): Boolean {
      val v: Boolean
      // The first call for a directory resolves Java and stores true or false. Later calls return
      // the stored value without checking the disk again.
      if (appToJRECache.containsKey(item.applicationDir.toString())) {
        v = appToJRECache.getValue(item.applicationDir.toString())
      } else {
        val computed = try {
          resolveJavaPath(item, item.applicationDir)
          appToJRECache[item.applicationDir.toString()] = true
          true
        } catch (t: Throwable) {
          appToJRECache[item.applicationDir.toString()] = false
          false
        }
        v = computed
      }

      return v
    }

    fun isValidPatchItem(item: RemotePatchItem): Boolean {
      return resolvePatch(item)
    }

    private fun resolveJavaPath(myBaseImage: LocalFeedItem, appPath: File): File {
      val intellePlatformData = myBaseImage.feedItem.intelliJPlatform
      val javaPathRaw: String? = intellePlatformData?.javaPath
      // use the path from the feed item if given, otherwise search the application directory
      val javaPathActual = when {
        // A null or empty javaPath triggers a search of the application directory. Otherwise the
        // configured path is resolved relative to appPath.
        javaPathRaw.isNullOrEmpty() -> findJava(appPath) ?: errorResult("No JRE patch specified for feed item")
        else -> File(appPath, javaPathRaw)
      }

      // The separator is appended so that a sibling such as /apps/x2/java does not pass as inside
      // /apps/x.
      if (!javaPathActual.canonicalPath.startsWith(appPath.canonicalPath + StandardPaths.separator)) {
        errorResult("Patch failed. Resolved JRE path is outside application directory")
      }

      if (!javaPathActual.isFile) {
        errorResult("Patch failed. JRE not found")
      }

      return javaPathActual
    }

    private fun findJava(path: File): File? {
      val filename: String = if (OS.isWindows) "java.exe" else "java"

      // Returns the first file with the exact name found at any depth, in walk order.
      return path.walkTopDown().find {
        it.isFile && it.name == filename
      }
    }

    private fun resolvePatch(patch: RemotePatchItem): Boolean {
      // only IntelliJ patches are supported
      return patch.type == "intellij_patch"
    }
  }

}
