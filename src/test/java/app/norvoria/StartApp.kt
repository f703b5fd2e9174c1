/*
 * Launches an app activity under Robolectric from the command line, and the test itself asserts
 * nothing. It builds the intent from system properties and lets the Compose clock run so the
 * screen settles. It then writes a PNG of the first root and prints every non-blank text, editable
 * text and content description, walking each semantics root depth first.
 */
package app.norvoria

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric is the app's host here. Launches an activity of the app the way Android
 * would (ui.MainActivity, or -Dnorvoria.activity=gate.GateActivity with -Dnorvoria.extras=key=value,... where true/false
 * are booleans),
 * lets it settle, saves target/screen.png and prints the text on the screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // A missing or blank property falls back to the main activity. The name is resolved under
        // the app.norvoria package.
        val name = System.getProperty("norvoria.activity").orEmpty().ifBlank { "ui.MainActivity" }
        val intent = Intent(Intent.ACTION_MAIN).setClassName(ApplicationProvider.getApplicationContext(), "app.norvoria.$name")
        // Pieces without '=' are skipped. The split is on the first '=', so "k=a=b" puts the
        // string "a=b" under k.
        System.getProperty("norvoria.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (key, value) = it.substringBefore('=') to it.substringAfter('=')
            // Only exactly "true" or "false" become booleans, so "True" stays a string. putExtra
            // returns the intent, so the string branch runs only when the strict parse gives null.
            value.toBooleanStrictOrNull()?.let { flag -> intent.putExtra(key, flag) } ?: intent.putExtra(key, value)
        }
        ActivityScenario.launch<android.app.Activity>(intent).use {
            compose.waitForIdle()
            // Idling, advancing two seconds and idling again lets work scheduled during the
            // advance finish before capture.
            compose.mainClock.advanceTimeBy(2_000)
            compose.waitForIdle()
            // Each index gets its own root interaction, so separate windows such as dialogs are
            // printed too.
            val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.map { compose.onAllNodes(isRoot())[it] }
            File("target").mkdirs()
            File("target/screen.png").outputStream().use { out ->
                roots.first().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            println("== $name: text on the screen (picture in target/screen.png) ==")
            roots.forEach { print(it.fetchSemanticsNode()) }
        }
    }

    private fun print(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        texts.filter { it.isNotBlank() }.forEach { println(it) }
        node.children.forEach { print(it) }
    }
}
