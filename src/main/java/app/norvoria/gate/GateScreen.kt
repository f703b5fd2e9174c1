package app.norvoria.gate

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvoria.core.AccessPolicy
import app.norvoria.core.EarnedEntries
import app.norvoria.core.Entrance
import app.norvoria.core.Entry
import app.norvoria.core.EntryLog
import app.norvoria.core.IntentMatch
import app.norvoria.ui.AppBackground
import app.norvoria.ui.AppIcon
import app.norvoria.ui.Art
import app.norvoria.ui.FilledButton
import app.norvoria.ui.Hairline
import app.norvoria.ui.MarkBadge
import app.norvoria.ui.Mood
import app.norvoria.ui.SectionLabel
import app.norvoria.ui.SoftButton
import app.norvoria.ui.Tile
import app.norvoria.ui.TileColors
import app.norvoria.ui.Ui
import app.norvoria.ui.UiType
import app.norvoria.ui.pillDark
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pantalla de entrada: la app, su nombre, una pregunta y una caja donde
 * escribir la razón con tus palabras.
 *
 * La vista de check-in se muestra si hay una entrada pendiente de revisar o si
 * se abrió solo para el check-in. [onEnter] recibe la razón escrita.
 */
@Composable
fun GateScreen(
    appKey: String,
    appLabel: String,
    icon: ImageBitmap?,
    entrance: Entrance,
    todaysEntries: List<Entry>,
    appLabels: Map<String, String>,
    entering: Boolean,
    /** Entrada recién cumplida, pendiente de check-in ("¿hiciste lo que dijiste?"). */
    pendingCheckIn: Entry?,
    /** Solo check-in: sin formulario de entrada ni botón de volver. */
    checkInOnly: Boolean,
    onCheckIn: (Entry, Boolean) -> Unit,
    onDecline: () -> Unit,
    onEnter: (String) -> Unit,
    extras: GateExtras = GateExtras(),
) {
    // El respiro se da UNA vez por apertura: se oculta tras respirarlo.
    val breathed = rememberSaveable { mutableStateOf(false) }
    // Breathing is shown only for an Ask entrance with no pending check-in and not check-in only.
    // The flag is saveable, so a configuration change after breathing does not replay it.
    val showBreath = extras.breathe && !breathed.value && entrance is Entrance.Ask && pendingCheckIn == null && !checkInOnly

    Box(Modifier.fillMaxSize()) {
        AppBackground()
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .padding(horizontal = Ui.screenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val checkIn = pendingCheckIn != null || checkInOnly
            Header(appKey, appLabel, icon, entrance, checkIn, risk = extras.riskNear)

            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Respiro previo a la pregunta.
                if (showBreath) {
                    BreathContent(onDone = { breathed.value = true })
                    Spacer(Modifier.height(24.dp))
                }
                // El yo de mañana, si hay compromiso previo.
                extras.future?.let {
                    // The future-self card is skipped for Free, for any check-in, and for
                    // check-in-only mode. It still shows during breathing and on Night and Spent.
                    if (pendingCheckIn == null && !checkInOnly && entrance !is Entrance.Free) {
                        FutureSelfCard(it, playing = extras.playing, onPlay = extras.onPlay)
                        Spacer(Modifier.height(20.dp))
                    }
                }
                // El cuadro: cambia de estado con la situación.
                if (pendingCheckIn == null && !checkInOnly && !showBreath) {
                    // Hidden while breathing, because the orb takes the tile's place.
                    Tile(
                        when (entrance) {
                            is Entrance.Night -> Art.NIGHT
                            is Entrance.Spent -> Art.SPENT
                            else -> Art.GATE
                        },
                    )
                    Spacer(Modifier.height(24.dp))
                }

                if (pendingCheckIn != null) {
                    // Check-in de la entrada recién terminada: va antes que
                    // cualquier formulario.
                    CheckInContent(pendingCheckIn, appLabels, onAnswer = onCheckIn, drifted = extras.drifted)
                } else if (checkInOnly) {
                    // Abierto a mano sin nada pendiente: nada que decidir.
                } else if (showBreath) {
                    // respiro: la pregunta vuelve sola al terminar.
                } else {
                    EntranceContent(appLabel, entrance, todaysEntries, appLabels, entering, onEnter, extras)
                }
            }

            // Check-in-only mode has no way back. "Mejor no" appears only for an Ask with nothing
            // pending, and every other case reads "Volver", including a pending check-in.
            if (!checkInOnly) {
                FilledButton(
                    label = if (entrance is Entrance.Ask && pendingCheckIn == null) "Mejor no" else "Volver",
                    onClick = onDecline,
                    modifier = Modifier.padding(top = 12.dp, bottom = 16.dp),
                )
            }
        }
    }
}

