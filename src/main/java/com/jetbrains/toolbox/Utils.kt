/*
 * Collects file, path and string helpers: filename checks, moving and copying with fallbacks,
 * directory size and time totals, confined path resolution, desktop-file parsing,
 * environment-variable expansion, icon data URLs and URL query parsing. moveFile tries a rename,
 * then on Windows MoveFileEx, and then copyRecursively followed by deleting the source.
 * copyRecursively itself falls back to the standard-library File.copyRecursively when its own walk
 * fails. The icon lookup keeps a process-wide cache that is shared by all callers.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Integration.isPNG
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinDef
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Accepts only letters, digits and hyphens, plus an optional trailing ".cmd" on Windows. For
 * example, "my-tool.cmd" passes only on Windows, and "a_b" never passes.
 */
private val allowedFilenameCharsRegexp = "^[\\p{L}\\d\\-]*${if (OS.isWindows) "(\\.cmd)?" else ""}$".toRegex()
/**
 * The "+" makes a whole run of reserved, control or slash characters match at once, so the run is
 * replaced by a single "_".
 */
private val restrictedChars = "([<>:\"|?*\\x00-\\x1f/\\\\]+)".toRegex()

/**
 * The empty and length checks run before the regex, so a name of exactly 140 characters can still
 * pass.
 */
fun isAllowedFilename(filename: String): Boolean {
    if (filename.isEmpty()) return false
    if (filename.length > 140) return false

    return filename.matches(allowedFilenameCharsRegexp)
}

/**
 * Returns false for missing paths and for plain files. Only the first directory entry is read, and
 * use closes the stream.
 */
fun File.isEmptyDirectory(): Boolean {
    if (!this.isDirectory) return false

    Files.newDirectoryStream(this.toPath()).use { stream ->
        return !stream.iterator().hasNext()
    }
}

/**
 * singleOrNull returns null both when nothing matches and when more than one item matches.
 */
fun findVsFeedItem(localDetectedFeed: List<LocalFeedItem>, vsId: String) =
    localDetectedFeed.singleOrNull { it.applicationType == vsId }

/**
 * The attempts run from cheapest to costliest. Flag 1 is MOVEFILE_REPLACE_EXISTING, so MoveFileEx
 * can overwrite an existing target.
 */
fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
    if (sourcePath.renameTo(targetPath)) {
        return
    }

    if (OS.isWindows) {
        if (Kernel32.INSTANCE.MoveFileEx(
                sourcePath.canonicalPath,
                targetPath.canonicalPath,
                WinDef.DWORD(1)
            )
        ) {
            return
        }

        Logger.error("Failed to MoveFileEx $sourcePath to $targetPath: ${Kernel32Util.getLastErrorMessage()}")
    }

    if (!copyAsLastAttempt) {
        throw Exception("Failed to rename $sourcePath to $targetPath")
    }

    // The source is deleted only after the copy returns, and timestamps are synced. Any failure is
    // rethrown wrapped, with the cause kept.
    try {
        copyRecursively(sourcePath, targetPath, true)
        sourcePath.deleteRecursively()
    } catch (t: Throwable) {
        throw Exception("Failed to rename $sourcePath to $targetPath: ${t.message}", t)
    }
}

/**
 * File.copyTo does not overwrite an existing target by default. The executable bit is restored for
 * the owner only, on non-Windows systems.
 */
fun copyFile(fromFile: File, toFile: File, syncTimestamp: Boolean = false) {
    fromFile.copyTo(toFile)
    if (syncTimestamp) syncTimestamp(fromFile, toFile)
    if (!OS.isWindows && fromFile.canExecute()) toFile.setExecutable(true, true)
}

fun syncTimestamp(fromFile: File, toFile: File) {
    val timeStamp = fromFile.lastModified()
    // A negative value is skipped because setLastModified rejects negative times.
    if (timeStamp >= 0) toFile.setLastModified(timeStamp)
}

/**
 * walkTopDown yields the root first, and the root's relative path is "". For a single file, this
 * makes the target the file copy itself. On any failure, the error is logged and one retry is made
 * with the standard-library copy, whose exceptions propagate.
 */
fun copyRecursively(sourcePath: File, targetPath: File, syncTimestamp: Boolean = false) {
    try {
        if (sourcePath.isDirectory && !targetPath.exists()) targetPath.mkdirs()
        for (source in sourcePath.walkTopDown()) {
            // For example, source /a with /a/b/c.txt maps to targetPath/b/c.txt.
            val target = targetPath.div(source.toRelativeString(sourcePath))
            if (!source.isDirectory) {
                // COPY_ATTRIBUTES keeps timestamps, and NOFOLLOW_LINKS copies a symlink as a link
                // instead of as its target.
                Files.copy(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES,
                    LinkOption.NOFOLLOW_LINKS
                )
            } else {
                target.mkdirs()
            }
        }
        // Only the root is synced, because creating children changes its modification time.
        if (syncTimestamp) syncTimestamp(sourcePath, targetPath)
    } catch (t: Throwable) {
        Logger.error(t, "Failed to copy $sourcePath to $targetPath: ${t.message}. Retrying")
        sourcePath.copyRecursively(targetPath)
    }
}

