package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import java.io.File

/**
 * Where the shell scripts that launch tools are written, and whether that place is usable.
 */
interface OsShellScriptsPathResolver {
    /**
     * Creates the default scripts directory if needed and adds it to PATH.
     */
    fun addDefaultPath()

    fun validateShellPath(absolutePath: String): ShellScriptsPathValidationResults

    fun getDefaultPath(): File

    /**
     * Never null, unlike getShellLinksFolderOrDefault.
     */
    fun shellScriptsLocation(setting: SelfSettings): String

    /**
     * Null when shell scripts are turned off.
     */
    fun getShellLinksFolderOrDefault(setting: SelfSettings): String?
}

/**
 * The file name of a tool's shell script.
 */
interface OsShellScriptsNameResolver {
    /**
     * Null when no script name is given for the item.
     */
    fun resolveShellScriptName(item: LocalFeedItem): String?

    fun resolveDefaultShellScriptName(item: LocalFeedItem): String?

    fun validateShellScriptName(fileName: String): Boolean
}

/**
 * One object resolves both where scripts go and what they are called.
 */
interface OsShellScriptsManager : OsShellScriptsPathResolver, OsShellScriptsNameResolver