@Composable
private fun Header(appKey: String, appLabel: String, icon: ImageBitmap?, entrance: Entrance, checkIn: Boolean, risk: Boolean) {
    val c = Ui.colors
    Row(Modifier.padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIcon(appKey, appLabel, icon, size = 22.dp)
        Spacer(Modifier.width(10.dp))
        SectionLabel(appLabel, Modifier.weight(1f), color = c.label)
        // Order matters: check-in is tested first, so during a check-in the risk label and the
        // dots are hidden even for an Ask entrance.
        when {
            // El check-in marca el momento: lo que viene DESPUÉS de la app.
            checkIn -> SectionLabel("Al terminar", color = c.tertiary)
            // Hora de riesgo: aviso junto a las entradas que quedan.
            risk && entrance is Entrance.Ask -> {
                SectionLabel("Hora de riesgo", color = c.danger)
                Spacer(Modifier.width(10.dp))
                Dots(entrance.remaining, entrance.total)
            }
            entrance is Entrance.Ask -> Dots(entrance.remaining, entrance.total)
            entrance is Entrance.Night -> SectionLabel("Noche", color = c.tertiary)
            entrance is Entrance.Spent -> SectionLabel("Sin entradas", color = c.tertiary)
            else -> Unit
        }
    }
    Spacer(Modifier.height(16.dp))
    Hairline()
}

@Composable
private fun Dots(remaining: Int, total: Int) {
    val c = Ui.colors
    Row(
        Modifier.semantics { contentDescription = "Quedan $remaining de $total entradas" },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Draws total dots, with the first remaining ones in the accent colour. For remaining 2 of
        // total 3, that is two accent dots and one bar-coloured dot. With total 0 nothing is
        // drawn.
        repeat(total) { i ->
            Box(
                Modifier
                    .size(7.dp)
                    .background(if (i < remaining) c.accent else c.bar, CircleShape),
            )
        }
    }
}

@Composable
private fun EntranceContent(
    appLabel: String,
    entrance: Entrance,
    todaysEntries: List<Entry>,
    appLabels: Map<String, String>,
    entering: Boolean,
    onEnter: (String) -> Unit,
    extras: GateExtras,
) {
    // The Night hour is zero-padded, so untilHour 7 reads "07:00".
    when (entrance) {
        is Entrance.Ask -> AskContent(appLabel, entrance, todaysEntries, appLabels, entering, onEnter, watchIntent = extras.watchIntent)
        is Entrance.Night -> ClosedContent("Es hora de dormir.", "$appLabel vuelve a las ${"%02d".format(entrance.untilHour)}:00. De noche no hay entradas ni pausa.")
        is Entrance.Spent -> ClosedContent(
            if (entrance.total == 0) "$appLabel está cerrada." else "Ya usaste tus ${entrance.total} entradas.",
            when {
                // Tested before the step count, so with zero daily entries the walking message
                // never appears.
                entrance.total == 0 -> "Elegiste ninguna entrada al día. Puedes cambiarlo en Norvoria, pero se aplica mañana."
                // Con pasos por delante: cuánto falta para ganar la siguiente entrada.
                extras.stepsToNext != null ->
                    "Camina ${EarnedEntries.format(extras.stepsToNext)} pasos más y Apolo te da otra entrada."
                else -> "Mañana tendrás ${entrance.total} de nuevo."
            },
            entries = todaysEntries, appLabels = appLabels,
        )
        // Free shows no form at all.
        Entrance.Free -> Unit
    }
}

/**
 * Una pregunta y una caja: la razón se escribe con tus palabras, sin
 * categorías que elegir.
 */
