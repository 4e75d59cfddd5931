/*
 * Enum types whose constants act as labels: most override toString with toSpaceCase, so
 * AUTOUPDATE_ALL_TOOLS prints as "autoupdate all tools", while Account keeps its constant names.
 * State and Uptime add companion factories that map a Boolean or a Duration onto a constant, and
 * UISelectedItem hand-writes one label.
 */
package com.jetbrains.toolbox.fus

import java.time.Duration

object FusEnums {
  /**
   * No toString override here, so these constants print exactly as named, mixed case included.
   */
  enum class Account {
    JBA,
    TBE,
    Space
  }

  enum class LoginMethod {
    URL,
    TOKEN;

    override fun toString() = toSpaceCase(this)
  }

  enum class KeychainBackend {
    /**
     * With no break between consecutive capitals, KWallet prints as "kwallet", while LibSecret
     * prints as "lib secret".
     */
    KWallet,
    LibSecret,
    Fallback;

    override fun toString() = toSpaceCase(this)
  }

  enum class State {
    ENABLED,
    DISABLED;

    override fun toString() = toSpaceCase(this)

    companion object {
      // true maps to ENABLED and false to DISABLED, so a flag prints as "enabled" or "disabled".
      fun of(b: Boolean) = if (b) ENABLED else DISABLED
    }
  }

  enum class ToolboxSettingsField {
    AUTOUPDATE_TOOLBOX,
    AUTOUPDATE_ALL_TOOLS,
    GLOBAL_HOTKEY,
    ROLLBACK,
    AUTORUN,
    SHELL_SCRIPTS,
    CUSTOM_LOCATION;

    override fun toString() = toSpaceCase(this)
  }

  enum class ToolSettingsField {
    CUSTOM_SETTINGS_DIRECTORIES,
    RENAME_USAGES,
    EAP_ENABLED;

    override fun toString() = toSpaceCase(this)
  }

  enum class Uptime {
    LESS_THAN_MINUTE,
    LESS_THAN_TEN_MINUTES,
    LESS_THAN_SIX_HOURS,
    LESS_THAN_DAY,
    LESS_THAN_WEEK,
    MORE_THAN_WEEK;

    override fun toString() = toSpaceCase(this)

    companion object {
      // Branches are checked top to bottom on truncated whole units, so each bucket's upper bound
      // is exclusive: 59 seconds gives 0 minutes and LESS_THAN_MINUTE, 45 minutes passes the
      // ten-minute check but has 0 hours and lands in LESS_THAN_SIX_HOURS, and 8 hours gives 0
      // days and LESS_THAN_DAY.
      fun of(d: Duration) = when {
        d.toMinutes() == 0L -> LESS_THAN_MINUTE
        d.toMinutes() < 10 -> LESS_THAN_TEN_MINUTES
        d.toHours() < 6 -> LESS_THAN_SIX_HOURS
        d.toDays() == 0L -> LESS_THAN_DAY
        // Six days 23 hours still counts as 6 days and LESS_THAN_WEEK; a full 7 days falls to
        // MORE_THAN_WEEK.
        d.toDays() < 7 -> LESS_THAN_WEEK
        else -> MORE_THAN_WEEK
      }
    }
  }

  enum class UIAction {
    ACTION,
    ADD,
    CANCEL,
    CHANGE_LANGUAGE,
    CLOSE,
    DELETE,
    EXPAND_SECTION,
    INSTALL,
    INSTALL_ONE_MORE_INSTANCE,
    LAUNCH,
    LOG,
    LOGIN,
    LOGOUT,
    OK,
    OPEN,
    REGISTER,
    REMOVE,
    REORDER,
    RESTART,
    SEARCH,
    SEARCH_ACTIVATION,
    SHOW,
    SKIP,
    SWITCH,
    TROUBLESHOOT,
    UNINSTALL,
    UPDATE,
    UPDATE_ALL;

    override fun toString() = toSpaceCase(this)
  }

  enum class UIGenerator {
    MOUSE,
    KEYBOARD,
    HOTKEY,
    USER_INPUT,
    WINDOW_ACTIVATION;

    override fun toString() = toSpaceCase(this)
  }

  enum class UISource {
    TOOL_TAB,
    TOOL_SETTINGS,
    TOOLBOX_SETTINGS,
    HEADER,
    TOOL_OVERVIEW,
    TOOL_VERSIONS,
    OTHER_VERSIONS,
    SERVICE_TAB,
    SERVICE_OVERVIEW;

    override fun toString() = toSpaceCase(this)
  }

  enum class UITab {
    OVERVIEW,
    VERSIONS,
    SETTINGS,
    ABOUT;

    override fun toString() = toSpaceCase(this)
  }

  enum class UISelectedItem {
    ROLLBACK,
    INSTALL_SKIPPED,
    SETTINGS,
    UNINSTALL,
    SHOW,
    UPDATE,
    SKIP_UPDATE,
    DOWNGRADE,
    CONFIGURE_RESHARPER,
    OTHER_VERSIONS,
    REMOVE,
    WHATS_NEW;

    /**
     * toSpaceCase would drop the apostrophe and give "whats new", so this constant gets its label
     * spelled out.
     */
    override fun toString() = if (this == WHATS_NEW) "what's new" else toSpaceCase(this)
  }

  enum class NotificationType {
    CLOSE_IDES_PROMPT,
    COMPATIBILITY_ISSUES_NOTIFICATION,
    EDIT_PROXY_SETTINGS_PROMPT,
    PROGRESS_ERROR_PROMPT,
    UNINSTALL_CONFIRMATION,
    UNINSTALL_FEEDBACK_PROMPT,
    UNTRUSTED_CERTIFICATE_PROMPT;

    override fun toString() = toSpaceCase(this)
  }

  enum class ToolType {
    INSTALLED,
    MANUALLY_INSTALLED,
    CHILD_INSTALLED;

    override fun toString() = toSpaceCase(this)
  }

  enum class SelfSettingsSection {
    CONFIGURATION,
    TOOLS,
    PROXY,
    INTERNAL;

    override fun toString() = toSpaceCase(this)
  }
}

/**
 * The enum constant's name in lower case, its words (split at "_" or where lower case turns to upper
 * case) separated by spaces: LESS_THAN_MINUTE gives "less than minute", LibSecret gives "lib secret".
 */
fun toSpaceCase(value: Enum<*>): String = value.name.replace(Regex("_|(?<=[a-z])(?=[A-Z])"), " ").lowercase()
