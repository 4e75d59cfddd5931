/*
 * Shared defaults: a ten-minute download timeout and the download subdirectory name.
 */
package com.jetbrains.toolbox

import java.time.Duration

val DEFAULT_DOWNLOAD_TIMEOUT = Duration.ofMinutes(10)


internal const val DOWNLOAD_DIR = "download"