@Composable
private fun AskContent(
    appLabel: String,
    ask: Entrance.Ask,
    todaysEntries: List<Entry>,
    appLabels: Map<String, String>,
    entering: Boolean,
    onEnter: (String) -> Unit,
    watchIntent: Boolean,
) {
    val c = Ui.colors
    val reason = rememberSaveable { mutableStateOf("") }
    // The text is used exactly as typed, with no trimming here, both for validation and for
    // keyword matching.
    val text = reason.value
    val ready = AccessPolicy.isValidReason(text)

    // Se pide el foco al mostrarse, para escribir sin tocar la caja.
    val focus = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // La línea se oscurece mientras la caja tiene el foco.
    val lineColor by animateColorAsState(
        targetValue = if (focused) c.label else c.cardBorder,
        label = "reasonLine",
    )
    // Focus is requested once when the question enters composition, not on every recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }

    Text("¿Para qué entras?", style = UiType.display, color = c.label)
    Spacer(Modifier.height(24.dp))

    // Una línea, no una caja: la razón se escribe encima.
    BasicTextField(
        value = reason.value,
        onValueChange = { reason.value = it.take(EntryLog.MAX_REASON) },
        textStyle = UiType.title.copy(color = c.label, fontSize = 24.sp, lineHeight = 32.sp),
        cursorBrush = SolidColor(c.accent),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focus)
            .padding(bottom = 10.dp),
        interactionSource = interactionSource,
        decorationBox = { inner ->
            if (reason.value.isEmpty()) {
                Text("Escríbelo con tus palabras", style = UiType.title.copy(fontSize = 24.sp, lineHeight = 32.sp), color = c.tertiary)
            }
            inner()
        },
    )
    // La línea bajo la caja: cambia de color al enfocar.
    Box(Modifier.fillMaxWidth().height(1.dp).background(lineColor))
    Spacer(Modifier.height(10.dp))
    // Estado de la razón y entradas que quedan.
    Row(verticalAlignment = Alignment.Top) {
        SectionLabel(if (ready) "Listo" else "Al menos 8 letras", Modifier.weight(1f), color = c.tertiary)
        SectionLabel("${ask.remaining} de ${ask.total} · ${ask.minutes} min", color = c.tertiary)
    }
    // The watch notice needs all three: watching enabled, a valid reason, and at least one keyword
    // found in it.
    if (watchIntent && ready && IntentMatch.keywords(text).isNotEmpty()) {
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            MarkBadge(mood = Mood.Awake, background = c.label, ink = c.background, size = 22.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                "Apolo vigilará que sea para eso. Si te desvías, te saca.",
                style = UiType.footnote, color = c.secondary,
            )
        }
    }

    // Las entradas ya usadas hoy siguen a la vista.
    if (todaysEntries.isNotEmpty()) {
        Spacer(Modifier.height(40.dp))
        TodaysEntries(todaysEntries, appLabels)
    }

    Spacer(Modifier.height(32.dp))
    val press = remember { MutableInteractionSource() }
    // Tapping is disabled unless the reason is valid and no entry is in progress. This keeps a
    // second tap from calling onEnter twice while "Entrando…" is shown. onEnter receives the raw,
    // capped text.
    Text(
        text = when {
            entering -> "Entrando…"
            else -> "Entrar a $appLabel · ${ask.minutes} min  →"
        },
        style = UiType.mono.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        color = if (ready && !entering) c.accent else c.tertiary,
        modifier = Modifier
            .clickable(interactionSource = press, indication = null, enabled = ready && !entering, role = Role.Button) { onEnter(reason.value) }
            .padding(vertical = 12.dp),
    )
}

