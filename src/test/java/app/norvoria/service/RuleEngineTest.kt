/*
 * Checks RuleEngine.evaluate against one AppRules for "com.app" (also covering "com.app.lite"),
 * whose rules are, in order, reels, feed and shorts. Screens are real AccessibilityNodeInfo trees
 * wrapped in NodeProbe. The tests cover rule order, allOf against anyOf, view ids resolved under
 * the foreground package, description matching, visibility and the constructor checks on
 * NodeMatcher and DetectionRule.
 */
package app.norvoria.service

import android.view.accessibility.AccessibilityNodeInfo
import app.norvoria.rules.AppRules
import app.norvoria.rules.BlockAction
import app.norvoria.rules.DetectionRule
import app.norvoria.rules.NodeMatcher
import app.norvoria.rules.RuleEngine
import app.norvoria.rules.RuleGroup
import app.norvoria.rules.RuleSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** RuleEngine over real window nodes, read through NodeProbe. */
@RunWith(RobolectricTestRunner::class)
class RuleEngineTest {

    /**
     * The view id is the short name; the full ids in the tests take the form "<package>:id/reel".
     */
    private val reels = DetectionRule("Reels", BlockAction.BACK, anyOf = listOf(NodeMatcher(viewId = "reel")))
    /**
     * Both allOf matchers must hold at once; the click target is the search tab.
     */
    private val feed = DetectionRule(
        "feed", BlockAction.CLICK, group = RuleGroup.FEED,
        allOf = listOf(NodeMatcher(viewId = "feed_tab", selected = true), NodeMatcher(descriptionPrefix = "Inicio")),
        click = NodeMatcher(viewId = "search_tab"),
    )
    /**
     * Either the player view with exactly "Shorts" as its description, or any node whose
     * description is one of the two listed.
     */
    private val shorts = DetectionRule(
        "Shorts", BlockAction.HOME,
        anyOf = listOf(NodeMatcher(viewId = "player", descriptionEquals = "Shorts"), NodeMatcher(descriptionAny = listOf("Cortos", "Shorts feed"))),
    )
    private val engine = RuleEngine(
        RuleSet(1, listOf(AppRules("app", "App", "com.app", listOf(reels, feed, shorts), alsoPackages = listOf("com.app.lite")))),
    )

    private fun node(viewId: String? = null, desc: String? = null, selected: Boolean = false, visible: Boolean = true) =
        AccessibilityNodeInfo.obtain().apply {
            viewIdResourceName = viewId
            contentDescription = desc
            isSelected = selected
            isVisibleToUser = visible
        }

    private fun screen(vararg children: AccessibilityNodeInfo) =
        NodeProbe(node().apply { children.forEach { shadowOf(this).addChild(it) } })

    @Test
    fun firstEnabledRuleWinsAndAllOfNeedsEveryMatcher() {
        // This screen matches both reels and feed; reels is listed first and wins. "inicio,
        // pestaña" meets the "Inicio" prefix despite its case.
        val probe = screen(node("com.app:id/reel"), node("com.app:id/feed_tab", selected = true), node(desc = "inicio, pestaña"))
        assertEquals(reels, engine.evaluate("com.app", probe)?.rule)
        // The filter gets each rule's group and rejects SHORTS. Here that removes reels, so feed,
        // the next rule, wins.
        val noShorts = engine.evaluate("com.app", probe) { _, group -> group != RuleGroup.SHORTS }
        assertEquals(feed, noShorts?.rule)
        // The feed tab must be the selected one.
        val unselected = screen(node("com.app:id/feed_tab"), node(desc = "Inicio"))
        assertNull(engine.evaluate("com.app", unselected))
        // One of the two allOf matchers alone is not enough.
        assertNull(engine.evaluate("com.app", screen(node("com.app:id/feed_tab", selected = true))))
    }

    @Test
    fun viewIdsFollowTheForegroundPackageAndDescriptionsOnlyMatchDescriptionMatchers() {
        // A sibling package's ids are looked up under its own name, and the match reports it.
        val lite = engine.evaluate("com.app.lite", screen(node("com.app.lite:id/reel")))
        // The match reports the package it was found under, not the main one.
        assertEquals(reels to "com.app.lite", lite?.rule to lite?.packageName)
        assertNull(engine.evaluate("com.app.lite", screen(node("com.app:id/reel"))))
        // A view-id matcher's description needs that view id; descriptionAny ignores case.
        assertNull(engine.evaluate("com.app", screen(node("com.app:id/other", "Shorts"))))
        assertEquals(shorts, engine.evaluate("com.app", screen(node("com.app:id/player", "shorts")))?.rule)
        // Uppercase "SHORTS FEED" still matches "Shorts feed".
        assertEquals(shorts, engine.evaluate("com.app", screen(node(desc = "SHORTS FEED")))?.rule)
        // Nodes the user cannot see never count.
        assertNull(engine.evaluate("com.app", screen(node("com.app:id/reel", visible = false))))
        // A package with no rules never matches, even with matching ids on screen.
        assertNull(engine.evaluate("com.other", screen(node("com.app:id/reel"))))
    }

    @Test
    fun malformedMatchersAndRulesAreRejected() {
        // A matcher with no criteria at all is refused.
        assertThrows(IllegalArgumentException::class.java) { NodeMatcher() }
        // descriptionEquals and descriptionAny cannot be combined, and no descriptionAny entry may
        // be blank.
        assertThrows(IllegalArgumentException::class.java) { NodeMatcher(descriptionEquals = "a", descriptionAny = listOf("b")) }
        assertThrows(IllegalArgumentException::class.java) { NodeMatcher(descriptionAny = listOf("a", " ")) }
        // A CLICK rule for the whole app is refused.
        assertThrows(IllegalArgumentException::class.java) {
            DetectionRule("x", BlockAction.CLICK, wholeApp = true, click = NodeMatcher(descriptionEquals = "a"))
        }
    }
}
