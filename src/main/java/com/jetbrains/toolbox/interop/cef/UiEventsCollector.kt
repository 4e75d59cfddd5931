/*
 * Passes each event from the UI global state to a WindowEventCollector constructed with the given
 * UI.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxUi

suspend fun collectUiEvents(uiGlobalState: UIGlobalState, ui: ToolboxUi) {
    uiGlobalState.events.collect(WindowEventCollector(ui))
}
