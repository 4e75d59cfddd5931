/*
 * Uninstalls each given build, except builds whose install directory is in latestDirs, and
 * collects failures rather than stopping.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationCleanUpAction(
    private val items: List<LocalFeedItem>,
    private val latestDirs: List<File>,
    private val onRemoveCallback: suspend (LocalFeedItem) -> Unit,
    private val progress: ActionProgress
) {
    suspend fun start() {
        val errors = mutableListOf<Throwable>()
        for (toRemove in items) {
            // File equality compares path strings, so a kept directory written in another form is
            // not matched.
            if (File(toRemove.installDir) in latestDirs) {
                Logger.info("Will not remove ${toRemove.feedItem.presentableFullNameAndVersion}. It is the active build or it is stored for instant rollback.")

            } else {
                Logger.info("Uninstalling $toRemove")
                // Catching here lets the remaining builds still be tried.
                try {
                    ApplicationRemoveBuildAction(toRemove, { onRemoveCallback(toRemove) }, progress).start()
                } catch (t: Throwable) {
                    Logger.warn("Unable to remove${toRemove.installDir}${t.message}")
                    errors += t
                }
            }
        }
        // Errors are passed on only after every item was attempted.
        if (errors.isNotEmpty()) {
            errorResult(errors)
        }
    }

}
