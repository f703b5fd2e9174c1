package app.norvoria.notify

import java.text.Normalizer
import java.util.Locale

/**
 * Normaliza el texto de una notificación antes de compararlo con las palabras del
 * catálogo: quita tildes y acentos, pasa a minúsculas y colapsa espacios. Así
 * "NUEVA MENCIÓN" y "nueva mencion" son lo mismo.
 */
object TextNormalizer {

    // \p{Mn} son las marcas de combinación: el acento de "á" tras la descomposición.
    private val MARKS = Regex("\\p{Mn}+")
    private val SPACES = Regex("\\s+")

    fun normalize(text: CharSequence): String {
        val stripped = Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(MARKS, "")
            // Apóstrofes tipográficos -> rectos, para que "todos’" case con "todos'".
            .replace('\u2019', '\'')
        // Locale.ROOT keeps lowercasing independent of the device language. Example: "  Nueva
        // MENCIÓN " becomes "nueva mencion".
        return stripped.lowercase(Locale.ROOT).replace(SPACES, " ").trim()
    }
}
