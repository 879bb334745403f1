/*
 * Chooses the Material 3 colour scheme from two inputs, dark mode and dynamic colour, and applies
 * it with the app typography around the given content. Callers normally pass only content, and
 * dark mode then follows the system setting.
 */
package com.zenremex.voice.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Only primary, secondary and tertiary are set. Every other colour role keeps the Material 3
 * default.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF9CCAFF),
    secondary = Color(0xFFBBC7DB),
    tertiary = Color(0xFFD9BDE0),
)

/**
 * Light counterpart of DarkColors, with the same three roles set.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF00639B),
    secondary = Color(0xFF53608C),
    tertiary = Color(0xFF6F5675),
)

@Composable
fun AgiVoiceTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Android 12+ 上使用壁纸衍生的动态配色（Material You）；否则使用固定配色。
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Examples: API 34 in dark mode gets dynamicDarkColorScheme. API 30 in dark mode gets
    // DarkColors. Any API with dynamicColor false in light mode gets LightColors.
    val colorScheme = when {
        // Wallpaper-derived schemes need API 31 (S). Below it, or with dynamicColor false, the
        // fixed palettes are used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // LocalContext is read only in this branch, because only the dynamic schemes are built
            // from the context.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }

    // AppTypography sets only bodyLarge. All other text styles are Material 3 defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = AppTypography,
        content = content,
    )

}
