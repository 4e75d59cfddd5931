/*
 * Maps window-related UI events onto calls on the Toolbox UI: show, hide, hide-and-dispose and
 * switching to the Services tab. Any other event is ignored.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.demo.ToolboxUi

import kotlinx.coroutines.flow.FlowCollector

import org.tinylog.kotlin.Logger

class WindowEventCollector(val ui: ToolboxUi) : FlowCollector<UIEvent> {
    override suspend fun emit(value: UIEvent) {
        when (value) {
            UIEvent.ShowWindow -> {
                ui.showWindow()
            }
            UIEvent.HideWindow -> {
                ui.hideWindow()
            }
            UIEvent.HideAndDisposeWindow -> {
                ui.hideAndDispose()
            }
            UIEvent.SwitchToServicesTab -> {
                // A failed tab change is logged rather than rethrown, so it does not end the flow
                // collection that feeds this collector.
                try {
                    ui.navigator.changeTab(Tab.Services)
                } catch (t: Throwable) {
                    Logger.error(t, "Failed to switch to Service tab")
                }
            }
            else -> null
        }
    }
}
