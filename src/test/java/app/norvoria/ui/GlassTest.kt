/*
 * Checks that once the page is scrolled slightly, the top band of the screen is one flat colour
 * after the top bar's fade ends. MainActivity is launched by hand only after onboarding is stored.
 * The compose clock is then frozen so the fade can be stepped through. The band is captured
 * mid-fade and again at its end, and every pixel in it is compared with the top-left one.
 */
package app.norvoria.ui

import android.app.Application
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.norvoria.data.SettingsStore
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassTest {
    /**
     * An empty rule starts no activity, so the store can be written before ActivityScenario
     * launches MainActivity.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /** Scrolled a little, the page title runs under the top bar, whose frosted fill fades in to hide it. */
    @Test fun topBarCoversScrolledContent() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // Onboarding is stored first so the launch skips the first-run steps that SetupTest walks
        // through.
        runBlocking { SettingsStore(app).finishOnboarding("test") }
        ActivityScenario.launch(MainActivity::class.java)
        // Density turns the 40 dp scroll and the checked band into pixels; at density 2 both are
        // 80 px.
        val dp = app.resources.displayMetrics.density
        rule.waitForIdle()
        // With auto-advance off, the fade moves only through advanceTimeBy, so each capture lands
        // at a known point.
        rule.mainClock.autoAdvance = false
        rule.onAllNodes(hasScrollAction()).onFirst()
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 40 * dp) }
        // First drawn mid-fade; the fill must follow the fade to its end.
        rule.mainClock.advanceTimeBy(100)
        // The image is discarded; capturing forces a frame to be drawn at 100 ms, while the fill
        // is still partly faded.
        rule.onRoot().captureToImage()
        rule.mainClock.advanceTimeBy(500)
        val pixels = rule.onRoot().captureToImage().toPixelMap()
        val first = pixels[0, 0]
        // Rows 0 up to 40 dp cover the top bar's band.
        for (y in 0 until (40 * dp).toInt()) for (x in 0 until pixels.width) {
            val p = pixels[x, y]
            // Channels run from 0 to 1, so a summed difference under 0.1 allows only slight
            // shading. Title text showing through fails, and the message gives the pixel's
            // coordinates.
            assertTrue("($x,$y)", abs(p.red - first.red) + abs(p.green - first.green) + abs(p.blue - first.blue) < 0.1f)
        }
    }
}