/**
 * On equal instants, this returns i2.
 */
private fun max(i1: Instant, i2: Instant): Instant {
    return if (i1.isAfter(i2)) i1 else i2
}

/**
 * Sums the sizes of regular entries and takes the latest modified and accessed times over all
 * files and directories, the root included. The visitor mutates the captured locals during a
 * single-threaded walk. An empty directory yields size 0 and the root's own times.
 */
fun getDirectoryInfo(directory: File): DirectoryInfo {
    var size = 0L
    var lastModified = Instant.EPOCH
    var lastAccessed = Instant.EPOCH
    Files.walkFileTree(directory.toPath(), object : FileVisitor<Path> {
        override fun postVisitDirectory(dir: Path?, exc: IOException?) = FileVisitResult.CONTINUE

        override fun visitFile(file: Path?, attrs: BasicFileAttributes): FileVisitResult {
            size += attrs.size()
            lastModified = max(lastModified, attrs.lastModifiedTime().toInstant())
            lastAccessed = max(lastAccessed, attrs.lastAccessTime().toInstant())
            return FileVisitResult.CONTINUE
        }

        // Unreadable entries are skipped, so the totals leave them out.
        override fun visitFileFailed(file: Path?, exc: IOException?) = FileVisitResult.CONTINUE

        override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes): FileVisitResult {
            lastModified = max(lastModified, attrs.lastModifiedTime().toInstant())
            lastAccessed = max(lastAccessed, attrs.lastAccessTime().toInstant())
            return FileVisitResult.CONTINUE
        }
    })
    return DirectoryInfo(size, lastModified, lastAccessed)
}

fun getPathUnderRootDirectory(rootDirectory: File, relativePath: String): File {
    // Any ".." or "~" substring is rejected, even inside a name such as "a..b". Every failed check
    // throws IllegalStateException.
    check(!relativePath.contains("..") && !relativePath.contains("~")) { "Invalid symbols in path: $relativePath" }

    if (File(relativePath).isAbsolute) {
        check(false) { "Specified path is absolute, but expected relative path to install directory: $relativePath" }
    }

    // canonicalPath resolves symlinks before the prefix comparison, which ignores case on Windows.
    // For example, root /opt/x with "bin/app" gives /opt/x/bin/app.
    val combined = File(rootDirectory, relativePath).canonicalPath
    val canonicalPath = rootDirectory.canonicalPath
    check(combined.startsWith(canonicalPath, OS.isWindows)) { "Resulting path '$combined' must be strictly under '${rootDirectory.path}'" }

    return File(combined)
}

private fun isMacAppDirectory(dir: File, name: String): Boolean {
    return name.endsWith(".app") && File(dir, name).isDirectory
}

fun getMacAppUnderDirectory(directory: File): File {
    // listFiles returns null when the directory is missing or unreadable. Exactly one .app
    // directory must remain.
    val apps = directory.listFiles { dir, name -> isMacAppDirectory(dir, name) } ?: error("Directory '$directory' is not found")
    check(apps.isNotEmpty()) { "No *.app folders under '$directory'" }
    check(apps.size <= 1) { "Too may *.app folders under '$directory': ${apps.joinToString(transform = File::getName)}" }
    return apps.single()
}

/**
 * Matches a whole line of the form "[...]" holding ASCII characters without nested brackets.
 */
private val desktopFileSectionRegex = "^\\[(?>(?![\\[\\]])[\\x00-\\x7F])*\\]$".toRegex()

/**
 * Missing files and files over 50,000 bytes yield an empty map. Lines before any header are also
 * collected.
 */
fun parseDesktopFile(file: File): Map<String, String> {
    val result = mutableMapOf<String, String>()
    if (!file.exists()) {
        Logger.debug("Skipping non-existent desktop file ${file.absolutePath}")
        return result
    }

    val length = file.length()
    if (length > 50_000) {
        Logger.debug("Skipping suspiciously large desktop file ${file.absolutePath} of length $length")
        return result
    }

    file.readLines().forEach {
        if (it.startsWith("#") || it.isEmpty()) return@forEach
        val matcher = desktopFileSectionRegex.matchEntire(it)
        if (matcher != null) {
            // Stop at the first section other than the main entry
            if (it != "[Desktop Entry]") return result
        } else {
            // limit = 2 keeps later "=" signs in the value, so "Exec=a=b" maps Exec to "a=b". Keys
            // are not trimmed, and a repeated key keeps its last value.
            val split = it.split('=', limit = 2)
            if (split.size != 2) return@forEach
            result[split[0]] = split[1]
        }
    }
    return result
}

