/*
 * Lets the user leave a written message and an optional voice note of up to MAX_SECONDS, editable
 * only while FutureSelf.canEdit accepts the current hour. Settings are read once in onCreate; they
 * pick the theme and seed the text and voice state of the Compose screen. A recording always goes
 * to the draft file first, and Guardar moves it over the kept voice file before
 * store.setFutureSelf persists the trimmed text and a voice timestamp. The recorder and player
 * live in activity fields that startRecording, stopRecording, togglePlay and stopPlaying share,
 * and onStop releases both.
 */
package app.norvoria.ui

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvoria.core.Settings
import app.norvoria.data.FutureSelf
import app.norvoria.data.SettingsStore
import java.io.File
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * "Tú del mañana": un mensaje escrito o una nota de voz de hasta 30 s que te dejas ahora que
 * estás despejado. Solo se puede cambiar dentro de la ventana de edición de la mañana.
 */
class FutureSelfActivity : ComponentActivity() {

    /**
     * Assigned at the start of onCreate, before anything reads it, and used again when Guardar
     * persists the message.
     */
    internal lateinit var store: SettingsStore
    /**
     * Non-null only between a successful start() in startRecording and the next stopRecording.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Non-null only while a prepared player is playing or until stopPlaying releases it.
     */
    private var player: MediaPlayer? = null

