/*
 * Checks LiteRouter.decide's four outcomes (Allow, Redirect, External, Block) for URLs under the
 * default toggles and with all of them off. It also checks that redirectFor gives an empty string
 * when nothing redirects, and that UserAgent.asChrome strips the WebView markers.
 */
package app.norvoria.lite

import org.junit.Assert.assertEquals
import org.junit.Test

class LiteRouterTest {

    private val ig = LiteRouter.ORIGIN
    private val on = LiteToggles()
    /**
     * With everything off, home, reels and explore pass unchanged.
     */
    private val off = LiteToggles(false, false, false, false, false, false)

    private fun route(url: String, toggles: LiteToggles = on) = LiteRouter.decide(url, toggles)

    @Test fun keepsRedirectsOpensOutsideOrBlocks() {
        listOf("$ig/?variant=following", "$ig/p/abc/", "$ig/explore/tags/gatos/", "https://l.instagram.com/?u=x",
            "https://scontent.cdninstagram.com/v/a.jpg", "https://m.facebook.com/login/", "about:blank")
            .forEach { assertEquals(it, Route.Allow, route(it)) }
        listOf("$ig/", "$ig/reels/", "$ig/explore/").forEach { assertEquals(it, Route.Allow, route(it, off)) }

        // La query "siguiendo" se compara entera; /reels/ID abre ese reel; el resto de /reels, a casa.
        assertEquals(Route.Redirect("$ig/?variant=following"), route("$ig/?variant=followingx"))
        assertEquals(Route.Redirect("$ig/reel/C0dE_-9/"), route("$ig/reels/C0dE_-9/"))
        assertEquals(Route.Redirect("$ig/?variant=following"), route("$ig/reels/audio/"))
        assertEquals(Route.Redirect("$ig/explore/search/"), route("$ig/explore/"))
        // No redirect is signalled by an empty string, not by null.
        assertEquals("", LiteRouter.redirectFor("$ig/p/abc/", on))

        // Hosts that only contain or start with a platform name go outside, so the host is matched
        // as a whole.
        listOf("https://example.com/", "https://notfacebook.com/", "https://instagram.com.evil.io/")
            .forEach { assertEquals(it, Route.External, route(it)) }
        // The intent: and javascript: schemes, a space in the path and an empty host are all
        // blocked.
        listOf("intent://x#Intent;end", "javascript:alert(1)", "$ig/a b", "https:///nohost")
            .forEach { assertEquals(it, Route.Block, route(it)) }
    }

    /**
     * Both "; wv" and "Version/4.0 " are removed; everything else stays byte for byte.
     */
    @Test fun userAgentLosesTheWebViewMarks() {
        assertEquals(
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36",
            UserAgent.asChrome("Mozilla/5.0 (Linux; Android 14; Pixel 8; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/126.0 Mobile Safari/537.36"),
        )
    }
}
