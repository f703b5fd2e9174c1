package app.norvoria.gate

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.norvoria.core.AccessPolicy
import app.norvoria.core.EarnedEntries
import app.norvoria.core.Entrance
import app.norvoria.core.Entry
import app.norvoria.core.RiskHours
import app.norvoria.core.Settings
import app.norvoria.data.FutureSelf
import app.norvoria.data.RulesRepository
import app.norvoria.data.SettingsStore
import app.norvoria.ui.NorvoriaTheme
import app.norvoria.ui.loadInstalledAppIcons
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

/**
 * The pause-before-access screen shown in front of a gated app.
 *
 * Declining goes Home and records a block. Entering is recorded through
 * [SettingsStore.enter]; once it succeeds the gate closes so the app can open.
 *
 * A pending check-in from an earlier visit is shown on the screen as well.
 * In check-in-only mode there is nothing to enter, and the gate closes once
 * no check-in is pending.
 */
class GateActivity : ComponentActivity() {

    private lateinit var store: SettingsStore
    private var appKey by mutableStateOf("")
    private var settings by mutableStateOf<Settings?>(null)

    // Ticks once a second while the gate is open, so a pending check-in
    // surfaces when its delay elapses rather than when the screen cycles.
    private var nowMs by mutableLongStateOf(System.currentTimeMillis())

    // The gated app's own icon, resolved from the rules. Null until loaded,
    // or when no installed package provides one.
    private var icon by mutableStateOf<ImageBitmap?>(null)

    // True while an entry is being recorded; guards against a second tap.
    private var entering by mutableStateOf(false)

    // Opened only to ask a pending check-in: nothing to enter, declining
    // records no block, and the gate closes once no check-in is pending.
    private var checkInOnly by mutableStateOf(false)

    // Passed through to the screen as given by the caller of [checkIn].
    private var drifted by mutableStateOf(false)

    // The voice in the gate. One player, shared by the automatic preview and
    // the manual replay — there is never a second voice underneath the first.
    private var player: MediaPlayer? = null
    private var playing by mutableStateOf(false)
    private var autoPlayed = false

    // Set when the gate closes to let the gated app through, so onStop
    // does not treat it as leaving the gate.
    private var leavingToApp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        store = SettingsStore(this)
        // A missing extra gives an empty key. No rule matches it, the label falls back to the
        // empty key, and declining records nothing.
        appKey = intent.getStringExtra(EXTRA_APP).orEmpty()
        checkInOnly = intent.getBooleanExtra(EXTRA_CHECK_IN, false)
        drifted = intent.getBooleanExtra(EXTRA_DRIFT, false)
        // Read once, blocking, so the first frame already has the right theme.
        val initial = runBlocking { store.settings.first() }
        settings = initial
        val inNight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val now = LocalDateTime.now()
        val dark = initial.prefersDark(inNight, now)

        // System bars follow the same light/dark choice as the screen.
        val style = if (dark) {
            SystemBarStyle.dark(Color.TRANSPARENT)
        } else {
            SystemBarStyle.light(
                Color.TRANSPARENT,
                Color.TRANSPARENT,
            )
        }
        enableEdgeToEdge(
            statusBarStyle = style,
            navigationBarStyle = style,
        )
        super.onCreate(savedInstanceState)

        // Back declines, same as the decline button.
        onBackPressedDispatcher.addCallback(this) { decline() }
        // The gate is showing now, so clear the blocked flag.
        if (initial.gateBlocked) background.launch { store.setGateBlocked(false) }
        // Rules are read once per creation. The icon, label and app lookups all use this snapshot.
        val rules = RulesRepository.get(this).ruleSet

