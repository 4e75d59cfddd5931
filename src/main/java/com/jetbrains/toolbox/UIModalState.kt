/*
 * Models the mutually exclusive states as a sealed interface, so a `when` over them can be
 * exhaustive. `Normal` holds no data. Every other variant wraps one value, and its `toString`
 * builds a short label from that value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion

sealed interface UIModalState {
    object Normal : UIModalState {
        override fun toString(): String = "Normal"
    }

    class Progress(val message: String) : UIModalState {
        override fun toString(): String = "Modal Action: $message"
    }

    class LicenseAgreement(val toolAndItem: ToolAndItem) : UIModalState {
        override fun toString(): String = "License Agreement for ${toolAndItem.tool.name}"
    }

    class FeedjetItem(val feedItem: RemoteFeedItem) : UIModalState {
        override fun toString(): String = "Feedjet ${feedItem.presentableFullNameAndVersion}"
    }

    class CandidateEnterpriseConfig(val config: ToolboxEnterpriseMachineConfigSuggestion) :
        UIModalState {
        override fun toString(): String = "Enterprise Join: ${config.config.tbeServerUrl}"
    }
}
