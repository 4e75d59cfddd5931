package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Definition of an additional installation step
 */
@Serializable
data class AdditionalInstallStep(
    /**
     * Some opaque internal ID.
     */
    val id: String,

    /**
     * If present but `false` the step should be skipped.
     */
    val enabled: Boolean = true,

    /**
     * Additional progress parameters for this step.
     */
    val progress: Progress = Progress(),

    /**
     * Whether failure of the step must be treated as failure of the whole installation.
     * If absent, defaults to `true`.
     */
    val required: Boolean = true,

    @SerialName("commands") private val storedCommands: List<Command> = emptyList(),

    @SerialName("intellij")
    override val intellijOptions: IntelliJOptions? = null,

    override val additionalEnvironmentVariables: Map<String, String> = emptyMap(),
    ): WithAdditionalEnvironmentVariables<AdditionalInstallStep> {

    /** Progress parameters for this step */
    @Serializable
    data class Progress(
        /**
         * Whether the progress bar should be shown for this
         * step. If absent, defaults to `false`.
         */
        val visible: Boolean = false,

        /**
         * Progress message for this step. If absent, defaults
         * to an empty string.
         */
        val message: String = "",
    ) {
      override fun toString() = "Progress(visible=$visible, message=$message)"
    }

    // Each command inherits the step's additional environment variables
    val commands
      get() = storedCommands.map { it + additionalEnvironmentVariables }

    /**
     * Only the executable and arguments vary per command; an absent executable deserializes as an
     * empty string.
     */
    @Serializable
    data class Command(
      /**
      * Path to the executable.
      */
      val executable: String = "",

      /**
       * Arguments to the executable.
       *
       * Keys of the mappings passed to [getArguments] are replaced
       * with their corresponding values.
       */
      private val arguments: List<String> = emptyList(),

      @SerialName("intellij")
      override val intellijOptions: IntelliJOptions? = null,

      override val additionalEnvironmentVariables: Map<String, String> = emptyMap(),
    ): WithAdditionalEnvironmentVariables<Command> {

      fun getArguments(mappings: Map<String, String>): List<String> {
        // Mappings are applied one after another in map iteration order, so a replacement's output
        // can be rewritten by a later key. Example: with {"$A" -> "$B", "$B" -> "x"}, the argument
        // "$A" becomes "x". An empty map returns the arguments unchanged.
        return arguments.map { mappings.entries.fold(it) { acc, (from, to) -> acc.replace(from, to) } }
      }

      /**
       * Copies every field by hand because arguments is private; a field added to Command must
       * also be added here and in the map overload.
       */
      override fun plus(env: Pair<String, String>) = Command(
        executable = executable,
        arguments = arguments,
        intellijOptions = intellijOptions,
        additionalEnvironmentVariables = additionalEnvironmentVariables + env
      )

      /**
       * Map merge where the entries of env win on key clashes; this is how the commands getter
       * lets step-level variables override a command's own ones.
       */
      operator fun plus(env: Map<String, String>) = Command(
        executable = executable,
        arguments = arguments,
        intellijOptions = intellijOptions,
        additionalEnvironmentVariables = additionalEnvironmentVariables + env
      )

      override fun toString() =
        "Command(executable=$executable, arguments=$arguments, intellijOptions=$intellijOptions, additionalEnvironmentVariables=$additionalEnvironmentVariables)"
    }

    @Serializable
    data class IntelliJOptions(
      @SerialName("temporary_copy_directories")
      private val directoriesToCopy: List<DirectoryPath> = emptyList(),
      @SerialName("temporary_new_directories")
      private val directoriesToCreate: List<DirectoryPath> = emptyList(),
      @SerialName("additional_vmoptions_content")
      val additionalVmoptionsContent: String = "",
      @SerialName("vmoptions_environment_variable")
      val vmoptionsEnvironmentVariable: String = "",
    ) {
      /**
       * Flattens DirectoryPath wrappers to bare names, keeping the serialized order.
       */
      val dirsToCopy: List<String> get() = directoriesToCopy.map { it.name }
      val dirsToCreate: List<String> get() = directoriesToCreate.map { it.name }

      override fun toString(): String {
        return "IntelliJOptions(" +
          "directoriesToCopy=$directoriesToCopy, " +
          "directoriesToCreate=$directoriesToCreate, " +
          "additionalVmoptionsContent=$additionalVmoptionsContent, " +
          "vmoptionsEnvironmentVariable=$vmoptionsEnvironmentVariable)"
      }
    }

    /**
     * Wraps a single name so that each directory entry is serialized as an object with a name
     * field.
     */
    @Serializable
    data class DirectoryPath(val name: String)

    /**
     * Returns a new step rather than mutating it; the added variable reaches each command only
     * through the commands getter, and a field added to the step must also be added here.
     */
    override fun plus(env: Pair<String, String>) = AdditionalInstallStep(
      id = id,
      enabled = enabled,
      progress = progress,
      required = required,
      storedCommands = storedCommands,
      intellijOptions = intellijOptions,
      additionalEnvironmentVariables = additionalEnvironmentVariables + env
    )

    /**
     * Prints the stored commands, so unlike the commands getter it does not show the step's
     * variables merged into each command.
     */
    override fun toString() =
      "AdditionalInstallStep(" +
        "id=$id, " +
        "enabled=$enabled, " +
        "progress=$progress, " +
        "required=$required, " +
        "commands=$storedCommands, " +
        "intellijOptions=$intellijOptions, " +
        "additionalEnvironmentVariables=$additionalEnvironmentVariables)"
}
