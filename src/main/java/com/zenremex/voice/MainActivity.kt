/*
 * Sets the activity's Compose content. The app theme wraps a full-screen surface, and a column
 * inside it puts the voice debug card on top and the web app screen below it. The activity keeps
 * no fields of its own.
 */
package com.zenremex.voice

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenremex.voice.ui.theme.AgiVoiceTheme
import com.zenremex.voice.webview.WebAppScreen

/** The voice debug card above the web app, in one column. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AgiVoiceTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        VoiceDebugCard(modifier = Modifier.fillMaxWidth().padding(8.dp))
                        // weight(1f) gives the web screen all the height left after the card is
                        // measured at its natural height, so a taller card leaves less room for
                        // the page.
                        WebAppScreen(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
