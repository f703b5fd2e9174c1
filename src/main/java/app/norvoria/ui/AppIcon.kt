package app.norvoria.ui

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

import app.norvoria.R

/**
 * App tile. Uses the installed-app icon when one is given, otherwise the brand glyph
 * for a known key on a card surface, and falls back to a monogram of the label.
 */
@Composable
fun AppIcon(
    key: String,
    label: String,
    installedIcon: ImageBitmap?,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    // The corner radius scales with the tile: 40.dp gives an 11.2.dp radius.
    val shape = RoundedCornerShape(size * 0.28f)
    val glyph = BrandGlyphs[key]
    // Order sets precedence: an installed icon wins over a brand glyph, and the monogram is only
    // the last resort.
    when {
        installedIcon != null -> Image(
            bitmap = installedIcon,
            contentDescription = null,
            modifier = modifier.size(size).clip(shape),
        )
        glyph != null -> Box(
            modifier = modifier.size(size).cardSurface(shape),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph fills half the tile, so a 40.dp tile draws a 20.dp glyph.
            Icon(
                painter = painterResource(glyph),
                contentDescription = null,
                modifier = Modifier.size(size * 0.5f),
                tint = Ui.colors.secondary,
            )
        }
        else -> Monogram(label, modifier.size(size))
    }
}

/** Glyph drawables for known services, by key. */
private val BrandGlyphs: Map<String, Int> = mapOf(
    "instagram" to R.drawable.ic_brand_instagram,
    "youtube" to R.drawable.ic_brand_youtube,
    "tiktok" to R.drawable.ic_brand_tiktok,
    "facebook" to R.drawable.ic_brand_facebook,
)

/**
 * Icons of the installed apps among [packages], by package, rendered at [sizePx].
 * Packages that are not installed are skipped.
 */
fun loadInstalledAppIcons(
    context: Context,
    packages: List<String>,
    sizePx: Int,
): Map<String, ImageBitmap> {
    val pm = context.packageManager
    // A package listed twice maps to one entry.
    return packages.mapNotNull { pkg ->
        try {
            val drawable = pm.getApplicationIcon(pkg)
            // Always rendered square at sizePx by sizePx, whatever the drawable's own bounds.
            pkg to drawable.toBitmap(sizePx, sizePx).asImageBitmap()
        } catch (_: PackageManager.NameNotFoundException) {
            // A package that is not installed leaves no key in the result.
            null
        }
    }.toMap()
}
