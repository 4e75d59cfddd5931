/*
 * Tests the screen stack of NavigatorImpl: navigate pushes a screen, back pops one, and every step
 * taken is reported to a listener with origin, target and input source. A modal screen refuses a
 * plain back, replace takes the current screen's place, and opening Settings over Settings swaps
 * it in place.
 */
package navigation

import com.jetbrains.toolbox.fus.FusEnums
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class NavigatorImplTest {
  @Test
  fun `back walks the stack down to the first screen and reports every step`() {
    val steps = mutableListOf<String>()
    // The listener formats each step; a call without a generator reports MOUSE, as the expected
    // list shows.
    val navigator = NavigatorImpl(Screen.Main) { steps += "${it.from.id} > ${it.to.id} ${it.generator.name}" }
    val settings = Screen.Settings()
    navigator.navigate(settings)
    navigator.navigate(Screen.ThirdParty, generator = FusEnums.UIGenerator.KEYBOARD)
    // previousScreen is the entry below the top of the stack: Settings while ThirdParty is shown.
    assertSame(settings, navigator.previousScreen.value)

    navigator.back(generator = FusEnums.UIGenerator.KEYBOARD)
    assertSame(settings, navigator.current.value)
    assertSame(Screen.Main, navigator.previousScreen.value)
    navigator.back()
    assertSame(Screen.Main, navigator.current.value)
    // With only Main left, there is no previous screen.
    assertNull(navigator.previousScreen.value)
    // Nothing below the first screen: the step is not taken and not reported.
    navigator.back()
    assertSame(Screen.Main, navigator.current.value)

    // Five calls give four steps: the back that was refused at the bottom of the stack is missing.
    assertEquals(listOf(
      "Main > Toolbox App Settings MOUSE",
      "Toolbox App Settings > Third-Party Software List KEYBOARD",
      "Third-Party Software List > Toolbox App Settings KEYBOARD",
      "Toolbox App Settings > Main MOUSE",
    ), steps)
  }

  @Test
  fun `a screen that forbids navigation is left only by force, a replaced or reopened screen is not stacked`() {
    val navigator = NavigatorImpl(Screen.Main)
    navigator.navigate(Screen.ModalAction("Moving installed tools"))
    // The modal screen blocks a plain back, so it stays shown.
    navigator.back()
    assertEquals("Moving installed tools", navigator.current.value.id)
    // force skips that block and returns to Main.
    navigator.back(force = true)
    assertSame(Screen.Main, navigator.current.value)

    // Onboarding hands over to the main screen, which then has nothing to go back to.
    val onboarding = NavigatorImpl(Screen.Onboarding)
    // replace puts Main in Onboarding's place instead of on top of it.
    onboarding.navigate(Screen.Main, replace = true)
    assertSame(Screen.Main, onboarding.current.value)
    assertNull(onboarding.previousScreen.value)

    // Opening Settings again from Settings (e.g. its hotkey) takes the place of the shown one.
    onboarding.navigate(Screen.Settings())
    val again = Screen.Settings()
    onboarding.navigate(again)
    // The newer Settings instance is shown, and Main, not the first Settings, is still below it.
    assertSame(again, onboarding.current.value)
    assertSame(Screen.Main, onboarding.previousScreen.value)
  }
}
