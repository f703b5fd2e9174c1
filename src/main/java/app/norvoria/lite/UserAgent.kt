package app.norvoria.lite

/**
 * Convierte el user-agent de la WebView en uno de Chrome móvil, partiendo del
 * UA real del sistema y quitándole la marca de WebView y el token "Version/N".
 */
object UserAgent {

    private val WEBVIEW_MARK = Regex(""";\s*wv\b""")
    private val VERSION_TOKEN = Regex("""\sVersion/\d+(\.\d+)*""")

    fun asChrome(webViewUserAgent: String): String =
        webViewUserAgent
            .replace(WEBVIEW_MARK, "")
            .replace(VERSION_TOKEN, "")
}