/** Lo ya usado hoy, con la hora, la razón y la app. */
@Composable
private fun TodaysEntries(entries: List<Entry>, appLabels: Map<String, String>) {
    val c = Ui.colors
    SectionLabel("Hoy ya entraste para")
    Spacer(Modifier.height(10.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shows at most the last four of the list, with the final one first. A list A, B, C, D, E
        // shows E, D, C, B.
        entries.takeLast(4).reversed().forEach { e ->
            Row(verticalAlignment = Alignment.Top) {
                Text(e.timeLabel, Modifier.width(56.dp), color = c.tertiary, style = UiType.monoBody)
                Text(e.reason, Modifier.weight(1f), color = c.label, style = UiType.subhead, maxLines = 2)
                Spacer(Modifier.width(8.dp))
                // Falls back to the raw app key when no label is known.
                SectionLabel(appLabels[e.appKey] ?: e.appKey, color = c.tertiary)
            }
        }
    }
}

/**
 * Check-in tras usar la app: "¿hiciste lo que dijiste?", sí o no. Si hubo
 * deriva, se avisa encima.
 */
@Composable
private fun CheckInContent(entry: Entry, appLabels: Map<String, String>, onAnswer: (Entry, Boolean) -> Unit, drifted: Boolean) {
    val c = Ui.colors
    // Keyed on entry, so a different pending entry starts unanswered instead of inheriting the
    // previous reply.
    val answered = remember(entry) { mutableStateOf<Boolean?>(null) }
    val reply = when (answered.value) { true -> Art.DONE; false -> Art.SPENT; null -> Art.WAIT }

    // Tras contestar, una espera corta y luego se entrega la respuesta.
    LaunchedEffect(answered.value) {
        val value = answered.value ?: return@LaunchedEffect
        // The 700 ms pause lets the reply tile show before onAnswer runs. If this view leaves
        // composition during the pause, the effect is cancelled and onAnswer is never called.
        delay(700)
        onAnswer(entry, value)
    }

    Tile(reply)
    Spacer(Modifier.height(24.dp))
    if (drifted) {
        // Aviso de deriva respecto a la razón dada.
        Text("Apolo te sacó: te desviaste de lo que dijiste.", style = UiType.headline, color = c.danger)
        Spacer(Modifier.height(12.dp))
    }
    SectionLabel("${entry.timeLabel} · ${appLabels[entry.appKey] ?: entry.appKey}")
    Spacer(Modifier.height(12.dp))
    // Lo que PRETENDÍAS hacer, con tu misma frase, como ancla para recordarlo.
    Text("“${entry.reason}”", style = UiType.title.copy(fontSize = 24.sp, lineHeight = 30.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Medium), color = c.secondary)
    Spacer(Modifier.height(20.dp))
    Text("¿Hiciste lo que dijiste?", style = UiType.display, color = c.label)
    Spacer(Modifier.height(24.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Solo cuenta la primera respuesta.
        SoftButton("Sí", { if (answered.value == null) answered.value = true }, Modifier.weight(1f), c.label)
        SoftButton("No", { if (answered.value == null) answered.value = false }, Modifier.weight(1f), c.label)
    }
    Spacer(Modifier.height(14.dp))
    SectionLabel("Solo lo ves tú, en Hoy", color = c.tertiary)
}

@Composable
private fun ClosedContent(title: String, body: String, entries: List<Entry> = emptyList(), appLabels: Map<String, String> = emptyMap()) {
    val c = Ui.colors
    Text(title, style = UiType.display, color = c.label)
    Spacer(Modifier.height(14.dp))
    Text(body, style = UiType.body, color = c.secondary)
    // Lo de hoy no se evapora al cerrarse: sigue a la vista.
    if (entries.isNotEmpty()) {
        Spacer(Modifier.height(40.dp))
        TodaysEntries(entries, appLabels)
    }
}

/**
 * Respiro previo: el orbe crece y se encoge (2,5 s inhalar, 2,5 s exhalar) dos
 * veces, con una cuenta atrás; al terminar llama a [onDone].
 */
@Composable
private fun BreathContent(onDone: () -> Unit) {
    val c = Ui.colors
    // Starts at 0.55, the same value each exhale returns to, so every cycle grows from the same
    // resting size.
    val scale = remember { Animatable(0.55f) }
    val inhaling = remember { mutableStateOf(true) }
    val left = remember { mutableIntStateOf(10) }
    // The countdown and the two breath cycles both last 10 s (10 × 1000 ms, and 2 × (2500 + 2500)
    // ms), but they run as separate coroutines and are not synchronised. onDone may fire before
    // left reaches 0, and the countdown is cancelled when the breath view leaves composition.
    LaunchedEffect(Unit) {
        // Cuenta atrás en segundos enteros.
        launch { breathCountdown(left) }
        // 2 ciclos: inhalar al alza, exhalar a la baja.
        repeat(2) {
            inhaling.value = true
            scale.animateTo(1f, tween(2500, easing = FastOutSlowInEasing))
            inhaling.value = false
            scale.animateTo(0.55f, tween(2500, easing = FastOutSlowInEasing))
        }
        onDone()
    }

    Box(Modifier.fillMaxWidth().height(280.dp), contentAlignment = Alignment.Center) {
        // Halo exterior al ritmo del respiro; el interior se mueve menos; Apolo encima.
        Box(Modifier.size(250.dp).graphicsLayer { scaleX = scale.value; scaleY = scale.value }.background(TileColors.day, CircleShape))
        // The inner orb moves less than the outer halo. Scale 0.55 maps to 0.7 and scale 1 maps to
        // 0.7 + 0.45 × 0.6 = 0.97, so changing the outer range also shifts this one.
        Box(Modifier.size(170.dp).graphicsLayer { scaleX = 0.7f + ((scale.value - 0.55f) * 0.6f); scaleY = 0.7f + ((scale.value - 0.55f) * 0.6f) }.background(TileColors.day.copy(alpha = 0.6f), CircleShape))
        MarkBadge(if (inhaling.value) Mood.Awake else Mood.Wait, background = pillDark, ink = Color.White, size = 84.dp)
    }
    Spacer(Modifier.height(18.dp))
    AnimatedContent(
        targetState = inhaling.value, transitionSpec = { fadeIn(tween(400)) togetherWith fadeOut(tween(300)) }, label = "breathWord",
    ) { up -> Text(if (up) "Inhala." else "Exhala.", style = UiType.display, color = c.label) }
    Spacer(Modifier.height(10.dp))
    Text("Respira con Apolo antes de decidir · ${left.intValue} s", style = UiType.body, color = c.secondary)
}

/** El yo de mañana hablándote en el gate: su texto en itálica y, si dejó una
 *  nota de voz, un reproductor mínimo (la barrita) y "Escuchar"/"Parar". */
@Composable
private fun FutureSelfCard(future: FutureSelfUi, playing: Boolean, onPlay: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(TileColors.sun)
            .padding(18.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MarkBadge(mood = Mood.Awake, background = pillDark, ink = Color.White, size = 30.dp)
            Spacer(Modifier.width(10.dp))
            Text("Tu yo de la mañana", style = UiType.headline, color = pillDark, modifier = Modifier.weight(1f))
            if (future.hasVoice) {
                // Píldora oscura para escuchar o parar la nota de voz.
                Row(
                    Modifier
                        .clip(CircleShape)
                        .background(pillDark)
                        .clickable(role = Role.Button, onClick = onPlay)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (playing) VoiceBars() else Text("▶", style = UiType.footnote, color = Color.White)
                    Spacer(Modifier.width(8.dp))
                    Text(if (playing) "Parar" else "Escuchar", style = UiType.footnote, color = Color.White)
                }
            }
        }
        // A blank note shows only the header row, with the play pill if there is a voice note.
        if (future.text.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                "“${future.text}”",
                style = UiType.title.copy(fontSize = 22.sp, lineHeight = 28.sp, fontStyle = FontStyle.Italic),
                color = pillDark,
            )
        }
    }
}

/** Cuatro barras que suben y bajan mientras suena la nota de voz. */
@Composable
private fun VoiceBars() {
    // Each bar runs 4 to 14 dp with its own period (300, 390, 480 and 570 ms), so the bars drift
    // out of phase.
    val t = rememberInfiniteTransition(label = "voice")
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        (0..3).forEach { i ->
            val h by t.animateFloat(
                initialValue = 4f, targetValue = 14f,
                animationSpec = infiniteRepeatable(
                    tween(300 + i * 90, easing = LinearEasing),
                    RepeatMode.Reverse,
                ),
                label = "bar$i",
            )
            Box(Modifier.width(3.dp).height(h.dp).background(Color.White, CircleShape))
        }
    }
}
