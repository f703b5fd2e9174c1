package app.norvoria.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import app.norvoria.R
import app.norvoria.core.AccessPolicy
import app.norvoria.core.BlockGate
import app.norvoria.core.Debouncer
import app.norvoria.core.Drift
import app.norvoria.core.DriftTracker
import app.norvoria.core.Entrance
import app.norvoria.core.Gate
import app.norvoria.core.IntentMatch
import app.norvoria.core.RiskHours
import app.norvoria.core.Settings
import app.norvoria.data.RulesRepository
import app.norvoria.data.SettingsStore
import app.norvoria.gate.GateActivity
import app.norvoria.rules.AppRules
import app.norvoria.rules.BlockAction
import app.norvoria.rules.RuleEngine
import app.norvoria.rules.RuleGroup
import app.norvoria.rules.RuleSet

import java.time.LocalDate
import java.time.LocalDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Accessibility service that applies the detection rules, entrance gates,
 * session limits and coaching nudges to the apps in the rule set.
 */
class NorvoriaService : AccessibilityService() {

    private lateinit var store: SettingsStore
    private var notice: BlockNotice? = null
    private var rules = RuleSet.EMPTY
    private var engine = RuleEngine(RuleSet.EMPTY)
    private var gate = BlockGate(RuleSet.EMPTY, Debouncer())
    private val inspector = Inspector()
    private var gatePendingFor: AppRules? = null

    @Volatile
    private var settings: Settings? = null

    /** When the entrance gate was last opened, per app key (elapsed realtime). */
    private val gateOpenedAt = mutableMapOf<String, Long>()

    private val main = Handler(Looper.getMainLooper())
    private var cover: TabCover? = null
    private var coverApp: AppRules? = null
    private var coverPosted = false
    private var stepListener: SensorEventListener? = null

    /** Last step total written, to avoid hammering the store with small changes. */
    private var lastStepWrite = -1L
    private var riskWarnedOn: LocalDate? = null
    private val riskTick = Runnable { onRiskTick() }

    /** Re-checks whether the session of the app in front has ended. */
    private val sessionCheck = Runnable { onSessionTick() }

    private val gateCheck = Runnable { verifyGateShown() }

    private val coverTick = Runnable { refreshCovers() }

    override fun onServiceConnected() {
        super.onServiceConnected()
        store = SettingsStore(this)
        notice = BlockNotice(this)
        // Clear any covers still drawn by a previous connection before replacing the TabCover.
        cover?.clear()
        cover = TabCover(this)

        val loaded = RulesRepository.get(this)
        rules = loaded.ruleSet
        engine = RuleEngine(rules)
        gate = BlockGate(rules, Debouncer(Debouncer.DEFAULT_WINDOW_MS))

        /* Only receive events from the packages the rules cover. */
        if (rules.apps.isNotEmpty()) {
            // With no apps in the rules, the event filter is left as it was.
            // Before the connection is up there is no info, and setting null would throw.
            serviceInfo?.apply {
                packageNames = rules.packageNames.toTypedArray()
            }?.let { serviceInfo = it }
        }

        // onServiceConnected can run again. Cancelling the old scope stops a second collector from
        // running alongside the new one.
        scope?.cancel()
        /* settings is @Volatile and onAccessibilityEvent may read it before
           the first emission, nothing waits for it to load. */
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        s.launch {
            store.settings.collect {
                settings = it
                // Re-schedule on every change: sessions, coaching options and
                // step counting all come from the settings.
                scheduleSessionCheck(it)
                scheduleIntentWatch(it)
                scheduleRiskNudge(it)
                updateStepSensor(it)
            }
        }
        scope = s
        Log.i(TAG, "Servicio conectado: reglas v${rules.version}, ${rules.apps.size} apps")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Until the first settings emission, events are dropped.
        val cfg = settings ?: return
        event ?: return
        val pkg = event.packageName?.toString() ?: return
        val gatedApp = rules.forPackage(pkg)
            ?.takeUnless { app -> cfg.isAppEnabled(app.key) && app.rules.any { it.wholeApp } }

        /* An armed entrance gate covers the whole app, unless a whole-app
           rule already blocks it. */
        if (gatedApp != null) {
            val now = LocalDateTime.now()
            if (AccessPolicy.entrance(cfg, gatedApp.key, System.currentTimeMillis(), now.toLocalDate(), now.hour)
                != Entrance.Free
            ) {
                withActiveWindow(gatedApp) { openGate(gatedApp) }
                return
            }
        }

        val g = gate.check(pkg, cfg, System.currentTimeMillis(), SystemClock.elapsedRealtime())
        // Passing null makes the next refresh clear any covers while paused or inspecting.
        scheduleCovers(if (g is Gate.Paused || g is Gate.Inspect) null else rules.forPackage(pkg))

        when (g) {
            is Gate.Redirect -> withActiveWindow(g.app) { openLite() }

            is Gate.Evaluate -> {
                withActiveWindow(g.app) { evaluate(g.app, it) }
            }

            is Gate.Inspect -> withActiveWindow(g.app) {
                inspector.dump(it, SystemClock.elapsedRealtime())
            }

            else -> { }
        }
    }

