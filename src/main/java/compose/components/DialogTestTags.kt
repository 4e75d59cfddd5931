package compose.components

/**
 * Test tags of the dialog buttons.
 */
object DialogTestTags {
    /**
     * UI tests find the buttons by these strings, so renaming them breaks those tests.
     */
    const val primaryButton = "dialogPrimaryButton"
    const val secondaryButton = "dialogSecondaryButton"
}
