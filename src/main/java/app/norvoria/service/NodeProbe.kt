package app.norvoria.service

import android.graphics.Rect
import android.os.Build
import android.view.accessibility.AccessibilityNodeInfo
import app.norvoria.rules.NodeMatcher
import app.norvoria.rules.ScreenProbe

/**
 * Recorre los nodos visibles de una ventana según los [NodeMatcher] de las reglas. No recicla
 * [root]: eso queda para quien lo obtuvo.
 */
class NodeProbe(private val root: AccessibilityNodeInfo) : ScreenProbe {

    override fun hasVisibleViewId(fullViewId: String, matcher: NodeMatcher): Boolean =
        walk { matches(it, fullViewId, matcher) }

    override fun hasVisibleDescription(matchers: List<NodeMatcher>): Boolean =
        walk { node -> matchers.any { it.matchesDescription(node.contentDescription, node.isSelected) } }

    /** Textos y descripciones visibles, una línea cada uno. */
    fun visibleText(): String = buildList {
        walk { node ->
            node.text?.let { add(it) }
            node.contentDescription?.let { add(it) }
            false
        }
    }.joinToString("\n")

    /** Rectángulos en pantalla de los nodos visibles que cumplen [matcher]. */
    fun visibleBounds(pkg: String, matcher: NodeMatcher): List<Rect> = buildList {
        val fullViewId = if (matcher.isViewIdMatcher) matcher.fullViewId(pkg) else null
        walk { node ->
            if (matches(node, fullViewId, matcher)) add(Rect().also(node::getBoundsInScreen))
            false
        }
    }

    /** Toca el primer nodo visible que cumple [matcher] y acepta el toque. */
    fun click(pkg: String, matcher: NodeMatcher): Boolean {
        val fullViewId = if (matcher.isViewIdMatcher) matcher.fullViewId(pkg) else null
        return walk { matches(it, fullViewId, matcher) && it.performAction(AccessibilityNodeInfo.ACTION_CLICK) }
    }

    /** Por viewId si [fullViewId] no es null; si no, por descripción. */
    private fun matches(node: AccessibilityNodeInfo, fullViewId: String?, matcher: NodeMatcher): Boolean =
        if (fullViewId == null) {
            matcher.matchesDescription(node.contentDescription, node.isSelected)
        } else {
            node.viewIdResourceName == fullViewId && matcher.matchesFoundNode(node.contentDescription, node.isSelected)
        }

    /** Visita en profundidad los nodos visibles hasta que [visit] devuelve true. */
    private fun walk(node: AccessibilityNodeInfo = root, visit: (AccessibilityNodeInfo) -> Boolean): Boolean {
        if (node.isVisibleToUser && visit(node)) return true
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            try {
                if (walk(child, visit)) return true
            } finally {
                child.recycleCompat()
            }
        }
        return false
    }
}

/** Devuelve el nodo al pool; desde Android 13 recycle() ya no hace nada. */
@Suppress("DEPRECATION")
fun AccessibilityNodeInfo.recycleCompat() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) recycle()
}
