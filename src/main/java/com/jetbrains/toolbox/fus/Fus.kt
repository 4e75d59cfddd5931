/*
 * Declares the usage-statistics schema as nested singleton objects. There are two collections, one
 * for counter groups and one for state groups. Each holds group objects that own an EventLogGroup
 * and register their events on it. A group's log type comes from the collection it is nested in,
 * through the inner FusGroup class, so where a group is placed decides whether it is a counter or
 * a state. Events are registered in each group object's initializer, which Kotlin runs on the
 * object's first access. Reading a group through its collection's groups list is one such access.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.Theme

/**
 * Toolbox App Feature User Statistics
 */
object Fus {
    /**
     * Holds the log type shared by every group declared inside a subclass, so the type is fixed
     * per collection rather than chosen per group.
     */
    abstract class GroupCollection(val type: EventLogGroup.Type) {
        /**
         * Because the class is inner, each FusGroup is bound to the enclosing GroupCollection
         * instance and reads its type. A group object nested in Counters therefore builds a
         * COUNTER group, one nested in States builds a STATE group, and moving a group between
         * collections changes its type. Version defaults to 1 and description to null when they
         * are not given.
         */
        inner abstract class FusGroup(id: String, description: String? = null, version: Int = 1) {
            /**
             * Created in the superclass constructor, so it is already set when a subclass object's
             * own property initializers call group.registerEvent. All events registered that way
             * belong to this one group.
             */
            val group = EventLogGroup(id, version, type, description)
        }
    }

    /**
     * The group handles counters that report every event.
     */
    object Counters : GroupCollection(EventLogGroup.Type.COUNTER) {
        /**
         * The group is responsible for tracking login actions on various accounts
         */
        internal object Account : FusGroup(
            id = "toolbox.account",
            description = "The metric tracks user actions with various accounts. 💬 TBX-6765", version = 1,
        ) {
            /**
             * The allowed values come from FusEnums.Account and FusEnums.LoginMethod, so a new
             * account kind or login method needs a constant in those enums first.
             */
            val login = group.registerEvent(
                "login",
                EventFields.Enum("account", FusEnums.Account::class.java),
                EventFields.Enum("method", FusEnums.LoginMethod::class.java),
            )
        }

        /**
         * The group is responsible for tracking extension functionality usages
         */
        internal object Extension : FusGroup(
            id = "toolbox.extension",
            description = "The metric tracks the extension functionality usages. 💬 TBX-4096", version = 3,
        ) {
            /**
             * Extension.group and the bare group used elsewhere name the same inherited property.
             * Events built with a trailing lambda take their fields from a FusFieldDescriptions
             * class instead of listing EventFields inline.
             */
            val navigate = Extension.group.registerEvent("navigate") { FusFieldDescriptions.Extension() }
            val project = Extension.group.registerEvent("project") { FusFieldDescriptions.ExtensionProject() }
        }

        /**
         * The group is responsible for the ide integration notifications and deleting leftover directories
         */
        internal object IdeIntegration : FusGroup(
            id = "toolbox.ide.integration",
            description = "The metric track user actions with IDE integration. 💬 TBX-6252", version = 1,
        ) {
            val notification = IdeIntegration.group.registerEvent(
                "notification"
            ) { FusFieldDescriptions.Notification() }

            /**
             * size is a Long so totals above Int.MAX_VALUE (2,147,483,647) still fit, while count
             * stays an Int.
             */
            val deleteLeftoverDirectories = group.registerEvent(
                "delete.leftover.directories",
                EventFields.Long("size"),
                EventFields.Int("count")
            )
        }

        /**
         * The group keeps track of cpu, memory, uptime and window activity events
         */
        internal object Performance : FusGroup(
            id = "toolbox.performance",
            description = "The metric tracks basic Toolbox App Activities. 💬 TBX-4096.", version = 2,
        ) {
            /**
             * cpu and memory take their fields from FusFieldDescriptions classes, while the uptime
             * event below carries a single enum field that shares the event's name.
             */
            val cpu = Performance.group.registerEvent(
                "cpu"
            ) { FusFieldDescriptions.CpuPerformance() }

            val memory = Performance.group.registerEvent(
                "memory"
            ) { FusFieldDescriptions.MemoryPerformance() }
            val uptime = group.registerEvent("uptime", EventFields.Enum("uptime", FusEnums.Uptime::class.java))
            /**
             * These three events and heartbeat carry no fields, so each record only says that the
             * event happened.
             */
            val windowActivated = group.registerEvent("window.activated")
            val windowDeactivated = group.registerEvent("window.deactivated")
            val heartbeat = group.registerEvent("heartbeat")
        }

