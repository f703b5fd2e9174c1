/*
 * Runs engine.js together with the instagram.json rules, combined by FilterScript.build, against
 * the fixed FEED page in HtmlUnit. FEED's own script defines window.NorvoriaLite, which logs
 * started and hidden calls and answers route. The tests read that log and list which elements with
 * an id are still visible. feed loads the page and injects the script, js evaluates an expression,
 * and shown reports visibility.
 */
package app.norvoria.lite

import java.io.File
import java.net.URL
import org.htmlunit.MockWebConnection
import org.htmlunit.WebClient
import org.htmlunit.html.HtmlPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Corre assets/engine.js sobre un feed de prueba en HtmlUnit (DOM + JS reales). Va con Robolectric
 * porque el Rhino de HtmlUnit lee android.os.Build si está en el class path.
 */
@RunWith(RobolectricTestRunner::class)
class LiteEngineTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own client, closed in
     * close.
     */
    private val client = WebClient()

    @After fun close() = client.close()

    /** Carga el feed e inyecta el guion dos veces, como hacen el inicio de documento y onPageFinished. */
    private fun feed(toggles: LiteToggles): HtmlPage {
        // FEED is served at the origin root and a stub page everywhere else, so a navigation
        // started by the router lands somewhere.
        client.webConnection = MockWebConnection().apply {
            setResponse(URL("${LiteRouter.ORIGIN}/"), FEED)
            setDefaultResponse("<html><body>otra</body></html>")
        }
        val page = client.getPage<HtmlPage>("${LiteRouter.ORIGIN}/")
        val script = FilterScript.build(asset("engine.js"), asset("instagram.json"), toggles)
        // The second injection checks that the engine does not report or hide the same item twice.
        repeat(2) { page.executeJavaScript(script) }
        // Lets timers and observers started by the script run for up to 2 s before assertions.
        client.waitForBackgroundJavaScript(2_000)
        return page
    }

    /**
     * Path relative to the working directory, which is the module root under Gradle.
     */
    private fun asset(name: String) = File("src/main/assets/$name").readText()

    /**
     * Returns the script's result as a string, so callers compare plain text.
     */
    private fun HtmlPage.js(code: String) = executeJavaScript(code).javaScriptResult.toString()

    /**
     * Lists ids in document order whose inline display is not "none"; only the inline style is
     * checked.
     */
    private fun HtmlPage.shown() = js(
        "Array.prototype.slice.call(document.querySelectorAll('[id]'))" +
            ".filter(function (e) { return e.style.display != 'none'; }).map(function (e) { return e.id; }).join(' ')")

    @Test fun hidesWhatTheTogglesNameAndReportsEachOnce() {
        val page = feed(LiteToggles(hideFeedReels = true))
        // The log is "started" and then one reason per hidden item, each only once despite the
        // double injection.
        val log = page.js("NorvoriaLite.log.join('|')").split('|')
        assertEquals(listOf("started", "publicidad", "no-seguido", "reel", "tras-estas-al-dia", "bloque-sugerido"), log)
        // Every reported reason must map to a LiteStats category, since LiteActivity counts
        // reasons through that mapping.
        log.drop(1).forEach { assertEquals(it, true, LiteStats.categoryOf(it) != null) }
        // The "app" link is missing from the visible list here and also with all toggles off, and
        // no log entry reports it.
        assertEquals("friend", page.shown())

        // Navegación dentro de la página: pregunta al router y sigue su respuesta.
        page.js("history.pushState({}, '', '/reels/'); ''")
        client.waitForBackgroundJavaScript(2_000)
        // pushState to /reels/ makes the engine ask route. The page's route answers the
        // following-feed URL, and the window ends up there.
        assertEquals("${LiteRouter.ORIGIN}/?variant=following", client.currentWindow.enclosedPage.url.toString())
    }

    @Test fun togglesOffHideNothing() {
        // All six toggles off, passed by position.
        val page = feed(LiteToggles(false, false, false, false, false, false))
        assertEquals("started", page.js("NorvoriaLite.log.join('|')"))
        assertEquals("reels friend ad stranger block reel after", page.shown())
    }

    private companion object {
        /**
         * Every item that could be hidden carries an id so shown can list it; the article after
         * the "caught up" text is hidden with the reason "tras-estas-al-dia".
         */
        val FEED = """
            <html><body>
            <nav><a id="reels" href="/reels/">Reels</a><a id="app" href="https://play.google.com/store/apps/details?id=x">App</a></nav>
            <main><div>
              <article id="friend"><a href="/ana/">ana</a><a href="/p/1/">1 h</a></article>
              <article id="ad"><a href="/marca/">marca</a><span><span>Sponsored</span></span></article>
              <article id="stranger"><a href="/x/">x</a><div><div>Follow</div></div></article>
              <div id="block"><div><span>Suggested for you</span></div><button>Follow</button></div>
              <article id="reel"><a href="/reel/abc/">2 h</a></article>
              <div><span>You're all caught up</span></div>
              <article id="after"><a href="/y/">y</a></article>
            </div></main>
            <script>
              window.NorvoriaLite = { log: [],
                started: function () { this.log.push('started'); },
                hidden: function (reason) { this.log.push(reason); },
                route: function (url) { return url.indexOf('/reels/') > 0 ? '${LiteRouter.ORIGIN}/?variant=following' : ''; } };
            </script>
            </body></html>
        """.trimIndent()
    }
}
