/*
 * Writes a throttled, indented dump of an accessibility node tree. dump checks the time since the
 * last accepted dump and records the new time, then logs a header with the package name. dumpNode
 * then logs each node depth first, indented two spaces per level.
 */
package app.norvoria.service

import android.graphics.Rect
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Modo de revisión: vuelca el árbol de la ventana al log "NorvoriaInspect", una línea por nodo,
 * como mucho una vez cada [MIN_GAP_MS].
 */
class Inspector {

    /**
     * Null until the first dump, so the first call is never throttled.
     */
    private var lastDumpMs: Long? = null

    fun dump(root: AccessibilityNodeInfo, nowMs: Long) {
        val last = lastDumpMs
        // A negative gap, such as after a clock change, falls outside the range, so the dump goes
        // ahead. With the last dump at 1000, a call at 2500 is skipped, while a call at 3000 (a
        // gap of exactly 2000) dumps.
        if (last != null && nowMs - last in 0 until MIN_GAP_MS) return
        lastDumpMs = nowMs
        Log.i(TAG, "---- ${root.packageName}")
        dumpNode(root, 0)
    }

    private fun dumpNode(node: AccessibilityNodeInfo, depth: Int) {
        val bounds = Rect().also(node::getBoundsInScreen)
        Log.i(
            TAG,
            "  ".repeat(depth) + "${node.className} id=${node.viewIdResourceName} " +
                "desc=\"${node.contentDescription ?: ""}\" text=\"${node.text ?: ""}\" " +
                "selected=${node.isSelected} ${bounds.toShortString()}",
        )
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            try {
                dumpNode(child, depth + 1)
            } finally {
                // The child is recycled in finally, after its whole subtree is logged, even if
                // logging throws. The root is never recycled here.
                child.recycleCompat()
            }
        }
    }

    private companion object {
        const val TAG = "NorvoriaInspect"
        const val MIN_GAP_MS = 2_000L
    }
}
