package app.norvoria.service

import android.content.Context
import android.widget.Toast

/** El aviso breve en pantalla de cada bloqueo; cada uno sustituye al anterior. */
class BlockNotice(private val context: Context) {

    private var toast: Toast? = null

    fun show(text: String) {
        toast?.cancel()
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT).also { it.show() }
    }

    fun dismiss() {
        toast?.cancel()
        toast = null
    }
}