    /**
     * Runs [body] against the focused window if it belongs to [owner],
     * recycling the root whatever [body] does.
     */
    private inline fun withActiveWindow(owner: AppRules, body: (AccessibilityNodeInfo) -> Unit) {
        // rootInActiveWindow may throw or be null. Both are treated as no window and body is not
        // run.
        val root = try { rootInActiveWindow } catch (_: RuntimeException) { null } ?: return
        try {
            if (owner.owns(root.packageName?.toString())) body(root)
        } finally {
            root.recycleCompat()
        }
    }

    /**
     * Shows the entrance gate for [app], at most once per [GATE_GRACE_MS]
     * per app, and schedules a check that it actually came up.
     */
    private fun openGate(app: AppRules) {
        val now = SystemClock.elapsedRealtime()
        val last = gateOpenedAt[app.key]
        // Events keep arriving while the app is in front, so within 1.5 s of the last opening the
        // gate is not started again. Entries in gateOpenedAt are never removed.
        if (last != null && now - last < GATE_GRACE_MS) return
        gateOpenedAt[app.key] = now
        try {
            startActivity(GateActivity.intent(this, app.key))
        } catch (e: RuntimeException) {
            Log.w(TAG, "No se pudo abrir la pantalla de entrada", e)
        }
        gatePendingFor = app
        // A new opening restarts the 2.5 s window. gatePendingFor is overwritten, so only the most
        // recent app is verified.
        main.removeCallbacks(gateCheck)
        /* If the app is still in front when this fires, the gate did not
           take over the screen. */
        main.postDelayed(gateCheck, GATE_VERIFY_MS)
    }

    private fun verifyGateShown() {
        val app = gatePendingFor ?: return
        gatePendingFor = null
        val cfg = settings ?: return
        val root = try { rootInActiveWindow } catch (_: RuntimeException) { null }
        val pkg = root?.packageName?.toString()
        root?.recycleCompat()
        // Nothing to do if the front window is no longer this app, for example the gate itself or
        // the home screen.
        if (!app.owns(pkg)) return
        val now = LocalDateTime.now()
        // The policy is asked again because the gate may have freed the app during the wait.
        if (AccessPolicy.entrance(cfg, app.key, System.currentTimeMillis(), now.toLocalDate(), now.hour)
            == Entrance.Free
        ) return
        // The gate did not take over and the app is still in front: send the
        // user home.
        if (performGlobalAction(GLOBAL_ACTION_HOME)) {
            // The notice only shows if going home succeeded. The blocked flag is written either
            // way, unless the scope is gone.
            notice?.show(getString(R.string.toast_gate_blocked))
        }
        scope?.launch { store.setGateBlocked(true) }
    }

    /**
     * Schedules the re-check for when the nearest live session ends, at most
     * [SESSION_CHECK_MAX_MS] ahead.
     */
    private fun scheduleSessionCheck(cfg: Settings) {
        main.removeCallbacks(sessionCheck)
        // Sessions end on wall-clock time.
        val now = System.currentTimeMillis()
        // With no session still in the future, nothing is posted. The removal above has already
        // cancelled any earlier check.
        val nearest = cfg.sessions.values.filter { it > now }.minOrNull() ?: return
        /* The extra delay avoids firing just before the session's end. */
        main.postDelayed(sessionCheck, (nearest - now).coerceAtMost(SESSION_CHECK_MAX_MS) + 300L)
    }

