package app.norvoria.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager

/**
 * Rectángulos opacos sobre las pestañas ocultas, cada uno en su ventana de superposición de
 * accesibilidad. Se tragan los toques, así la pestaña tapada tampoco se puede pulsar.
 */
class TabCover(private val service: AccessibilityService) {

    private val windows = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val views = mutableListOf<View>()

    val isShowing: Boolean get() = views.isNotEmpty()

    /** Tapa exactamente [bounds] (coordenadas de pantalla) con [color]; una lista vacía lo quita todo. */
    fun show(bounds: List<Rect>, color: Int) {
        while (views.size > bounds.size) windows.removeView(views.removeAt(views.lastIndex))
        bounds.forEachIndexed { i, rect ->
            val params = paramsFor(rect)
            val view = views.getOrNull(i)
            if (view == null) {
                views += View(service).also { windows.addView(it, params) }
            } else {
                windows.updateViewLayout(view, params)
            }
            views[i].setBackgroundColor(color)
        }
    }

    fun clear() {
        views.forEach { windows.removeView(it) }
        views.clear()
    }

    private fun paramsFor(rect: Rect) = WindowManager.LayoutParams(
        rect.width(),
        rect.height(),
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.OPAQUE,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        x = rect.left
        y = rect.top
        // Screen coordinates as they are, without moving the window off the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) fitInsetsTypes = 0
    }
}
