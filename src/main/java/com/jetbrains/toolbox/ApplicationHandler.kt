package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import java.io.File

/**
 * Lifecycle and install hooks for one kind of application; every hook defaults to a no-op, so
 * subclasses override only what they need.
 */
abstract class ApplicationHandler {
    abstract val name: String

    /** Called when an item is installed locally; does nothing by default. */
    open suspend fun onApplicationInstalled(
        item: LocalFeedItem,
        progress: ActionProgress
    ) {
    }

    /** Do nothing when Tool is uninstalling. */
    open suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
    }

    /** Do nothing when Tool is uninstalled. */
    open suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress? = null) {
    }

    /** Do nothing when the installed item changes. */
    open suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
    }

    /** Called when a Tool installation was removed; does nothing by default. */
    open suspend fun onApplicationRemoved(item: LocalFeedItem) {
    }

    /** Do nothing when Tool is refreshed. */
    open suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress? = null) {
    }

    /**
     * Optional hook that is called on the base image before patches are applied over a tool.
     */
    open fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {}

    /** Do nothing for pre-InstallStage processing.   */
    open fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep {
        // The returned step is the one used, so overrides may substitute a rewritten step;
        // returning the input leaves it unchanged.
        return step
    }

    /** Do nothing for after-InstallStage processing.  */
    open fun cleanupInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ) {
    }

    /** Do nothing for per-command before-InstallStage processing.   */
    open fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep.Command {
        // As with steps, the returned command is the one used; the default passes the command
        // through untouched.
        return command
    }

    /** Do nothing for per-command after-InstallStage processing.   */
    open fun cleanupInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File
    ) {
    }
}
