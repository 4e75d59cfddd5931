package compose.components.form

/**
 * The settings fields that a screen can ask Settings to scroll to and highlight.
 */
enum class FormFields(val readableName: String) {
    None("None"),
    Account("Account"),
    Proxy("Proxy"),
    /**
     * readableName differs from the constant name where it has a space, as in "Shell scripts".
     */
    ShellScripts("Shell scripts"),
}

/**
 * The field [id] to highlight while [enabled]; the first field shown with that id clears it.
 */
class HighlightedFormField(val id: FormFields, var enabled: Boolean)