    /**
     * The session is over: close the app and offer to check in.
     */
    private fun onSessionTick() {
        val cfg = settings ?: return
        val root = try { rootInActiveWindow } catch (_: RuntimeException) { null }
        val pkg = root?.packageName?.toString()
        root?.recycleCompat()
        val app = rules.forPackage(pkg)
        if (app != null && AccessPolicy.sessionEnded(cfg, app.key, System.currentTimeMillis())) {
            // The notice and check-in only follow if going home actually happened.
            if (performGlobalAction(GLOBAL_ACTION_HOME)) {
                notice?.show(getString(R.string.toast_session_over, app.label))
                try {
                    startActivity(GateActivity.checkIn(this, app.key))
                } catch (e: RuntimeException) {
                    Log.w(TAG, "No se pudo preguntar al acabar la entrada", e)
                }
            }
        }
        // Either the session ended (re-schedule past it) or it did not yet
        // (re-schedule to the same point): one path.
        scheduleSessionCheck(cfg)
    }

    private var intentEntry: app.norvoria.core.Entry? = null
    private var intentKeys: Set<String> = emptySet()
    private var drift = DriftTracker()
    private var intentPosted = false
    private val intentTick = Runnable { onIntentTick() }

    /**
     * On a slow grid, because sampling costs a tree walk: only while a
     * session is live.
     */
    private fun scheduleIntentWatch(cfg: Settings) {
        // intentPosted keeps a single tick pending while settings emit repeatedly. Turning
        // watchIntent off does not remove the tick; the tick stops itself when it next fires.
        if (intentPosted || !cfg.coach.watchIntent) return
        // Wall clock: see scheduleSessionCheck.
        val now = System.currentTimeMillis()
        if (cfg.sessions.values.none { it > now }) return
        intentPosted = true
        main.postDelayed(intentTick, INTENT_TICK_MS)
    }

    private fun onIntentTick() {
        intentPosted = false
        val cfg = settings ?: return
        if (!cfg.coach.watchIntent) return
        val root = try { rootInActiveWindow } catch (_: RuntimeException) { null }
        if (root != null) {
            try { checkIntent(cfg, root) } finally { root.recycleCompat() }
        }
        scheduleIntentWatch(cfg)
    }

    private fun checkIntent(cfg: Settings, root: AccessibilityNodeInfo) {
        val app = rules.forPackage(root.packageName?.toString()) ?: return
        val now = System.currentTimeMillis()
        // Only an entrance that is running (see AccessPolicy.isRunning).
        val entry = cfg.entries.lastOrNull { it.appKey == app.key }
            ?.takeIf { AccessPolicy.isRunning(cfg, it, now) } ?: return
        // A different entry gets fresh keywords and a fresh DriftTracker, so drift never carries
        // over between entries.
        if (intentEntry?.sameAs(entry) != true) {
            intentEntry = entry
            intentKeys = IntentMatch.keywords(entry.reason)
            drift = DriftTracker()
        }
        // A reason with no keywords gives nothing to compare against, so no nudge or kick can
        // follow.
        if (intentKeys.isEmpty()) return
        val visible = NodeProbe(root).visibleText()
        when (drift.update(IntentMatch.onTopic(intentKeys, visible), SystemClock.elapsedRealtime())) {
            Drift.Nudge ->
                notice?.show(getString(R.string.toast_intent_nudge, entry.reason.take(40)))

            Drift.Kick -> kickForDrift(app)

            Drift.None -> Unit
        }
    }

    /**
     * The session drifted away from what it was opened for: go home, end the
     * session and ask again.
     */
    private fun kickForDrift(app: AppRules) {
        if (performGlobalAction(GLOBAL_ACTION_HOME)) {
            notice?.show(getString(R.string.toast_intent_kick))
            // The session is ended in the store before the check-in screen starts, because the
            // launch waits on that write inside the coroutine.
            scope?.launch {
                store.endSession(app.key)
                try {
                    startActivity(
                        GateActivity.checkIn(this@NorvoriaService, app.key, true)
                    )
                } catch (e: RuntimeException) {
                    Log.w(TAG, "No se pudo preguntar tras el despiste", e)
                }
            }
        }
    }