        /**
         * The group is responsible for the actions happening around a tool such as installing, updating, etc.
         */
        internal object ToolAction : FusGroup(
            id = "toolbox.tool.action",
            description = "The metrics reports all user downloads and uninstalls. 💬 TBX-4096", version = 5,
        ) {
            /**
             * downgrade uses ToolActionWithProgressFromTo rather than the ToolActionFromTo shared
             * by rollback and skip.update below. A field added to ToolActionFromTo therefore
             * reaches both of those events but not this one.
             */
            val downgrade = ToolAction.group.registerEvent(
                "downgrade"
            ) { FusFieldDescriptions.ToolActionWithProgressFromTo() }

            /**
             * install, reinstall, uninstall and update each have their own description class, so
             * changing one of them affects only that event.
             */
            val install = ToolAction.group.registerEvent("install") { FusFieldDescriptions.ToolActionInstall() }
            val reinstall = ToolAction.group.registerEvent(
                "reinstall"
            ) { FusFieldDescriptions.ToolActionReinstall() }
            val rollback = ToolAction.group.registerEvent("rollback") { FusFieldDescriptions.ToolActionFromTo() }
            val skipUpdate = ToolAction.group.registerEvent(
                "skip.update"
            ) { FusFieldDescriptions.ToolActionFromTo() }
            val uninstall = ToolAction.group.registerEvent(
                "uninstall"
            ) { FusFieldDescriptions.ToolActionUninstall() }
            val update = ToolAction.group.registerEvent("update") { FusFieldDescriptions.ToolActionUpdate() }
        }

