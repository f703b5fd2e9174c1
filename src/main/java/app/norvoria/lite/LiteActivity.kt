/*
 * Shows Instagram inside a WebView that a JavaScript filter script rewrites and routes. onCreate
 * reads the settings once to choose the theme and starting toggles, then builds and configures the
 * WebView, compiles the script and registers it to run at document start, and passes the view to a
 * Compose screen. Client asks LiteRouter for a Route on each main-frame navigation. The page
 * script calls back through Bridge to ask for redirects and to report hidden elements, which feed
 * the per-page counters and the stored stats. The toggles are shared between the main thread and
 * the bridge thread, and changing them rebuilds the script and reloads the home page, while a
 * lifecycle loop checks access once a second.
 */
package app.norvoria.lite

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import app.norvoria.R
import app.norvoria.core.AccessPolicy
import app.norvoria.core.Entrance
import app.norvoria.core.Settings
import app.norvoria.data.SettingsStore
import app.norvoria.gate.GateActivity
import app.norvoria.ui.NorvoriaTheme

import java.io.IOException
import java.time.LocalDateTime

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Versión **Lite**: recorre Instagram en una `WebView`, filtrada por un guion
 * (`assets/engine.js` + `assets/instagram.json`) inyectado al inicio del documento.
 *
 * La decisión URL→Route vive en [LiteRouter] y el filtrado DOM en JavaScript.
 *
 * Modo dev (solo builds depurables): el extra `nsl_fixture`=`<nombre>` carga
 * `assets/fixture_<nombre>.html` con la URL base de Instagram y corre el mismo filtrado.
 */
class LiteActivity : ComponentActivity() {

    /** Guion de filtrado compuesto en [installScript]; `null` si los assets fallaron. */
    private var script: String? = null

    /**
     * Created in onCreate before configureWebView and installScript, which both use it, so those
     * calls must stay in that order.
     */
    private lateinit var webView: WebView
    /**
     * Assigned first in onCreate because the startup settings read, watchEntrance and all stat and
     * toggle writes go through it.
     */
    private lateinit var store: SettingsStore

    /** Toggles vigentes; también los lee el puente JS desde otro hilo. */
    @Volatile
    private var toggles: LiteToggles = LiteToggles()

    /** Fixture de assets activo (dev): el puente no redirige y no se vigila la entrada.
     *  `@Volatile`: se escribe en el hilo principal y lo lee el puente JS desde otro hilo. */
    @Volatile
    private var fixtureMode = false

    // Estado de UI (Compose observa; los callbacks de la WebView, en hilo principal,
    // escriben aquí).
    private var loading by mutableStateOf(false)
    /**
     * Progress from 0 to 100 as reported by onProgressChanged; the screen uses it with loading to
     * draw the load indicator.
     */
    private var loadProgress by mutableIntStateOf(0)
    /**
     * Reset to zero by Bridge.started and raised by one for each recognised hidden element.
     */
    private var hiddenOnPage by mutableIntStateOf(0)
    /**
     * A subset of hiddenOnPage: only elements whose category is "ads" also add here, so it never
     * exceeds hiddenOnPage.
     */
    private var adsOnPage by mutableIntStateOf(0)
    private var filtersOpen by mutableStateOf(false)
    /**
     * The toggles shown in the filter sheet, updated on every apply even when unchanged, while
     * toggles only changes on a real difference and drives routing and the script.
     */
    private var shownToggles by mutableStateOf(LiteToggles())
    /**
     * Non-null while a page video is in custom fullscreen view; the back handler and
     * onShowCustomView check it first.
     */
    private var fullscreenView by mutableStateOf<View?>(null)
    /**
     * At most one pending file-chooser callback; any earlier one is answered with null before
     * being replaced, and onDestroy answers it too.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set and cleared together with fullscreenView, so exitFullscreen can tell the page its custom
     * view was closed.
     */
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /** Registro del guion en cada documento de Instagram; se retira al recomponer o en onDestroy. */
    private var scriptHandler: ScriptHandler? = null