    /**
     * Arms the reminder for ten minutes before the next risk hour, checking
     * again at least once an hour.
     */
    private fun scheduleRiskNudge(cfg: Settings) {
        main.removeCallbacks(riskTick)
        if (!cfg.coach.riskNudge) return
        val risk = cfg.riskHour() ?: return
        val now = LocalDateTime.now()
        /* Ten minutes ahead, clamped forward: if that moment has already
           passed today, wait for tomorrow's. */
        var at = now.toLocalDate().atTime(risk.hour, 0).minusMinutes(10)
        // Example: with the risk hour at 21 and now 20:30, the target is 20:50. At 20:55 that
        // moment has passed, so the target becomes 20:50 tomorrow.
        if (!at.isAfter(now)) at = at.plusDays(1)
        val wait = java.time.Duration.between(now, at).toMillis()
        // The clamp keeps the wait between 1 s and 1 h. A target a day away is therefore re-armed
        // hourly, and a later change to the risk hour is picked up within the hour.
        main.postDelayed(riskTick, wait.coerceIn(1_000, 3_600_000))
    }

    private fun onRiskTick() {
        val cfg = settings ?: return
        val risk = cfg.riskHour()
        val now = LocalDateTime.now()
        val today = now.toLocalDate()
        // Warn once a day, shortly before the risk hour but not during it.
        if (risk != null && cfg.coach.riskNudge && riskWarnedOn != today &&
            now.hour != risk.hour && RiskHours.isNear(risk, now.hour, now.minute)
        ) {
            riskWarnedOn = today
            notice?.show(getString(R.string.toast_risk, risk.label))
        }
        // Re-arm regardless.
        scheduleRiskNudge(cfg)
    }

