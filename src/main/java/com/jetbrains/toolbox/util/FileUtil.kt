/*
 * Offers file-system helpers built on java.io.File: recursive copy, directory creation that throws
 * on failure, recursive delete with retries, and size measurement through a NIO tree walk. Copy
 * and delete recurse into a directory's children before acting on the entry itself, while the size
 * walk gives null instead of a partial total once any entry cannot be visited.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.copyFile
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import org.tinylog.kotlin.Logger

object FileUtil {

    /**
     * Binary multiples: each unit is 1024 times the one before, so MB is 1024 * 1024.
     */
    private const val KB = 1024L
    private const val MB = 1048576L
    private const val GB = 1073741824L
    private const val TB = 1099511627776L

    private const val B_POSTFIX = " B"
    private const val KB_POSTFIX = " KB"
    private const val MB_POSTFIX = " MB"
    private const val GB_POSTFIX = " GB"
    private const val TB_POSTFIX = " TB"

    fun copy(from: File, to: File) {
        // Copying onto itself or from a missing source quietly does nothing.
        if (from == to) {
            return
        }
        if (!from.exists()) {
            return
        }
        if (from.isFile) {
            to.parentFile?.mkdirs()
            copyFile(from, to)
        } else {
            // Each child goes to a same-named entry under the target, so an empty source directory
            // creates nothing at the target.
            from.listFiles()?.forEach {
                copy(it, File(to, it.name))
            }
        }
    }

    @Throws(IOException::class)
    fun mkdirs(path: File) {
        // The mkdirs result is ignored and the state afterwards is checked instead, so an existing
        // directory counts as success.
        path.mkdirs()
        when {
            path.isDirectory -> Unit
            path.isFile -> throw IOException("Failed to create directory (target is a file) at $path")
            else -> throw IOException("Failed to create directory at $path")
        }
    }

    fun delete(file: File): Boolean {
        // Children go first because a non-empty directory cannot be deleted, and the first child
        // that fails aborts the whole delete.
        file.listFiles()?.forEach {
            if (!delete(it)) {
                return false
            }
        }

        // Up to ten tries, 10 ms apart, and an entry that is already gone counts as deleted.
        for (i in 1..10) {
            if (file.delete() || !file.exists()) {
                return true
            }
            try {
                Thread.sleep(10)
            } catch (e: InterruptedException) {
            }
        }

        Logger.warn("Could not delete file: $file")
        return false
    }

    /**
     * Returns the size of [repositoryPath] in bytes, or null if it is inaccessible.
     */
    fun directorySize(repositoryPath: File): DirectoryInfo? {
        if (repositoryPath.isFile) {
            return DirectoryInfo(max(0L, repositoryPath.length()))
        }

        if (!repositoryPath.isDirectory) {
            return null
        }

        return try {
            val size = AtomicLong(0)
            val failed = AtomicBoolean(false)
            // Sums up file sizes and records whether any file could not be visited
            val sizeVisitor = object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    size.addAndGet(attrs.size())
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                    failed.set(true)
                    // The first unreadable entry ends the walk, and the check below turns it into
                    // null.
                    return FileVisitResult.TERMINATE
                }
            }
            Files.walkFileTree(repositoryPath.toPath(), sizeVisitor)

            if (failed.get()) {
                return null
            }

            DirectoryInfo(size.get())
        } catch (ex: IOException) {
            Logger.warn(ex, "Failed to list files. ${ex.message}")
            null
        }
    }
}
