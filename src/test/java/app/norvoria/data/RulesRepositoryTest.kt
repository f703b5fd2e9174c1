/*
 * Checks that the bundled rule files load cleanly and answer the lookups the app relies on. It
 * also checks that RulesParser turns each kind of bad input into RulesFormatException.
 */
package app.norvoria.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norvoria.core.AccessConfig
import app.norvoria.notify.NotificationRulesRepository
import app.norvoria.rules.RuleGroup
import app.norvoria.rules.RulesFormatException
import app.norvoria.rules.RulesParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun shippedRulesLoad() {
        val loaded = RulesRepository.get(context)
        assertNull(loaded.error)
        val rules = loaded.ruleSet
        // Comparing as sets requires that every guarded default app has rules and that no other
        // app does.
        assertEquals(AccessConfig.DEFAULT_GUARDED, rules.apps.map { it.key }.toSet())
        assertEquals("tiktok", rules.forPackage("com.zhiliaoapp.musically")?.key)
        val instagram = rules.forPackage("com.instagram.android")!!
        assertEquals(RuleGroup.FEED, instagram.feedRules.single().group)
        assertEquals("Ocultar la pestaña Reels", instagram.hideTitle)
        // For "#242526", color() ORs in 0xFF000000 and narrows to Int, so the expected value is
        // built the same way: a Long literal narrowed by toInt().
        assertEquals(0xFF242526.toInt(), rules.forPackage("com.facebook.katana")!!.cover.dark)

        val notify = NotificationRulesRepository.get(context)
        assertEquals(
            "live",
            notify.match("com.instagram.android", null, listOf("Ana está EN DIRECTO"))?.id,
        )
    }

    @Test fun malformedRulesAreFormatErrors() {
        // Wraps one rule in the smallest valid document. extra is spliced into the app object
        // after its rules.
        fun app(rule: String, extra: String = "") =
            """{"version":1,"apps":[{"key":"a","label":"A","packageName":"p","rules":[$rule]$extra}]}"""
        val ok = """{"name":"R","action":"BACK","anyOf":[{"viewId":"v"}]}"""
        // The full id joins the package, ":id/" and the viewId.
        assertEquals("p:id/v", RulesParser.parse(app(ok)).apps[0].rules[0].anyOf[0].fullViewId("p"))
        // The cases are, in order: JSON cut short, a rule with no conditions, an unknown action
        // name, and a color that fails the pattern. Together they cover both catch branches of
        // parse.
        val broken = listOf(
            "{",
            app("""{"name":"R","action":"BACK"}"""),
            app("""{"name":"R","action":"JUMP","wholeApp":true}"""),
            app(ok, ""","cover":{"light":"white","dark":"#000000"}"""),
        )
        for (text in broken) assertThrows(RulesFormatException::class.java) { RulesParser.parse(text) }
        val e = assertThrows(RulesFormatException::class.java) { RulesParser.parse(broken[1]) }
        // The wrapped message keeps the model's own text, so the cause stays readable.
        assertTrue(e.message!!, e.message!!.contains("no tiene condiciones"))
    }
}