    private fun hasStepPermission() =
        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q ||
            checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Listens to the step counter only while earning by steps is on and the
     * permission is held: the counter never runs otherwise.
     */
    private fun updateStepSensor(cfg: Settings) {
        val sensors = getSystemService(SensorManager::class.java) ?: return
        val want = cfg.coach.earnBySteps && hasStepPermission()
        val current = stepListener
        when {
            want && current == null -> {
                val counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(event: SensorEvent) {
                        // lastStepWrite is -1 until the first write, so the first reading is
                        // always stored. With the last write at 1000, a reading of 1030 is skipped
                        // and 1050 is stored. A reading of 20 after a reboot is stored too,
                        // because it falls outside 0..1000.
                        val total = event.values.firstOrNull()?.toLong() ?: return
                        // The counter only climbs between reboots; skip the
                        // write while fewer than 50 steps were added, but not
                        // on a reset below the last seen value.
                        if (lastStepWrite in 0..total && total < lastStepWrite + SettingsStore.STEP_WRITE_EVERY) return
                        lastStepWrite = total
                        scope?.launch(Dispatchers.IO) { store.recordSteps(total) }
                    }

                    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
                }
                // The last argument is the maximum report latency in microseconds, here 60 s, so
                // readings may arrive batched up to a minute late.
                sensors.registerListener(listener, counter, SensorManager.SENSOR_DELAY_NORMAL, 60 * 1000 * 1000)
                stepListener = listener
            }

            !want && current != null -> {
                sensors.unregisterListener(current)
                stepListener = null
                lastStepWrite = -1L
            }
        }
    }

    private fun openLite() {
        val intent = Intent(this, app.norvoria.lite.LiteActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("from_redirect", true)
        try {
            startActivity(intent)
        } catch (e: RuntimeException) {
            Log.w(TAG, "No se pudo abrir la versión limpia", e)
            return
        }
        // The debounce starts only when LiteActivity actually launched.
        gate.onActionFired(SystemClock.elapsedRealtime())
        notice?.show(getString(R.string.toast_redirected))
    }

    /* ---- Covering feed tabs ---- */

    private fun scheduleCovers(app: AppRules?) {
        coverApp = app
        // Events inside the 90 ms window coalesce. Events at 0, 30 and 60 ms give one refresh at
        // 90 ms, which uses the app from the 60 ms event.
        if (coverPosted) return
        coverPosted = true
        /* A single pending refresh; it reads whichever app was set last. */
        main.postDelayed(coverTick, COVER_DELAY_MS)
    }

    private fun refreshCovers() {
        // Clear the flag first so an event during this refresh can post a new tick.
        coverPosted = false
        val c = cover ?: return
        val app = coverApp
        val cfg = settings
        if (app == null || cfg == null || app.hide.isEmpty() ||
            !cfg.isAppEnabled(app.hideKey)
        ) {
            c.clear()
            return
        }
        val root = try { rootInActiveWindow } catch (_: RuntimeException) { null } ?: run {
            c.clear()
            return
        }
        /* The foreground may already be another app. */
        try {
            val pkg = root.packageName?.toString()
            if (pkg != null && app.owns(pkg)) {
                val probe = NodeProbe(root)
                val bounds = buildList {
                    for (tab in app.hide) addAll(probe.visibleBounds(pkg, tab.matcher))
                }.filter { it.width() > 0 && it.height() > 0 }
                // Pick the cover colour for the system night mode.
                val dark = (resources.configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
                c.show(bounds, if (dark) app.cover.dark else app.cover.light)
            } else {
                c.clear()
            }
        } finally {
            root.recycleCompat()
        }
        /* While covers are showing, keep re-checking: lists keep moving
           after the event. */
        if (c.isShowing) {
            // While covers show, this repeats every 450 ms. It stops once a refresh leaves nothing
            // showing.
            coverPosted = true
            main.postDelayed(coverTick, COVER_WATCH_MS)
        }
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        // Every pending runnable and the sensor are released before the scope is cancelled, so no
        // tick runs against a torn-down service.
        main.removeCallbacks(intentTick)
        main.removeCallbacks(riskTick)
        stepListener?.let {
            getSystemService(SensorManager::class.java)?.unregisterListener(it)
        }
        stepListener = null
        main.removeCallbacks(coverTick)
        cover?.clear()
        cover = null
        main.removeCallbacks(sessionCheck)
        main.removeCallbacks(gateCheck)
        scope?.cancel()
        scope = null
        notice?.dismiss()
        notice = null
        super.onDestroy()
    }

    private var scope: CoroutineScope? = null

    private fun evaluate(app: AppRules, root: AccessibilityNodeInfo) {
        val cfg = settings ?: return
        val probe = NodeProbe(root)

        /* The engine asks which rule groups are switched on. */
        val match = engine.evaluate(
            root.packageName?.toString() ?: app.packageName,
            probe,
        ) { matchedApp, group ->
            cfg.isAppEnabled(if (group == RuleGroup.FEED) matchedApp.feedKey else matchedApp.key)
        } ?: return

        val rule = match.rule
        val performed = when (rule.action) {
            BlockAction.BACK -> performGlobalAction(GLOBAL_ACTION_BACK)
            BlockAction.HOME -> performGlobalAction(GLOBAL_ACTION_HOME)
            BlockAction.CLICK -> {
                val target = rule.click
                // A CLICK rule without a target counts as not performed: no debounce, no notice
                // and no block recorded.
                target != null && probe.click(match.packageName, target)
            }
        }
        if (!performed) return

        /* Debounce only after an action that actually happened. */
        gate.onActionFired(SystemClock.elapsedRealtime())

        val toastRes = if (rule.group == RuleGroup.FEED) R.string.toast_feed else R.string.toast_blocked
        notice?.show(getString(toastRes, rule.name))

        scope?.launch {
            // Blocks count per app, not per rule.
            store.recordBlock(match.app.key)
        }
    }

    private companion object {
        const val TAG = "Norvoria"

        /** Delay before the first cover check after an event. */
        const val COVER_DELAY_MS = 90L

        /** Re-check interval while covers are showing. */
        const val COVER_WATCH_MS = 450L

        /** Longest wait between session checks. */
        const val SESSION_CHECK_MAX_MS = 60_000L

        /** How often to sample the screen while looking for drift. */
        const val INTENT_TICK_MS = 4_000L

        /** How long after opening an app's gate it is not opened again. */
        const val GATE_GRACE_MS = 1_500L

        /** How long the gate gets to come up before the service checks it did. */
        const val GATE_VERIFY_MS = 2_500L
    }
}