        /**
         * The group is responsible for tracking user UI interactions with all the main actions of the mainPage (Tools tabs, Tools page)
         */
        internal object UI : FusGroup(
            id = "toolbox.ui",
            description = "The metric track user actions in UI. 💬 TBX-4988, TBX-5360",
        ) {
            /**
             * tools, projects and services share UITabAction, and the following tool events share
             * UIToolAction. Editing one description class changes the fields of every event built
             * from it.
             */
            val tools = UI.group.registerEvent("tools") { FusFieldDescriptions.UITabAction() }
            val projects = UI.group.registerEvent("projects") { FusFieldDescriptions.UITabAction() }
            val services = UI.group.registerEvent("services") { FusFieldDescriptions.UITabAction() }
            val availableTools = UI.group.registerEvent("available.tools") { FusFieldDescriptions.UIToolAction() }
            val installedTools = UI.group.registerEvent("installed.tools") { FusFieldDescriptions.UIToolAction() }
            /**
             * installed.tools.popup alone uses UIPopupEvent.
             */
            val installedToolsPopup = UI.group.registerEvent(
                "installed.tools.popup"
            ) { FusFieldDescriptions.UIPopupEvent() }
            val whatsNew = UI.group.registerEvent("whats.new") { FusFieldDescriptions.UIToolAction() }
            val toolOpenWebsite = UI.group.registerEvent(
                "tools.open.website"
            ) { FusFieldDescriptions.UIToolAction() }
            /**
             * servicesOpenWebsite and servicesActions both take UIServiceAction, so their fields
             * stay identical.
             */
            val servicesOpenWebsite = UI.group.registerEvent(
                "services.open.website"
            ) { FusFieldDescriptions.UIServiceAction() }
            /**
             * tools.settings and self.settings share UISettings.
             */
            val toolSettings = UI.group.registerEvent("tools.settings") { FusFieldDescriptions.UISettings() }
            val selfSettings = UI.group.registerEvent("self.settings") { FusFieldDescriptions.UISettings() }
            /**
             * selfTabs, VMOptions, jetBrainsAccount and thirdPartySoftware declare the same
             * action/generator pair inline rather than through a description class. The event id
             * is the string, not the property name, so VMOptions is registered as
             * "tools.vmoptions".
             */
            val selfTabs = group.registerEvent(
                "self.tabs",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java)
            )
            val VMOptions = group.registerEvent(
                "tools.vmoptions",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java)
            )
            /**
             * Like its neighbours but with a third enum field, type, whose values come from
             * FusEnums.NotificationType.
             */
            val notifications = group.registerEvent(
                "notifications",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
                EventFields.Enum("type", FusEnums.NotificationType::class.java)
            )
            val jetBrainsAccount = group.registerEvent(
                "jetbrains.account",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java)
            )
            val thirdPartySoftware = group.registerEvent(
                "third.party.software",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java)
            )
            /**
             * Distinct from Storage.leftoverIDEDirectories in States. This one is a counter event
             * in group "toolbox.ui" and takes its fields from UILeftoverDirectories.
             */
            val leftoverIDEDirectories = UI.group.registerEvent(
                "leftover.ide.dirs"
            ) { FusFieldDescriptions.UILeftoverDirectories() }
            val servicesActions = UI.group.registerEvent(
                "services.actions"
            ) { FusFieldDescriptions.UIServiceAction() }
            /**
             * No fields, so the record only marks that the event happened.
             */
            val shareMemorySettings = group.registerEvent("share.memory.settings")
        }

        /**
         * The custom getter builds a fresh list on every read. Reading each .group forces that
         * group object's initialization and so registers its events. All six Counters groups
         * appear once, and a group object added above but left out of this list is not returned
         * with the rest.
         */
        val groups: List<EventLogGroup>
            get() = listOf(
                Account.group,
                Extension.group,
                IdeIntegration.group,
                Performance.group,
                ToolAction.group,
                UI.group,
            )
    }

    /**
     * The group is responsible for keeping track of the current states of the various settings and values of the different params; or tracks basic information
     */
    object States : GroupCollection(EventLogGroup.Type.STATE) {
        /**
         * The group is responsible for tracking what is installed, the number of local or remote projects, and what services were used
         */
        internal object Common : FusGroup(
            id = "toolbox.common.states",
            description = "The metric reports which IDE users have installed on machine and how many projects they use. 💬 TBX-4096.", version = 3,
        ) {
            /**
             * Two Int fields, one per named service, sent together in one record.
             */
            val services = group.registerEvent(
                "services",
                EventFields.Int("datalore"),
                EventFields.Int("space")
            )

            /**
             * No fields, so the record's presence is the only information.
             */
            val fleetAvailable = group.registerEvent("fleet.available")
            /**
             * The local count uses LocalProjects while the remote count uses Projects, so the two
             * events can carry different fields.
             */
            val localProjectCount = Common.group.registerEvent(
                "projects.amount"
            ) { FusFieldDescriptions.LocalProjects() }
            val remoteProjectCount = Common.group.registerEvent(
                "remote.projects.amount"
            ) { FusFieldDescriptions.Projects() }

            /**
             * tools.installed takes its fields from the Tool description.
             */
            val installedTools = Common.group.registerEvent(
                "tools.installed"
            ) { FusFieldDescriptions.Tool() }
            /**
             * installed and manually_installed are separate Int counts in one record; the
             * snake-case strings are the field names.
             */
            val toolCount = group.registerEvent(
                "tools.amount",
                EventFields.Int("installed"),
                EventFields.Int("manually_installed")
            )
        }

        /**
         * The group is responsible for reporting the operating system name, version, architecture and keychain backend
         */
        internal object OS : FusGroup(
            id = "toolbox.os",
            description = "The metric reports the operational system name and version. 💬 TBX-4096.", version = 2,
        ) {
            /**
             * The field accepts only the listed strings, which must match exactly what callers
             * pass, for example "Mac OS X" with its spaces.
             */
            val name = group.registerEvent(
                "name",
                EventFields.String(
                    "name",
                    listOf(
                        "Linux",
                        "Mac OS X",
                        "Windows",
                    ),
                ),
            )

            /**
             * os comes from a fixed list that names three Linux distributions plus "Linux/other".
             * os_version is validated by the regexp rule named "version" rather than by a list, so
             * any version string passing that rule is accepted.
             */
            val version = group.registerEvent(
                "version",
                EventFields.String(
                    "os",
                    listOf(
                        "Linux/ubuntu",
                        "Linux/antergos linux",
                        "Linux/arch linux",
                        "Linux/other",
                        "Mac OS X",
                        "Windows",
                    ),
                ),
                EventFields.StringValidatedByRegexp("os_version", "version"),
            )

            /**
             * Only the two listed architecture strings are allowed.
             */
            val architecture = group.registerEvent(
                "architecture",
                EventFields.String("architecture", listOf("x64", "arm64")),
            )

            /**
             * Uses the reified Enum overload, which takes the enum type as a type argument instead
             * of a Class object. The field name is backend.
             */
            val keychain = group.registerEvent(
                "keychain",
                EventFields.Enum<FusEnums.KeychainBackend>("backend"),
            )
        }

        /**
         * The group is responsible for tracking the state of settings fields
         */
        internal object Settings : FusGroup(
            id = "toolbox.settings",
            description = "The metric tracks state of settings fields. 💬 TBX-4096, TBX-4359, TBX-4259", version = 3,
        ) {
            /**
             * Pairs one ToolboxSettingsField with one State, so each record describes a single
             * settings field. Reporting several fields needs several records.
             */
            val toolbox = group.registerEvent(
                "toolbox",
                EventFields.Enum("field", FusEnums.ToolboxSettingsField::class.java),
                EventFields.Enum("state", FusEnums.State::class.java)
            )
            /**
             * tools takes its fields from ToolSettings.
             */
            val tools = Settings.group.registerEvent("tools") { FusFieldDescriptions.ToolSettings() }
            /**
             * value is checked against the enum rule named "language" rather than a Kotlin enum
             * class. The Boolean localize_tools is reported alongside it.
             */
            val language = group.registerEvent(
                "language",
                EventFields.StringValidatedByEnum("value", "language"),
                EventFields.Boolean("localize_tools"),
            )
            /**
             * The field uses the ProxyType enum, but each value is mapped through
             * toSpaceCase(it), so what is recorded is the proxy type's lower-case name rather than
             * the raw constant.
             */
            val proxy = group.registerEvent(
                "proxy",
                EventFields.Enum("value", ProxyType::class.java) { toSpaceCase(it) },
            )
            /**
             * Each enum value is passed to ThemeLabel before it is recorded, so Theme.System is
             * reported as "Auto".
             */
            val theme = group.registerEvent(
                "theme",
                EventFields.Enum("value", com.jetbrains.toolbox.datamodel.Theme::class.java) { ThemeLabel(it) },
            )
        }

        /**
         * The metric reports how much storage space do various tools take.
         */
        internal object Storage : FusGroup(
            id = "toolbox.storage.states",
            description = "The metric reports how much storage space do various tools take. 💬 TBX-706.", version = 1,
        ) {

            /**
             * Three numbers in one record: size as a Long, tools and versions as Ints.
             */
            val leftoverIDEDirectories = group.registerEvent(
                "leftover.ide.directories",
                EventFields.Long("size"),
                EventFields.Int("tools"),
                EventFields.Int("versions")
            )
        }

        /**
         * The group is responsible for tracking various states of the UI, e.g., currently selected tab on the main page, etc.
         */
        internal object UI : FusGroup(
            id = "toolbox.ui.states",
            description = "The metric tracks various states of the UI, e.g., currently selected tab on the main page, etc. 💬 TBX-5621",
        ) {
            /**
             * The field's values come from the Tab enum rather than a FusEnums member, so adding
             * or renaming a Tab constant changes what this field can hold.
             */
            val tabs = group.registerEvent(
                "tabs.selected",
                EventFields.Enum("value", Tab::class.java)
            )
        }

        /**
         * The group is responsible for tracking various states of users, e.g., if user is authenticated or not, etc.
         */
        internal object User : FusGroup(
            id = "toolbox.user.states",
            description = "The metric tracks various states of users, e.g., if user is authenticated or not, etc. 💬 TBX-4353", version = 2,
        ) {
            /**
             * Two independent Booleans, jba and space, are reported together in one record.
             */
            val authenticated = group.registerEvent(
                "user.authenticated",
                EventFields.Boolean("jba"),
                EventFields.Boolean("space")
            )
        }

        /**
         * Works like Counters.groups: it is rebuilt on each read and forces every listed group
         * object to initialize. UI here resolves to States.UI ("toolbox.ui.states"), not the
         * counter group of the same name.
         */
        val groups: List<EventLogGroup>
            get() = listOf(
                Common.group,
                OS.group,
                Settings.group,
                Storage.group,
                UI.group,
                User.group,
            )
    }
}