/**
 * Each form has its own capture group. The %VAR% form allows parentheses, as in
 * %ProgramFiles(x86)%.
 */
private val environmentVariableRegex = "%([A-Za-z_][A-Za-z0-9_()]*)%|\\$\\{([A-Za-z_][A-Za-z0-9_]*)}|\\$([A-Za-z_][A-Za-z0-9_]*)".toRegex()

/**
 * Expands %VAR%, ${VAR} and $VAR from the environment and a leading "~" to the home directory;
 * a variable that is not set stays as written.
 */
fun String.expandEnvironmentVariables(): String {
    val expanded = environmentVariableRegex.replace(this) { match ->
        val name = match.groupValues.drop(1).first { it.isNotEmpty() }
        System.getenv(name) ?: match.value
    }
    // The check runs after expansion and replaces only the first character, so "~/a" becomes the
    // home path followed by "/a".
    return if (expanded.startsWith("~")) StandardPaths.home.absolutePath + expanded.substring(1) else expanded
}

fun getPresentablePath(path: String): String {
    val homePath = StandardPaths.home.canonicalPath
    // The form with the slash is removed first, so "$APPLICATION_CONFIG_DIR$/x" becomes "x" and
    // not "/x".
    val replased = path.replace("\$USER_HOME\$", homePath).replace("\$APPLICATION_CONFIG_DIR\$/", "").replace("\$APPLICATION_CONFIG_DIR\$", "")
    return getPresentablePath(File(replased))
}

fun getPresentablePath(path: File): String {
    val canonical = path.canonicalPath
    // For example, /home/u/p with home /home/u becomes ~/p.
    return if (!OS.isWindows) canonical.replace(StandardPaths.home.canonicalPath, "~") else canonical
}

private val iconsCache = ConcurrentHashMap<File, String>()
fun getIconUrlFromExe(exePath: File): String {
    // getPortOrPut is inline, so each "return" leaves the whole function without caching anything.
    // A failed lookup is therefore retried on the next call.
    return iconsCache.getOrPut(exePath) {
        val bytes = try {
            Win32Integration.extractIcon(exePath) ?: return ""
        } catch (t: Throwable) {
            Logger.warn(t, "Error getting icon from $exePath")
            return ""
        }

        val format = if (bytes.isPNG()) "image/png" else "image/vnd.microsoft.icon"
        val iconUrl = "data:$format;base64,${Base64.getEncoder().encodeToString(bytes)}"
        iconUrl
    }
}

/**
 * The prefix match is case-sensitive. Scp-style "git@host:repo" counts as ssh, and any other
 * scheme gives null.
 */
fun getProtocol(remoteUrl: String): String? {
    val protocol = when {
        remoteUrl.startsWith("git@") -> "ssh"
        remoteUrl.startsWith("ssh://") -> "ssh"
        remoteUrl.startsWith("https://") -> "https"
        remoteUrl.startsWith("http://") -> "http"
        else -> null
    }

    return protocol
}

/**
 * Any parse failure, such as a string with a space, is logged and gives null.
 */
fun String.toURI(): URI? {
    return try {
        URI(this)
    } catch (e: Throwable) {
        Logger.warn("Could not create URI from: $this")
        null
    }
}

fun replaceRestrictedCharsAndTruncate(string: String): String {
    if (string.isEmpty()) return ""

    // For example, "<a>:b" becomes "_a_b", is trimmed to "a_b", and is then cut to 90 characters.
    val withoutRestricted = string.replace(restrictedChars, "_")
    return withoutRestricted
        .trimStart('_')
        .trimEnd('_')
        .take(90)
}

/**
 * Each "&" pair is split on every "=", and each part is decoded after splitting, so an encoded
 * "%3D" stays inside its value. Pairs without exactly two parts, such as "flag" or "a=b=c", are
 * dropped, and a duplicate key keeps its last value. For example, "code=x%20y&state=1" gives
 * {code: "x y", state: "1"}.
 */
fun URI.parseQuery(): Map<String, String> {
    return this
        .rawQuery
        ?.split("&")
        ?.map { it.split("=").map { part -> URLDecoder.decode(part, Charsets.UTF_8) }.toList() }
        ?.filter { it.size == 2 }
        ?.associate { it.first() to it.last() }
        ?: mapOf<String, String>()
}

/**
 * A parameter that is absent becomes a null field.
 */
fun URI.toOAuthResponse(): OAuth2Response {
    val query = this.parseQuery()

    return OAuth2Response(
        query["state"],
        query["code"],
        query["error"],
        query["error_hint"],
        query["error_description"],
        query["redirect_uri"]
    )
}

/**
 * The start time is captured once, and each call reports the elapsed time since then. The value is
 * floored at 1 so it never reads "0ms".
 */
fun getDurationTracer(): () -> String {
    val start = Instant.now()

    return {
        val d = Duration.between(start, Instant.now()).toMillis().coerceAtLeast(1L)
        "${d}ms"
    }
}
