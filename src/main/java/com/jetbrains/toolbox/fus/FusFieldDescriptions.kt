/*
 * Declares the typed field schemas that usage-statistics events are filled with, one
 * FieldListDescription subclass per event kind, grouped inside one object. Each property is
 * delegated through field(...) to an EventFields descriptor, whose first argument is the key
 * recorded in the event. Some descriptors list their allowed strings inline, others pass a second
 * string to an enum-validated or regexp-validated variant, and some take an enum class. Open base
 * classes hold shared fields, so each subclass instance carries its parent's fields as well as its
 * own, and all properties start out null.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem

/**
 * Here fields are collected.
 */
object FusFieldDescriptions {
  /**
   * Collects information about own update related events.
   */
  class Notification : FieldListDescription() {
    /**
     * The action string is limited to the two values listed here. Tool, from and to reuse the same
     * second arguments ("product" and "version") as the tool and version fields of other classes.
     */
    var action: String? by field(EventFields.String("action", listOf("update", "restart")))
    var tool: String? by field(EventFields.StringValidatedByEnum("tool", "product"))
    var from: String? by field(EventFields.StringValidatedByRegexp("from", "version"))
    var to: String? by field(EventFields.StringValidatedByRegexp("to", "version"))
  }

  /**
   * Collects information about actions related to the extensions.
   */
  open class Extension : FieldListDescription() {
    var host: String? by field(EventFields.StringValidatedByEnum("host", "product"))
    var successful: Boolean? by field(EventFields.Boolean("successful"))
  }

  /**
   * An instance also carries host and successful from Extension. The protocol list includes
   * "unknown" as an allowed value next to the named schemes.
   */
  class ExtensionProject : Extension() {
    var action: String? by field(EventFields.String("action", listOf("checkout", "open")))
    var protocol: String? by field(EventFields.String("protocol", listOf("ssh", "http", "https", "unknown")))
  }

  /**
   * Describes installed tool on the machine.
   */
  class Tool : FieldListDescription() {
    var product: String? by field(EventFields.StringValidatedByEnum("product", "product"))
    var build: String? by field(EventFields.StringValidatedByRegexp("build", "version"))
    /**
     * The Kotlin property name differs from the recorded key. Code sets stayOn, but the event
     * holds stay_on_version, next to the separate stay_on_enabled flag.
     */
    var stayOn: String? by field(EventFields.StringValidatedByRegexp("stay_on_version", "version"))
    var stayOnEnabled: Boolean? by field(EventFields.Boolean("stay_on_enabled"))
    var autoupdateEnabled: Boolean? by field(EventFields.Boolean("autoupdate_enabled"))
    var customDirectory: String? by field(EventFields.StringValidatedByEnum("custom_directory", "state"))
    var customName: String? by field(EventFields.StringValidatedByEnum("custom_name", "state"))
    var manuallyInstalled: Boolean? by field(EventFields.Boolean("manually_installed"))
    /**
     * The list has both "eap" and the spelled-out "early access program" as separate allowed
     * values. The longer one contains spaces, so a value is only accepted when it matches one list
     * entry exactly.
     */
    var quality: String? by field(EventFields.String("quality", listOf("release", "eap", "nightly", "dev", "canary", "beta", "early access program")))
    var heapSize: String? by field(EventFields.StringValidatedByRegexp("heap_size", "size"))
  }

  /**
   * Used to report info about project spaces.
   */
  open class Projects : FieldListDescription() {
    var all: Int? by field(EventFields.Int("all"))
    var space: Int? by field(EventFields.Int("space"))
  }

  /**
   * Adds three more counts to the all and space counts inherited from Projects. One LocalProjects
   * event can therefore carry five Int fields.
   */
  class LocalProjects : Projects() {
    var favorites: Int? by field(EventFields.Int("favorites"))
    var hidden: Int? by field(EventFields.Int("hidden"))
    var withCustomIcon: Int? by field(EventFields.Int("with_custom_icon"))
  }