        lifecycleScope.launch {
            // While started: follow settings, load the icon, and check every
            // second whether the gate should close.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { store.settings.collect { settings = it } }

                // Follows appKey, so a new target from onNewIntent gets its own icon and never keeps
                // the last one.
                launch {
                    snapshotFlow { appKey }.collectLatest { key ->
                        icon = null
                        val app = rules.apps.firstOrNull { it.key == key } ?: return@collectLatest
                        // 56 dp converted to pixels. For example, density 2.75 gives 154 px.
                        val px = (resources.displayMetrics.density * 56f).toInt()
                        icon = withContext(Dispatchers.IO) {
                            // Takes the first icon the loader returns for the app's packages. It
                            // stays null if none is installed.
                            loadInstalledAppIcons(this@GateActivity, app.packages, px).values.firstOrNull()
                        }
                    }
                }

                // Play the future-self voice once, if the hour calls for it.
                maybeAutoPlay()

                while (true) {
                    nowMs = System.currentTimeMillis()
                    if (checkInOnly) {
                        if (pendingCheckIn() == null) {
                            // Marked first, so onStop does not treat this exit as leaving the
                            // gate.
                            leavingToApp = true
                            finish()
                        }
                    } else if (currentEntrance() == Entrance.Free) {
                        // Access opened up some other way; nothing left to gate.
                        leavingToApp = true
                        finish()
                    }
                    // This loop is cancelled when the gate drops below STARTED and restarts on the
                    // next start, so nowMs only ticks while visible.
                    delay(1000)
                }
            }
        }

        setContent {
            val current = settings ?: return@setContent
            val app = rules.apps.firstOrNull { it.key == appKey }
            val now = LocalDateTime.now()
            // The dark flag is fixed in onCreate. Later setting changes do not switch the theme
            // until the activity is recreated.
            NorvoriaTheme(dark) {
                GateScreen(
                    appKey = appKey,
                    appLabel = app?.label ?: appKey,
                    icon = icon,
                    entrance = currentEntrance(),
                    todaysEntries = current.entries.filter { it.date == now.toLocalDate().toString() },
                    appLabels = rules.apps.associate { it.key to it.label },
                    entering = entering,
                    pendingCheckIn = pendingCheckIn(),
                    checkInOnly = checkInOnly,
                    onCheckIn = ::answer,
                    onDecline = ::decline,
                    onEnter = ::enter,
                    extras = extras(current),
                )
            }
        }
    }

    // Self-help extras shown on the gate: breathing, intent, the future-self
    // message and voice, and steps toward the next entry.
    private fun extras(current: Settings): GateExtras {
        val now = LocalDateTime.now()
        val today = now.toLocalDate()
        val risky = RiskHours.isNear(current.riskHour(), now.hour, now.minute)
        // The voice counts only if it was recorded and the file still exists.
        val voice = current.futureVoiceAt > 0 && FutureSelf.voiceFile(this).exists()
        return GateExtras(
            breathe = current.coach.breathe || risky,
            watchIntent = current.coach.watchIntent,
            riskNear = risky,
            future = if (current.futureText.isBlank() && !voice) null
            else FutureSelfUi(current.futureText, voice),
            stepsToNext = if (current.coach.earnBySteps && current.effectiveAccess(today).dailyEntries > 0) {
                EarnedEntries.stepsToNext(current.stepsOn(today), current.coach.stepsPerEntry)
            } else null,
            drifted = drifted,
            playing = playing,
            onPlay = ::togglePlay,
        )
    }

    private fun maybeAutoPlay() {
        if (autoPlayed || checkInOnly) return
        val current = settings ?: return
        if (currentEntrance() == Entrance.Free) return
        // Auto-preview only late at night or near the risk hour; a daytime
        // open stays quiet.
        val now = LocalDateTime.now()
        // For example, 21:00, 23:30 and 04:59 qualify, but 05:00 does not.
        val riskyHour = now.hour >= 21 || now.hour < 5 ||
            RiskHours.isNear(current.riskHour(), now.hour, now.minute)
        if (!riskyHour) return
        // Marked before the voice check, so one risky-hour open is evaluated at most once, even if
        // no voice is set yet.
        autoPlayed = true
        if (current.futureVoiceAt > 0) playVoice()
    }

    private fun togglePlay() { if (playing) stopVoice() else playVoice() }

    private fun playVoice() {
        val file = FutureSelf.voiceFile(this)
        if (!file.exists()) return
        // Releasing any current player first keeps a single voice playing.
        stopVoice()
        val newPlayer = MediaPlayer()
        player = try {
            newPlayer.apply {
                setDataSource(file.path)
                // Completion releases the player and clears playing, so the replay button resets
                // itself.
                setOnCompletionListener { stopVoice() }
                prepare()
                start()
            }
        } catch (_: Exception) {
            newPlayer.release()
            null
        }
        // A failed prepare or start leaves player null and playing false.
        playing = player != null
    }

    private fun stopVoice() {
        // Errors from stop or release are ignored, and the reference is dropped regardless.
        player?.let { runCatching { it.stop(); it.release() } }
        player = null
        playing = false
    }

    override fun onDestroy() { stopVoice(); super.onDestroy() }

    private fun currentEntrance(): Entrance {
        // Settings are assigned in onCreate before anything calls this. Null is read as Free.
        val current = settings ?: return Entrance.Free
        val now = LocalDateTime.now()
        return AccessPolicy.entrance(current, appKey, nowMs, now.toLocalDate(), now.hour)
    }

    private fun pendingCheckIn(): Entry? {
        val current = settings ?: return null
        val today = java.time.LocalDate.now()
        // Only the first pending check-in is shown, in the order AccessPolicy returns them.
        return AccessPolicy.pendingCheckIns(current, nowMs, today).firstOrNull()
    }

    private fun answer(entry: Entry, kept: Boolean) {
        background.launch { store.answerCheckIn(entry, kept) }
    }

    private fun enter(reason: String) {
        // The flag is cleared whether or not the entry was recorded. On failure the gate stays
        // open and another tap can try again.
        if (entering) return
        entering = true
        // This runs in lifecycleScope, unlike background writes, so finish is only reached while
        // the activity is alive.
        lifecycleScope.launch {
            val ok = store.enter(appKey, reason)
            entering = false
            if (ok) {
                leavingToApp = true
                finish()
            }
        }
    }

    // Record the block (not for a check-in) and go Home.
    private fun decline() {
        val key = appKey
        // An empty key or a check-in-only visit records no block.
        if (key.isNotEmpty() && !checkInOnly) background.launch { store.recordBlock(key) }
        // Home is started before finishing, so finishing the gate leaves the user on the launcher.
        goHome()
        finish()
    }

    private fun goHome() {
        try {
            startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: ActivityNotFoundException) { /* no launcher resolvable; already declined */ }
    }

    // A new target while the gate is showing: take over its extras.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Reassigning these state values recomposes the screen for the new target.
        appKey = intent.getStringExtra(EXTRA_APP).orEmpty()
        checkInOnly = intent.getBooleanExtra(EXTRA_CHECK_IN, false)
        drifted = intent.getBooleanExtra(EXTRA_DRIFT, false)
    }

    // Any way out other than into the gated app closes the gate.
    override fun onStop() {
        super.onStop()
        stopVoice()
        // A configuration change recreates the gate instead of closing it, and an exit already
        // marked as going into the gated app is left alone. Any other stop, such as Home, Recents
        // or a screen lock, finishes the gate.
        if (!isFinishing && !isChangingConfigurations && !leavingToApp) finish()
    }

    companion object {
        const val EXTRA_APP = "app_key"
        /**
         * Kept private so check-in mode and drift can only be set through checkIn.
         */
        private const val EXTRA_CHECK_IN = "check_in"
        private const val EXTRA_DRIFT = "drifted"

        // Outlives the activity, so writes finish after the gate has closed.
        private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // Opens the gate for the given app key.
        fun intent(context: Context, appKey: String): Intent =
            Intent(context, GateActivity::class.java)
                .putExtra(EXTRA_APP, appKey)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Opens the gate in check-in-only mode for the given app key.
        //
        // @param drifted passed through to the screen.
        fun checkIn(context: Context, appKey: String, drifted: Boolean = false): Intent =
            intent(context, appKey).putExtra(EXTRA_CHECK_IN, true).putExtra(EXTRA_DRIFT, drifted)
    }
}
