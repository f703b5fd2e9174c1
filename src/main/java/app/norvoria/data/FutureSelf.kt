package app.norvoria.data

import android.content.Context
import java.io.File

/**
 * La escena del yo-futuro: una carta en voz. Editable SOLO entre
 * las 05:00 y las 14:00.
 */
object FutureSelf {

    /** Borrador de la voz que el usuario edita. */
    fun draftFile(context: Context) = File(context.filesDir, "future_self_draft.m4a")

    /** Voz guardada del yo-futuro. */
    fun voiceFile(context: Context) = File(context.filesDir, "future_self.m4a")

    /**
     * The range is inclusive, so hour 13 still passes: 13:59 can edit, but 14:00 cannot.
     */
    fun canEdit(hour: Int): Boolean = hour in 5..13
}