  /**
   * Collects custom settings for tools.
   */
  class ToolSettings : FieldListDescription() {
    var field: FusEnums.ToolSettingsField? by field(EventFields.Enum("field", FusEnums.ToolSettingsField::class.java))
    var state: FusEnums.State? by field(EventFields.Enum("state", FusEnums.State::class.java) { it.name.lowercase() })
    var amount: Int? by field(EventFields.Int("amount"))
  }

  /**
   * Collects cpu usage information.
   */
  class CpuPerformance : FieldListDescription() {
    var averageUsage: Float? by field(EventFields.Float("average_usage"))
    var cpuTime: Float? by field(EventFields.Float("cpu_time"))
  }

  /**
   * Collects memory usage information.
   */
  class MemoryPerformance : FieldListDescription() {
    var averageHeap: String? by field(EventFields.StringValidatedByRegexp("average_heap", "heap_size"))
    var averageNonHeap: String? by field(EventFields.StringValidatedByRegexp("average_non_heap", "heap_size"))
    var maxHeap: String? by field(EventFields.StringValidatedByRegexp("max_heap", "heap_size"))
    var maxNonHeap: String? by field(EventFields.StringValidatedByRegexp("max_non_heap", "heap_size"))
  }

  /**
   * All fields related to the tool action events.
   */
  open class ToolAction : FieldListDescription() {
    var product: String? by field(EventFields.StringValidatedByEnum("product", "product"))
    var result: String? by field(EventFields.String("result", listOf("succeeded", "failed", "cancelled")))
  }

  /**
   * Adds an Int id and a started/finished stage to the inherited product and result. One action
   * can then be reported at more than one stage under the same field set.
   */
  open class ToolActionWithProgress : ToolAction() {
    var id: Int? by field(EventFields.Int("id"))
    var stage: String? by field(EventFields.String("stage", listOf("started", "finished")))
  }

  open class ToolActionWithProgressFromTo : ToolActionWithProgress() {
    var from: String? by field(EventFields.StringValidatedByRegexp("from", "version"))
    var to: String? by field(EventFields.StringValidatedByRegexp("to", "version"))
  }

  /**
   * Collects information about tool installation action.
   */
  class ToolActionInstall : ToolActionWithProgress() {
    var build: String? by field(EventFields.StringValidatedByRegexp("build", "version"))
    var externalTrigger: Boolean? by field(EventFields.Boolean("external_trigger"))
  }

  /**
   * This reports versions as new and old, not from and to. The keys differ from ToolActionUpdate's
   * even though both classes sit under ToolActionWithProgress.
   */
  class ToolActionReinstall : ToolActionWithProgress() {
    var new: String? by field(EventFields.StringValidatedByRegexp("new", "version"))
    var old: String? by field(EventFields.StringValidatedByRegexp("old", "version"))
    var isUpdateAll: Boolean? by field(EventFields.Boolean("is_update_all"))
  }

  class ToolActionFromTo : ToolAction() {
    var from: String? by field(EventFields.StringValidatedByRegexp("from", "version"))
    var to: String? by field(EventFields.StringValidatedByRegexp("to", "version"))
  }

  /**
   * The uninstall event has no id or stage, because it extends ToolAction directly.
   */
  class ToolActionUninstall : ToolAction() {
    var build: String? by field(EventFields.StringValidatedByRegexp("build", "version"))
    var manuallyInstalled: Boolean? by field(EventFields.Boolean("manually_installed"))
  }

  /**
   * Collects information about tool update action.
   */
  class ToolActionUpdate : ToolActionWithProgressFromTo() {
    /**
     * Through inheritance a ToolActionUpdate instance carries eleven fields: product, result, id,
     * stage, from, to, plus the five declared here. patchDetails only accepts the four listed
     * strings.
     */
    var isAutoUpdate: Boolean? by field(EventFields.Boolean("is_auto_update"))
    var isUpdateAll: Boolean? by field(EventFields.Boolean("is_update_all"))
    var patchDetails: String? by field(EventFields.String("patch_details", listOf("no patches", "failed download", "succeeded", "failed apply")))
  }

