package compose.components

import androidx.compose.ui.graphics.Color
import kotlin.math.absoluteValue

/**
 * Background gradients of generated avatars; the same seed always gets the same gradient.
 */
object AvatarPalette {
    /**
     * Adding or removing pairs changes the modulus below, which moves most existing seeds to
     * another gradient.
     */
    private val gradients = listOf(
        Color(0xFF6B57FF) to Color(0xFFFF45ED),
        Color(0xFF087CFA) to Color(0xFF21D789),
        Color(0xFFFC801D) to Color(0xFFFE2857),
        Color(0xFF00CFB3) to Color(0xFF087CFA),
        Color(0xFFFE2857) to Color(0xFF6B57FF),
        Color(0xFF21D789) to Color(0xFFFCF84A),
    )

    /**
     * String.hashCode depends only on the text, so a name keeps its gradient across runs. Example:
     * hash 13 picks 13 % 6 = 1.
     */
    fun gradient(seed: String): Pair<Color, Color> = gradients[seed.hashCode().absoluteValue % gradients.size]
}

/**
 * Text helpers for generated avatars.
 */
object Avatars {
    /**
     * Upper-case first letters of the first two words of [name], e.g. "Acme Labs" gives "AL".
     */
    fun initials(name: String): String =
        name.split(' ', '-', '_', '.').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }
}
