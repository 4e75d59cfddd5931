/*
 * Provides a composition local for Navigator that fails with an error if it is read without a
 * provider. It also adds a composable back-button label derived from the navigator's previous
 * screen.
 */
package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

import com.jetbrains.toolbox.demo.LocalI18n

import compose.navigation.Navigator

val LocalNavigator: ProvidableCompositionLocal<Navigator> = compositionLocalOf { error("No Navigator provided") }

val Navigator.backLabel: String
  @Composable get() {
    val i18n = LocalI18n.current
    val currentScreen = this.previousScreen.value
    // Main maps to the translated main tab name; any other screen uses its own title.
    return when (currentScreen) {
      is Screen.Main -> i18n.tr(mainPageTab.name)
      // no previous screen to go back to
      null -> i18n.tr("Back")
      else -> currentScreen.title
    }
  }
