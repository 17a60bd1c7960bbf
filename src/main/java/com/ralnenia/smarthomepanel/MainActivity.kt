package com.ralnenia.smarthomepanel

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so NovaEntry recomposes when the activity enters or leaves the foreground.
     * Only the activity's lifecycle callbacks write it.
     */
    var foreground by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = panelColors(), shapes = Shapes(small = RoundedCornerShape(12.dp), medium = RoundedCornerShape(16.dp), large = RoundedCornerShape(20.dp), extraLarge = RoundedCornerShape(24.dp)), typography = bocaTypography()) {
                CompositionLocalProvider(LocalContentColor provides white) {
                    NovaEntry(foreground, ::launchApp, { finish() })
                }
            }
        }
    }

    /**
     * Runs on every resume because the system can show the bars again while the activity is in the
     * background. Content is drawn behind the bars, the bars are hidden, and a swipe shows them
     * only for a moment.
     */
    override fun onResume() { super.onResume(); foreground = true; WindowCompat.setDecorFitsSystemWindows(window, false); WindowInsetsControllerCompat(window, window.decorView).apply { isAppearanceLightNavigationBars = false; isAppearanceLightStatusBars = false; hide(WindowInsetsCompat.Type.systemBars()); systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE } }
    /**
     * Cleared before super.onPause so the composition stops treating the panel as visible while it
     * pauses.
     */
    override fun onPause() { foreground = false; super.onPause() }

    fun launchApp(tile: Tile) {
        // A failed launch only shows a toast and the tile is kept, so the user can pick the app
        // again.
        if (!launchTile(this, tile)) {
            Toast.makeText(
                this,
                "Не удалось открыть ${tile.title}. Удерживайте плитку и выберите приложение заново.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
