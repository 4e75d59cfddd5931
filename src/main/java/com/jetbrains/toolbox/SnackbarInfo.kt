/*
 * Describes each user-facing snackbar notification: translated header and body, optional action
 * and dismiss labels, a telemetry notification type, a display duration and a string id. The
 * constructor is private, so instances come only from the companion's factory functions. The init
 * block merges header with body, and action with dismiss label, into two legacy fields through
 * Strings.join. Many ids embed the factory arguments (message, proxy URL, tool name, fingerprint,
 * error text), so different arguments give different ids.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.i18n

/**
 * Header, body and the two labels are plain constructor parameters, not properties, so they
 * survive only through the legacy fields. By default a notification is not competing, has no
 * notification type and lasts Indefinite; id has no default, so every factory must supply one.
 */
class SnackbarInfo private constructor(
  header: String,
  body: String,
  actionLabel: String? = null,
  dismissLabel: String? = null,
  val competing: Boolean = false,
  val notificationType: FusEnums.NotificationType? = null,
  val duration: InAppNotificationDuration = InAppNotificationDuration.Indefinite,
  val id: String,
) {
  val legacyMessage: String
  val legacyActionLabel: String?

  init {
    // The !! makes construction throw NullPointerException if join returns null for the header and
    // body pair.
    legacyMessage = Strings(header, body).join()!!
    // Left nullable; factories that pass neither label hand join two nulls.
    legacyActionLabel = Strings(actionLabel, dismissLabel).join()
  }

  companion object {
    /**
     * Uses an empty header, no labels and a Short duration; for message "Saved" the id is "Saved
     * (in-app)".
     */
    fun inAppNotification(message: String): SnackbarInfo {
      return SnackbarInfo(
        "",
        message,
        duration = InAppNotificationDuration.Short,
        id = "$message (in-app)"
      )
    }

    fun closeIDEs() = SnackbarInfo(
      i18n.tr("Proceed with Changing Install Location"),
      i18n.tr("You need to close the open IDEs before you can change the installation location."),
      i18n.tr("I've closed IDEs and want to proceed"),
      i18n.tr("Cancel"),
      notificationType = FusEnums.NotificationType.CLOSE_IDES_PROMPT,
      id = "close ides",
    )

    /**
     * The only factory that sets competing to true; the id changes with the proxy URL, so each
     * proxy gets its own id.
     */
    fun editProxySettings(proxyUrl: String) = SnackbarInfo(
      i18n.tr("Edit Proxy Settings"),
      i18n.tr("The proxy server {{proxyAddress}} requires authentication. Enter your credentials to allow {{appName}} to connect through it.", "proxyAddress" to proxyUrl, "appName" to "Toolbox App"),
      i18n.tr("Disable proxy"),
      i18n.tr("Change settings…"),
      competing = true,
      notificationType = FusEnums.NotificationType.EDIT_PROXY_SETTINGS_PROMPT,
      id = "edit proxy $proxyUrl settings"
    )

    /**
     * The issues are joined with newlines, one per line, into the body's issueList placeholder;
     * only an OK action label is given, so the dismiss label stays null.
     */
    fun incompatibleUpdate(version: String, compatibilityIssues: List<String>): SnackbarInfo {
      return SnackbarInfo(
        i18n.tr("Update Error"),
        i18n.tr("{{appName}} {{versionNumber}} is available, but incompatible:\n{{issueList}}", "appName" to "Toolbox App", "versionNumber" to version, "issueList" to compatibilityIssues.joinToString("\n")),
        i18n.tr("OK"),
        competing = false,
        notificationType = FusEnums.NotificationType.COMPATIBILITY_ISSUES_NOTIFICATION,
        id = "incompatible update error",
      )
    }

    /**
     * Short duration and no notification type, unlike the other prompts with OK buttons.
     */
    fun toolLogsNotFound(toolName: String) = SnackbarInfo(
      i18n.tr("Log Files Not Found"),
      i18n.tr("Failed to locate the log files for {{appName}}", "appName" to toolName),
      i18n.tr("OK"),
      duration = InAppNotificationDuration.Short,
      id = "log files for $toolName not found"
    )

    fun uninstallFeedback(toolName: String): SnackbarInfo {
      return SnackbarInfo(
        i18n.tr("{{appName}} Is Uninstalling", "appName" to toolName),
        i18n.tr("Help us to improve our product by providing feedback about your experience."),
        i18n.tr("Provide feedback…"),
        i18n.tr("No, thanks"),
        notificationType = FusEnums.NotificationType.UNINSTALL_FEEDBACK_PROMPT,
        duration = InAppNotificationDuration.Long,
        id = "$toolName is uninstalling",
      )
    }

    /**
     * The id is keyed on the SHA-256 fingerprint, so two different certificates produce two
     * different ids.
     */
    fun untrustedCertificate(certInfo: CertificateTrustRequest) = SnackbarInfo(
      i18n.tr("Untrusted Certificate"),
      i18n.tr(
        "This certificate is not trusted. " +
          "If you understand the risks, click Accept to trust and import this certificate.\n" +
          "Issued to: {{subjectName}}\n" +
          "Issued by: {{issuerName}}\n" +
          "Valid until: {{date}}\n" +
          "SHA256 Fingerprint: {{sha256Fingerprint}}",
        "subjectName" to certInfo.subject,
        "issuerName" to certInfo.issuer,
        "date" to certInfo.validTo,
        "sha256Fingerprint" to certInfo.sha256fingerprint,
      ),
      i18n.tr("Accept"),
      i18n.tr("Reject"),
      competing = false,
      notificationType = FusEnums.NotificationType.UNTRUSTED_CERTIFICATE_PROMPT,
      id = "untrusted certificate (fingerprint ${certInfo.sha256fingerprint})",
    )

    /**
     * Generic error when updating. Includes a "try again" button
     */
    fun updateError(error: String): SnackbarInfo {
      // The error text goes into the body untranslated and is also quoted into the id, so
      // different errors yield different ids.
      return SnackbarInfo(
        i18n.tr("Update Error"),
        error,
        i18n.tr("Try again"),
        i18n.tr("Cancel"),
        notificationType = FusEnums.NotificationType.PROGRESS_ERROR_PROMPT,
        duration = InAppNotificationDuration.Long,
        id = "'$error' update error"
      )
    }

    fun statisticsWasSent(): SnackbarInfo {
      return SnackbarInfo(
        i18n.tr("Statistics"),
        i18n.tr("Statistics successfully submitted"),
        i18n.tr("OK"),
        id = "statistics was sent"
      )
    }

    /**
     * This happens when the current version is lower than the server's minimum supported version.
     */
    fun enterpriseMinimumSupportedVersion(organization: String, version: String): SnackbarInfo {
      // Shares header and body text with the no-update variant; this one offers an update button
      // and Cancel, and its id ends in "(update available)".
      return SnackbarInfo(
        i18n.tr("Update Required"),
        i18n.tr("{{appName}} is managed by {{organization}}. The minimum supported version on server is {{version}}.",
                "appName" to "Toolbox App", "organization" to organization, "version" to version),
        i18n.tr("Update {{appName}}", "appName" to "Toolbox App"),
        i18n.tr("Cancel"),
        notificationType = null,
        duration = InAppNotificationDuration.Indefinite,
        id = "minimum supported version for $organization is $version (update available)",
      )
    }

    fun enterpriseMinimumSupportedVersionNoUpdate(organization: String, version: String): SnackbarInfo {
      // Only an OK label; the id suffix "(no update available)" keeps it distinct from the variant
      // above.
      return SnackbarInfo(
        i18n.tr("Update Required"),
        i18n.tr("{{appName}} is managed by {{organization}}. The minimum supported version on server is {{version}}.",
                "appName" to "Toolbox App", "organization" to organization, "version" to version),
        i18n.tr("OK"),
        notificationType = null,
        duration = InAppNotificationDuration.Indefinite,
        id = "minimum supported version for $organization is $version (no update available)",
      )
    }

    fun test(body: String, textOnly: Boolean): SnackbarInfo {
      // When textOnly is true the header is empty and both labels stay null; otherwise fixed,
      // untranslated English strings are used.
      return if (textOnly) {
        SnackbarInfo(
          "",
          body,
          id = "test (text-only)",
        )
      } else SnackbarInfo(
        "Snackbar Title",
        body,
        "OK",
        "Cancel",
        id = "test",
      )
    }
  }
}