    /**
     * These four are Compose state, so when the recording and playback methods change them, the
     * screen recomposes its labels, buttons and counter loop.
     */
    private var recording by mutableStateOf(false)
    private var playing by mutableStateOf(false)
    private var recordStartedAt by mutableLongStateOf(0L)
    private var hasDraft by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        store = SettingsStore(this)
        // Read synchronously so that the theme and the initial text are known before the first
        // frame is set.
        val settings = runBlocking { store.settings.first() }
        val systemDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // The user's settings may override the system night mode, depending on the current time.
        val prefersDark = settings.prefersDark(systemDark, LocalDateTime.now())
        // A scrim colour of 0 makes both system bars transparent, so the screen's background
        // shows through behind them.
        val barStyle = if (prefersDark) SystemBarStyle.dark(0) else SystemBarStyle.light(0, 0)
        // Called before super.onCreate with the same style for the status and navigation bars.
        enableEdgeToEdge(barStyle, barStyle)
        super.onCreate(savedInstanceState)
        // Empezar de cero: una grabación a medias no debe pasar por "guardada".
        FutureSelf.draftFile(this).delete()
        setContent {
            NorvoriaTheme(prefersDark) {
                FutureSelfScreen(settings)
            }
        }
    }

    @Composable
    private fun FutureSelfScreen(settings: Settings) {
        val colors = Ui.colors
        val scope = rememberCoroutineScope()
        // Recomputed from the clock on each recomposition, so it gates typing, recording, deleting
        // and saving together.
        val canEdit = FutureSelf.canEdit(LocalTime.now().hour)

        // Seeded once from the snapshot; later edits live only in this state until Guardar stores
        // them.
        var text by remember { mutableStateOf(settings.futureText) }
        var hasVoice by remember {
            // A voice counts only if a timestamp was stored and the file is still there, so either
            // one missing shows no voice.
            mutableStateOf(settings.futureVoiceAt > 0 && FutureSelf.voiceFile(this@FutureSelfActivity).exists())
        }
        // Seconds elapsed in the current take, shown in the status label.
        var seconds by remember { mutableIntStateOf(0) }

        // Pedir el micro solo cuando el usuario lo intenta, no en frío al abrir.
        val micPermission = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted -> if (granted) startRecording() }

        // Contador y tope: a los 30 s la grabación termina sola.
        LaunchedEffect(recording) {
            // The loop polls every 200 ms, so the cap fires up to about 200 ms late. For example,
            // a take started at t = 0 reads 30 at t ≈ 30.1 s and stops. Setting recording to false
            // ends the loop and restarts the effect with the new key.
            while (recording) {
                // Measured from the wall clock rather than by counting ticks, so a delayed tick
                // does not make the count drift.
                seconds = ((System.currentTimeMillis() - recordStartedAt) / 1000).toInt()
                if (seconds >= MAX_SECONDS) stopRecording()
                delay(200)
            }
        }

        Box(Modifier.fillMaxSize().background(colors.background)) {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .imePadding()
                    .padding(horizontal = Ui.screenPadding),
            ) {
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Spacer(Modifier.height(28.dp))
                    MarkBadge(Mood.Awake, pillDark, Color.White, 56.dp)
                    Spacer(Modifier.height(20.dp))

                    Text("Tu yo\nde la mañana.", color = colors.label, style = UiType.display)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Déjate un mensaje ahora que estás descansado. Norvoria te lo pone " +
                            "delante cuando intentes entrar de noche o en tu hora de riesgo.",
                        color = colors.secondary,
                        style = UiType.body,
                    )

                    Spacer(Modifier.height(28.dp))
                    SectionLabel("Escríbete")
                    Spacer(Modifier.height(10.dp))
                    // Edits are refused both by readOnly and by the guard in onValueChange, and
                    // pasted text is cut to SettingsStore.FUTURE_MAX characters.
                    BasicTextField(
                        value = text,
                        onValueChange = { if (canEdit) text = it.take(SettingsStore.FUTURE_MAX) },
                        readOnly = !canEdit,
                        textStyle = UiType.title.copy(color = colors.label, fontSize = 22.sp, lineHeight = 30.sp),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        cursorBrush = SolidColor(colors.accent),
                        decorationBox = { inner ->
                            if (text.isEmpty()) {
                                // The placeholder is drawn under the inner field only while the
                                // text is empty.
                                Text(
                                    "Mañana madrugas. Suelta el teléfono.",
                                    color = colors.tertiary,
                                    style = UiType.title.copy(fontSize = 22.sp, lineHeight = 30.sp),
                                )
                            }
                            inner()
                        },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    )
                    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.cardBorder))

                    Spacer(Modifier.height(32.dp))
                    SectionLabel("O grábate (hasta ${MAX_SECONDS} s)")
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A tap stops a running take, starts one if the permission is already
                        // held, or else asks for it, and the grant callback then starts recording.
                        RecordButton(
                            recording = recording,
                            enabled = canEdit,
                            onClick = {
                                if (recording) {
                                    stopRecording()
                                } else if (hasMicPermission()) {
                                    startRecording()
                                } else {
                                    micPermission.launch(android.Manifest.permission.RECORD_AUDIO)
                                }
                            },
                        )
                        Spacer(Modifier.width(16.dp))
                        Column(Modifier.weight(1f)) {
                            // Precedence is recording, then an unsaved draft, then a stored voice,
                            // so a new take always hides the older note in the label.
                            Text(
                                when {
                                    recording -> "Grabando · %d s".format(seconds)
                                    hasDraft -> "Grabación nueva lista"
                                    hasVoice -> "Ya tienes una nota de voz"
                                    else -> "Toca para grabar"
                                },
                                color = colors.label,
                                style = UiType.headline,
                            )
                            Text(
                                if (recording) "Toca otra vez para parar"
                                else "Dite lo que necesitas oír a las 11 de la noche.",
                                color = colors.secondary,
                                style = UiType.footnote,
                            )
                        }
                    }

                    // Playback controls are hidden while recording, since startRecording and
                    // stopRecording own the draft file at that time.
                    if ((hasVoice || hasDraft) && !recording) {
                        Spacer(Modifier.height(14.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // togglePlay prefers the draft, so this plays the newest take even
                            // before it is saved.
                            SoftButton(if (playing) "Parar" else "Escuchar", onClick = { togglePlay() })
                            if (canEdit) {
                                // Only the draft file is deleted here. The kept voice file is
                                // deleted when Guardar runs with neither flag set, so backing out
                                // without saving leaves it in place.
                                SoftButton(
                                    label = "Borrar voz",
                                    onClick = {
                                        stopPlaying()
                                        FutureSelf.draftFile(this@FutureSelfActivity).delete()
                                        hasDraft = false
                                        hasVoice = false
                                    },
                                    color = colors.danger,
                                )
                            }
                        }
                    }

                    // Fuera de la ventana de edición se explica por qué no se puede cambiar.
                    if (!canEdit) {
                        Spacer(Modifier.height(24.dp))
                        Text(
                            "Solo se cambia por la mañana, de 5:00 a 14:00. Así no se borra " +
                                "en el mal momento.",
                            color = colors.tertiary,
                            style = UiType.footnote,
                        )
                    }
                    Spacer(Modifier.height(24.dp))
                }

                // Outside the edit window the button only closes the screen. Inside it, Guardar
                // saves and the screen stays open.
                FilledButton(
                    label = if (canEdit) "Guardar" else "Volver",
                    onClick = {
                        if (!canEdit) {
                            finish()
                        } else {
                            // Recording and playback are stopped first so that the draft is
                            // finished and no player holds either file while they are renamed or
                            // deleted.
                            stopRecording()
                            stopPlaying()
                            val draft = FutureSelf.draftFile(this@FutureSelfActivity)
                            val voice = FutureSelf.voiceFile(this@FutureSelfActivity)
                            // The timestamp records when the kept voice was made, and 0 means no
                            // voice.
                            val stamp = when {
                                // Checking the file as well as the flag means a missing draft
                                // falls through to the later cases.
                                hasDraft && draft.exists() -> {
                                    voice.delete()
                                    draft.renameTo(voice)
                                    // The take is now the kept voice, so a second save keeps it.
                                    hasDraft = false
                                    hasVoice = true
                                    System.currentTimeMillis()
                                }
                                // No tocó la voz: se conserva si ya había una (y su fecha).
                                hasVoice -> settings.futureVoiceAt.takeIf { it > 0 }
                                    ?: System.currentTimeMillis()
                                else -> {
                                    // Neither flag is set, so any kept voice is deleted from disk
                                    // to match the stored timestamp of 0.
                                    voice.delete()
                                    0L
                                }
                            }
                            // The store write runs on the composition's coroutine scope, and the
                            // file changes above have already happened on the main thread.
                            scope.launch {
                                store.setFutureSelf(
                                    text = text.trim(),
                                    voiceAt = stamp,
                                )
                            }
                        }
                    },
                    modifier = Modifier.padding(top = 12.dp, bottom = 16.dp),
                )
            }
        }
    }

    /**
     * Drawn inside an 84 dp box, with a 64 dp button and an optional pulsing ring behind it.
     */
    @Composable
    private fun RecordButton(recording: Boolean, enabled: Boolean, onClick: () -> Unit) {
        val colors = Ui.colors
        // Pulso suave mientras se graba, para que se note que el micro está vivo.
        val pulse = rememberInfiniteTransition(label = "rec")
        // The scale goes from 1 to 1.35 over 900 ms and back. The ring alpha is 1.6 −
        // scale, so it fades from 0.6 at rest to 0.25 at full size.
        val scale by pulse.animateFloat(
            initialValue = 1f,
            targetValue = 1.35f,
            animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse),
            label = "ring",
        )
        // The ring and the animation run only while recording. When disabled, taps are ignored and
        // the button fades to 40% alpha.
        Box(Modifier.size(84.dp), contentAlignment = Alignment.Center) {
            if (recording) {
                Box(
                    Modifier
                        .size(64.dp)
                        .graphicsLayer { scaleX = scale; scaleY = scale; alpha = 1.6f - scale }
                        .background(colors.danger.copy(alpha = 0.35f), CircleShape),
                )
            }
            Box(
                Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(if (recording) colors.danger else pillDark)
                    .border(2.dp, colors.cardBorder, CircleShape)
                    .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                    .graphicsLayer { alpha = if (enabled) 1f else 0.4f },
                contentAlignment = Alignment.Center,
            ) {
                // Shows a square stop mark while recording and a round record dot otherwise.
                if (recording) {
                    Box(Modifier.size(20.dp).clip(RoundedCornerShape(4.dp)).background(Color.White))
                } else {
                    Box(Modifier.size(22.dp).background(colors.danger, CircleShape))
                }
            }
        }
    }

    /**
     * Checked on each tap, because the permission can be granted or revoked while the screen is
     * open.
     */
    private fun hasMicPermission() =
        checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    private fun startRecording() {
        // Any playback is stopped first so that the player is not reading the file that is about
        // to be replaced.
        stopPlaying()
        val draft = FutureSelf.draftFile(this)
        // Each new take replaces the previous unsaved draft, and the kept voice file is not
        // touched.
        draft.delete()
        // The Context constructor exists from API 31. Older devices use the deprecated no-argument
        // one, which is why the function suppresses the deprecation.
        val newRecorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else MediaRecorder()
        // The setters are called in the order MediaRecorder requires: source, format, encoder and
        // its parameters, output file, prepare, start.
        try {
            newRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // AAC in an MPEG-4 container, written straight to the draft path.
                setAudioEncodingBitRate(96_000)
                setAudioSamplingRate(44_100)
                setOutputFile(draft.path)
                prepare()
                start()
            }
        } catch (_: Exception) {
            // Si el micro no está disponible no se graba, pero no es un crash.
            newRecorder.release()
            return
        }
        // The field and state are set only after start() succeeds, so a failed attempt leaves
        // nothing to stop later.
        recorder = newRecorder
        // The counter loop measures elapsed time from this timestamp.
        recordStartedAt = System.currentTimeMillis()
        recording = true
    }

    /**
     * Called from the record button, the counter cap, Guardar and onStop. With no active recorder
     * it does nothing.
     */
    private fun stopRecording() {
        val r = recorder ?: return
        // The field is cleared before stopping so that a second call, from the counter, a tap or
        // onStop, returns at once.
        recorder = null
        // stop() can throw, for example when the take is too short to produce valid output. Its
        // success decides whether the draft counts.
        val ok = runCatching { r.stop() }.isSuccess
        // Released even when stop fails, so the recorder is not leaked.
        r.release()
        recording = false
        // Lo ya guardado pasa a borrador: nada se sustituye hasta pulsar Guardar.
        hasDraft = ok && FutureSelf.draftFile(this).length() > 0
    }

    /**
     * The same call starts and stops playback, depending on the current state.
     */
    private fun togglePlay() {
        if (playing) return stopPlaying()
        val source = when {
            // The draft takes priority only while hasDraft is set, and a stale draft file is
            // ignored otherwise.
            hasDraft && FutureSelf.draftFile(this).exists() -> FutureSelf.draftFile(this)
            FutureSelf.voiceFile(this).exists() -> FutureSelf.voiceFile(this)
            else -> File("")
        }
        // The fallback file never exists, so this returns without creating a player.
        if (!source.exists()) return
        val newPlayer = MediaPlayer()
        // If setup fails, the player is released and the field ends up null, so playing stays
        // false.
        player = try {
            newPlayer.apply {
                setDataSource(source.path)
                // When the clip ends naturally, the player is released and the button label goes
                // back to Escuchar.
                setOnCompletionListener { stopPlaying() }
                prepare()
                start()
            }
        } catch (_: Exception) {
            newPlayer.release()
            null
        }
        playing = player != null
    }

    private fun stopPlaying() {
        // Wrapped because stop() on a player in the wrong state throws. Either way, the field and
        // state are reset afterwards.
        runCatching { player?.run { stop(); release() } }
        player = null
        playing = false
    }

    /**
     * Leaving the foreground ends any take, and a take that stopped cleanly stays as a draft until
     * the next onCreate or startRecording.
     */
    override fun onStop() {
        super.onStop()
        stopRecording()
        stopPlaying()
    }

    private companion object {
        /**
         * This value drives both the recording cap and the countdown label.
         */
        const val MAX_SECONDS = 30
    }
}
