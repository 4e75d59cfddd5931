/*
 * Fetches a URL into a local file, reporting progress and optionally sending an etag.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.DownloadResult
import java.io.File

interface FileDownloader {
  suspend fun getFile(url: String, file: File, expectedSize: Long, progress: ActionProgress, etag: String? = null): DownloadResult
}