    /** Elector de archivos de la página; el resultado vuelve al callback de la WebView. */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        fileCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
        )
        // Cleared after delivery so a later chooser request or onDestroy never answers the same
        // callback a second time.
        fileCallback = null
    }

    /**
     * Gates both WebView content debugging and fixture loading, so neither is available in release
     * builds.
     */
    private val debuggable: Boolean
        get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    override fun onCreate(savedInstanceState: Bundle?) {
        store = SettingsStore(this)
        // Lectura puntual en el arranque: decide tema y toggles iniciales sin parpadeo.
        val settings = runBlocking { store.settings.first() }
        // toggles and shownToggles start equal, so applying the same values later returns early in
        // applyToggles without a reload.
        toggles = settings.lite
        shownToggles = settings.lite

        // Tema: la preferencia de la app, con el modo oscuro del sistema como dato.
        val systemDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // Evaluated once with the current time; the theme stays fixed until the Activity is
        // recreated, for example on rotation.
        val prefersDark = settings.prefersDark(systemDark, LocalDateTime.now())
        // Antes de super.onCreate(), para que la ventana nazca con el tema elegido.
        setTheme(if (prefersDark) R.style.Theme_Norvoria else R.style.Theme_Norvoria_Light)
        // Barras transparentes (edge-to-edge) con iconos según el tema.
        val barStyle = if (prefersDark) {
            SystemBarStyle.dark(Color.TRANSPARENT)
        } else {
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        }
        // The same style is used for the status bar and the navigation bar.
        enableEdgeToEdge(barStyle, barStyle)
        super.onCreate(savedInstanceState)

        // Built with this Activity as context; it lives only as long as the Activity and is
        // detached and destroyed in onDestroy.
        webView = WebView(this)
        configureWebView()
        // Runs after the toggles are loaded from the settings, because the compiled script embeds
        // them.
        installScript()

        // Atrás: sale de pantalla completa, retrocede en el historial o, sin historial,
        // cierra (pasando antes por el HOME si se llegó desde una redirección).
        onBackPressedDispatcher.addCallback(this) {
            // Fullscreen is checked first so back closes a video before it touches the page
            // history.
            when {
                fullscreenView != null -> exitFullscreen()
                webView.canGoBack() -> webView.goBack()
                else -> {
                    // When the Activity was opened after a redirect, the system home screen is
                    // started before finishing, so closing leaves the user on the launcher.
                    if (intent.getBooleanExtra(EXTRA_FROM_REDIRECT, false)) goHome()
                    finish()
                }
            }
        }

        // onHome builds the URL from toggles rather than shownToggles, so it follows the applied
        // filter set.
        setContent {
            NorvoriaTheme(prefersDark) {
                LiteScreen(
                    webView = webView,
                    loading = loading,
                    progress = loadProgress,
                    hiddenOnPage = hiddenOnPage,
                    adsOnPage = adsOnPage,
                    fullscreenView = fullscreenView,
                    filtersOpen = filtersOpen,
                    toggles = shownToggles,
                    onHome = { webView.loadUrl(LiteRouter.home(toggles)) },
                    onReload = { webView.reload() },
                    onOpenFilters = { filtersOpen = true },
                    onCloseFilters = { updated ->
                        filtersOpen = false
                        applyToggles(updated)
                    },
                )
            }
        }

        // Started before the first load; its loop only runs while the Activity is resumed.
        watchEntrance()

        // Estado previo tras rotación; si no hay, fixture (dev) o la home.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) return
        // A bundle without saved WebView state makes restoreState return null, so it falls
        // through. loadFixtureIfRequested returns false in release builds or when the asset is
        // missing, and the home URL is loaded instead.
        if (!loadFixtureIfRequested()) webView.loadUrl(LiteRouter.home(toggles))
    }

    /**
     * Vigila la entrada al servicio cada segundo mientras la pantalla está en primer
     * plano: si la entrada fue libre y deja de serlo con la app abierta → toast, HOME
     * del sistema y check-in en el gate. Si no es libre y aún no lo fue, muestra el
     * gate una sola vez por ciclo.
     */
    private fun watchEntrance() {
        // Written by the collector and read by the polling loop; both run in lifecycleScope on the
        // main thread, so no locking is needed.
        var latest: Settings? = null
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // A child coroutine that is cancelled with the repeatOnLifecycle block each time
                // the Activity leaves the resumed state.
                launch { store.settings.collect { latest = it } }
                // Both flags reset whenever the block restarts on resume. Example: the entrance is
                // Free at the first tick, so gated is set; at a later tick it is not Free, so a
                // toast, the launcher and the gate check-in follow.
                var gated = false
                var gateShown = false
                while (true) {
                    val s = latest
                    // No check is made until the first settings value arrives, or while a fixture
                    // is loaded.
                    if (s != null && !fixtureMode) {
                        val now = LocalDateTime.now()
                        val entrance = AccessPolicy.entrance(
                            s, Settings.LITE_APP_KEY, System.currentTimeMillis(),
                            now.toLocalDate(), now.hour,
                        )
                        if (entrance == Entrance.Free) {
                            gated = true
                        } else {
                            if (gated) {
                                Toast.makeText(
                                    this@LiteActivity,
                                    getString(R.string.toast_session_over,
                                        "Instagram"),
                                    Toast.LENGTH_SHORT,
                                ).show()
                                goHome()
                                startActivity(
                                    GateActivity.checkIn(
                                        this@LiteActivity, Settings.LITE_APP_KEY))
                                // Ends the block for this resume; the loop starts again with fresh
                                // flags the next time the Activity is resumed.
                                return@repeatOnLifecycle
                            }
                            // A non-free entrance without a prior free one opens the gate once per
                            // resume, and polling goes on afterwards.
                            if (!gateShown) {
                                startActivity(GateActivity.intent(this@LiteActivity, Settings.LITE_APP_KEY))
                                gateShown = true
                            }
                        }
                    }
                    // Gives a one-second period; the delay is cancelled with the block when the
                    // Activity pauses.
                    delay(1_000)
                }
            }
        }
    }

    // ── WebView ──────────────────────────────────────────────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // Lets a desktop browser inspect page content, and only in debuggable builds.
        if (debuggable) WebView.setWebContentsDebuggingEnabled(true)
        webView.settings.apply {
            javaScriptEnabled = true // el filtrado DOM depende de esto (sin el, no hay Lite)
            domStorageEnabled = true // sesión y preferencias de Instagram
            mediaPlaybackRequiresUserGesture = true // sin autoplay de video
            // File and content URLs are not readable by pages, and window.open calls cannot create
            // new windows.
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            // Agente de usuario de Chrome en lugar del de WebView.
            userAgentString = UserAgent.asChrome(userAgentString)
        }
        // CookieManager is process-wide, so these cookie settings and the flush in onPause apply
        // to every WebView in the app.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        // Registered before any page loads so the script finds the bridge object from its first
        // run.
        webView.addJavascriptInterface(Bridge(), BRIDGE_NAME)
        webView.webViewClient = Client()
        webView.webChromeClient = Chrome()
    }

    /**
     * Compone el guion de filtrado (engine.js + instagram.json + toggles) y, si la
     * WebView admite document-start, lo registra al inicio de cada documento de Instagram.
     */
    private fun installScript() {
        // The old registration is removed first, so reinstalling after a toggle change never
        // leaves two script versions at document start.
        scriptHandler?.remove()
        scriptHandler = null
        // Both catch branches call reportScriptError, which returns null, so on failure script is
        // null and onPageFinished injects nothing.
        script = try {
            FilterScript.build(readAsset("engine.js"), readAsset("instagram.json"), toggles)
        } catch (e: IOException) {
            reportScriptError(e)
        } catch (e: IllegalArgumentException) {
            reportScriptError(e)
        }
        val compiled = script
        // Without document-start support, the onPageFinished injection is the only one, so
        // filtering begins only after the page has loaded.
        if (compiled != null && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Registered only for the two origins in SCRIPT_ORIGINS; other subdomains that pass
            // isInstagram get only the onPageFinished injection.
            scriptHandler = WebViewCompat.addDocumentStartJavaScript(webView, compiled, SCRIPT_ORIGINS)
        }
    }

    /** Acusa el fallo de compilación en logcat y por toast. Siempre `null`: Lite sigue sin filtros. */
    private fun reportScriptError(e: Exception): String? {
        Log.e(TAG, "Filtros no cargados", e)
        Toast.makeText(this, "No se pudieron cargar los filtros: ${e.message}", Toast.LENGTH_LONG).show()
        return null
    }

    /**
     * Reads the whole asset as UTF-8 text; an IOException for a missing asset reaches the caller.
     */
    private fun readAsset(name: String): String =
        assets.open(name).bufferedReader().use { it.readText() }

    /** ¿La URL es de instagram.com o de uno de sus subdominios? */
    private fun isInstagram(url: String?): Boolean {
        val host = Uri.parse(url ?: return false).host?.lowercase() ?: return false
        return host == "instagram.com" || host.endsWith(".instagram.com")
    }

    // ── Fixture DOM real (dev) ───────────────────────────────────────────────

    /** Carga `assets/fixture_<nombre>.html` con la URL de Instagram si el intent lo pide. */
    private fun loadFixtureIfRequested(): Boolean {
        // Example: the extra "feed_home" loads fixture_feed_home.html. Only lowercase letters and
        // underscores are accepted, and any other value, or a release build, returns false.
        val name = intent.getStringExtra(EXTRA_FIXTURE)
            ?.takeIf { debuggable && Regex("[a-z_]+").matches(it) } ?: return false
        val html = try {
            readAsset("fixture_$name.html")
        } catch (e: IOException) {
            // A missing fixture returns false so onCreate loads the real home page instead.
            return false
        }
        // Set before loading so that Bridge.route returns no redirect and watchEntrance skips its
        // access checks.
        fixtureMode = true
        // The base URL makes the fixture run with an Instagram origin, so relative links resolve
        // and isInstagram matches in onPageFinished.
        webView.loadDataWithBaseURL("https://www.instagram.com/", html, "text/html", "utf-8", null)
        return true
    }

    // ── Acciones de UI ───────────────────────────────────────────────────────

    private fun applyToggles(updated: LiteToggles) {
        shownToggles = updated
        // When the values equal the current toggles, only the sheet state changes: nothing is
        // saved, recompiled or reloaded.
        if (updated == toggles) return
        toggles = updated
        // Saving runs asynchronously, but toggles is already updated in memory, so routing uses
        // the new values at once.
        lifecycleScope.launch { store.setLiteToggles(updated) }
        // Recompiles with the new toggles and replaces the document-start registration.
        installScript()
        // Recarga a la home bajo el filtrado nuevo.
        fixtureMode = false
        webView.loadUrl(LiteRouter.home(updated))
    }

    private fun exitFullscreen() {
        // Both the back handler and onHideCustomView call this, so a second call returns here.
        if (fullscreenView == null) return
        // The state is cleared before the callback is answered, so a nested call back into this
        // method stops at the guard.
        fullscreenView = null
        fullscreenCallback?.onCustomViewHidden()
        fullscreenCallback = null
    }

    private fun openExternally(uri: Uri) {
        try {
            // The BROWSABLE category limits the match to activities that accept links opened from
            // a browser.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {
            // Sin navegador/app que lo atienda: no hay nada que hacer.
        }
    }

    /** Lleva al HOME del sistema (launcher), no a un menú de la app. */
    fun goHome() {
        // If no launcher handles the intent, nothing happens.
        try {
            startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: ActivityNotFoundException) {
        }
    }

    // `setIntent(intent)` para que atrás lea los extras del intent nuevo.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onCreate, which keeps the page history across rotation.
        webView.saveState(outState)
    }

    override fun onPause() {
        // Pauses WebView work such as timers and media before the Activity pauses, then writes
        // cookies to disk.
        webView.onPause()
        // Persiste las cookies (sesión de Instagram) a disco.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the WebView after super.onResume, the reverse order of onPause.
        webView.onResume()
    }

    override fun onDestroy() {
        // Answers any pending chooser with null so the page is not left waiting after the Activity
        // is gone.
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        // Removes the document-start registration before the WebView is detached and destroyed.
        scriptHandler?.remove()
        (webView.parent as? ViewGroup)?.removeView(webView)
        // Destroyed only after it is detached from its parent view.
        webView.destroy()
        super.onDestroy()
    }

    // ── Router + callbacks de la WebView ─────────────────────────────────────

    /** Puente hacia el guion de filtrado, expuesto a la página como `NorvoriaLite`. */
    inner class Bridge {

        /** Redirección para la URL que consulta el guion; vacía en modo fixture. */
        @JavascriptInterface
        fun route(url: String?): String {
            // Called on a bridge thread, which is why fixtureMode and toggles are volatile. The
            // empty string is the reply for a fixture or a null URL.
            if (fixtureMode || url == null) return ""
            return LiteRouter.redirectFor(url, toggles)
        }

        /** El guion arrancó en una página: los conteos de la barra vuelven a cero. */
        @JavascriptInterface
        fun started() = runOnUiThread {
            // Moved to the main thread because Compose state is written there.
            hiddenOnPage = 0
            adsOnPage = 0
        }

        /** El guion ocultó un elemento: suma al conteo de la página y a las estadísticas. */
        @JavascriptInterface
        fun hidden(reason: String?) {
            // A reason that LiteStats does not map to a category is ignored and not counted.
            val category = LiteStats.categoryOf(reason) ?: return
            runOnUiThread {
                hiddenOnPage += 1
                if (category == LiteStats.ADS) adsOnPage += 1
                // Each hidden element adds one to the stored stats for its category.
                lifecycleScope.launch { store.recordLiteHidden(category) }
            }
        }
    }

    private inner class Chrome : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            loadProgress = newProgress
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // Solo los mensajes del filtrado llegan a logcat.
            if (consoleMessage.message().startsWith("[NorvoriaLite]")) {
                Log.d(TAG, consoleMessage.message())
            }
            return true
        }

        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean {
            // A request that is still pending is answered with null before the new one takes its
            // place.
            fileCallback?.onReceiveValue(null)
            fileCallback = callback
            return try {
                filePicker.launch(params.createIntent())
                true
            } catch (_: ActivityNotFoundException) {
                // Cleared because no picker was started, so this callback will never get a result.
                fileCallback = null
                false
            }
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // A second custom view is refused at once while one is already shown.
            if (fullscreenView != null) {
                callback.onCustomViewHidden()
                return
            }
            fullscreenView = view
            fullscreenCallback = callback
        }

        override fun onHideCustomView() = exitFullscreen()
    }

    private inner class Client : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframe navigations bypass the router entirely.
            if (!request.isForMainFrame) return false
            // The when covers every Route, so adding one makes this stop compiling until it is
            // handled.
            return when (val route = LiteRouter.decide(request.url.toString(), toggles)) {
                Route.Allow -> false
                is Route.Redirect -> {
                    // Loads the replacement URL, and true cancels the original navigation.
                    view.loadUrl(route.url)
                    true
                }
                Route.External -> {
                    // Opened outside the app, while Block just cancels the navigation by returning
                    // true.
                    openExternally(request.url)
                    true
                }
                Route.Block -> true
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            loading = true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // With document-start support the script has already run once, and it runs again here
            // once the page has finished loading.
            loading = false
            // Inyección también al terminar la carga, solo en páginas de Instagram.
            script?.takeIf { isInstagram(url) }
                ?.let { view.evaluateJavascript(it, null) }
        }

        /**
         * El renderizador murió: se cierra la Activity. Devolver `true` declara tratada
         * la baja, para que el proceso de la app no caiga con él.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            Log.w(TAG, "El renderizador del WebView terminó (crash=${detail.didCrash()})")
            // The WebView is no longer usable after its renderer dies, so the Activity closes.
            finish()
            return true
        }
    }

    companion object {
        /**
         * Public so that other components can mark an intent as coming from a redirect.
         */
        const val EXTRA_FROM_REDIRECT = "from_redirect"
        private const val EXTRA_FIXTURE = "nsl_fixture"
        /**
         * The name the page script uses to reach Bridge.
         */
        private const val BRIDGE_NAME = "NorvoriaLite"
        private const val TAG = "NorvoriaLite" // logs del motor bajo un tag común
        /**
         * Origins for the document-start registration only; the onPageFinished injection uses
         * isInstagram instead.
         */
        private val SCRIPT_ORIGINS = setOf(
            "https://www.instagram.com", "https://instagram.com",
        )
    }
}
