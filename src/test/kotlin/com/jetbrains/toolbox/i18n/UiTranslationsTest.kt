package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.UILanguage
import kotlin.test.Test
import kotlin.test.assertEquals

/** The bundled po/<language tag>.po, loaded as choosing a language in Settings loads it. */
class UiTranslationsTest {
    @Test
    fun `choosing Deutsch translates the main window's texts and English turns them back`() {
        // setupLanguage changes the global i18n state, so the test ends on EN to leave English for
        // other tests.
        UILanguage.DE.setupLanguage()
        assertEquals("Projekte", i18n.tr("Projects"))
        // The placeholder is filled after translation.
        assertEquals("Toolbox App-Menü", i18n.tr("{{appName}} menu", "appName" to "Toolbox App"))

        UILanguage.EN.setupLanguage()
        assertEquals("Projects", i18n.tr("Projects"))
    }
}
