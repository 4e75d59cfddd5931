package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.datamodel.SelfSettings
import org.tinylog.kotlin.Logger

/**
 * Applies localization to every one of the handler's latest local items, each under its own
 * progress, which is closed once the item has been handled.
 */
internal class LocalizationApplicationHandlerLocalizeLoop(
    private val handler: LocalizationApplicationHandler
) {
    suspend operator fun invoke(settings: SelfSettings) {
        for (localItem in handler.getLatestLocalItems()) {
            val localizeProgress = handler.progressManager.createProgress(
                i18n.tr("Localizing…"),
                ActionProgress.ProgressType.NORMAL,
                true
            )
            // use closes the progress even if applying localization throws.
            localizeProgress.use { progress ->
                val pendingAction = handler.pendingActions.subscribe(localItem, progress)
                if (pendingAction == null) {
                    Logger.warn("Can not apply localization to $localItem")
                    // A null pending action skips only this item; return@use leaves the lambda, so
                    // the progress is still closed and the loop moves on to the next item.
                    return@use
                }
                handler.applyLocalization(localItem, progress)
            }
        }
    }
}