  /**
   * Base UI action fields.
   */
  open class UIAction : FieldListDescription() {
    /**
     * Every UI event class below extends this class, so each carries action and generator in
     * addition to its own fields.
     */
    var action: FusEnums.UIAction? by field(EventFields.Enum("action", FusEnums.UIAction::class.java))
    var generator: FusEnums.UIGenerator? by field(EventFields.Enum("generator", FusEnums.UIGenerator::class.java))
  }

  /**
   * Describes tool-related user actions. For toolbox itself tool is "Toolbox".
   */
  class UIToolAction : UIAction() {
    var tool: String? by field(EventFields.StringValidatedByEnum("tool", "product"))
    var source: FusEnums.UISource? by field(EventFields.Enum("source", FusEnums.UISource::class.java))
    var tab: FusEnums.UITab? by field(EventFields.Enum("tab", FusEnums.UITab::class.java))
    var build: String? by field(EventFields.StringValidatedByRegexp("build", "version"))
    var linkType: String? by field(EventFields.StringValidatedByEnum("link_type", "link"))

    /**
     * Copies the feed item's applicationType into tool and its build into build, overwriting
     * earlier values of both. The other fields of this event are left untouched.
     */
    fun withTool(t: ApplicationManagerModelRemoteFeedItem) {
      tool = t.applicationType
      build = t.build
    }

    /**
     * Sets the same two fields as withTool, so whichever helper runs last decides the reported
     * tool and build.
     */
    fun withSelf(version: String) {
      tool = "Toolbox"
      build = version
    }
  }

  /**
   * Describes tool-related user actions in popup.
   */
  class UIPopupEvent : UIAction() {
    var manuallyInstalled: Boolean? by field(EventFields.Boolean("manually_installed"))
    var selectedItem: FusEnums.UISelectedItem? by field(EventFields.Enum("selected_item", FusEnums.UISelectedItem::class.java))
  }

  /**
   * Reports that user was informed about uninstalled tools left dirs.
   */
  class UILeftoverDirectories : UIAction() {
    /**
     * The version key here is checked with the same "version" regexp argument that other classes
     * use for build, from and to. all is a separate Boolean flag.
     */
    var tool: String? by field(EventFields.StringValidatedByEnum("tool", "product"))
    var version: String? by field(EventFields.StringValidatedByRegexp("version", "version"))
    var all: Boolean? by field(EventFields.Boolean("all"))
  }

  /**
   * Reports user action in menu.
   */
  class UITabAction : UIAction() {
    var type: FusEnums.ToolType? by field(EventFields.Enum("type", FusEnums.ToolType::class.java))
  }

  /**
   * Reports UI action in settings.
   */
  class UISettings : UIAction() {
    /**
     * This repeats the tab enum and the tool/build pair from UIToolAction without inheriting them.
     * It has no withTool or withSelf helpers, so callers must set tool and build directly.
     */
    var section: FusEnums.SelfSettingsSection? by field(EventFields.Enum("section", FusEnums.SelfSettingsSection::class.java))
    var tab: FusEnums.UITab? by field(EventFields.Enum("tab", FusEnums.UITab::class.java))
    var language: String? by field(EventFields.StringValidatedByEnum("language", "language"))
    var tool: String? by field(EventFields.StringValidatedByEnum("tool", "product"))
    var build: String? by field(EventFields.StringValidatedByRegexp("build", "version"))
  }

  /**
   * Reports UI action related to the supported service.
   */
  class UIServiceAction : UIAction() {
    var source: FusEnums.UISource? by field(EventFields.Enum("source", FusEnums.UISource::class.java))
    /**
     * The service string is checked by the enum variant under the "service" argument. linkType
     * uses the same "link" argument as UIToolAction.linkType.
     */
    var service: String? by field(EventFields.StringValidatedByEnum("service", "service"))
    var linkType: String? by field(EventFields.StringValidatedByEnum("link_type", "link"))
  }
}
