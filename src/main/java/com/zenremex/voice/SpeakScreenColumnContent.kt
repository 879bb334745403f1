/*
 * Draws a tappable header that flips a shared expanded flag and, only while that flag is true, a
 * debug panel for text-to-speech and speech recognition. All state is hoisted: the caller owns the
 * expanded flag, text, rate, pitch and permission-denied flag, and this composable only reads and
 * writes them. Listening goes through toggleListening together with the microphone permission
 * launcher. Speaking calls the TTS controller directly with the current text, rate and pitch. Each
 * button's enabled flag is computed from the controllers' states when it is composed.
 */
package com.zenremex.voice

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenremex.voice.stt.SttController
import com.zenremex.voice.stt.SttState
import com.zenremex.voice.tts.TtsController
import com.zenremex.voice.tts.TtsState

/** Card content of the speak screen: a header that toggles the collapsible voice debug section. */
@Composable
internal fun ColumnScope.SpeakScreenColumnContent(
    debugExpandedState: MutableState<Boolean>,
    stt: SttController,
    context: Context,
    tts: TtsController,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionDeniedState: MutableState<Boolean>,
    textState: MutableState<String>,
    speechRateState: MutableFloatState,
    pitchState: MutableFloatState,
) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // The whole row is the click target, so tapping the title or the arrow toggles the same
      // flag. Because clickable comes before padding, the padded area also responds to taps.
      Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { debugExpandedState.value =
          !debugExpandedState.value }
            .padding(
          top = 16.dp, bottom = 16.dp,
          start = 16.dp, end = 16.dp
        ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // weight(1f) gives the title all the remaining width, which pushes the arrow icon to the
        // end of the row.
        Text(
          text = stringResource(R.string.voice_debug_title),
          modifier = Modifier.weight(1f),
          style = MaterialTheme.typography.titleMedium
        )
        // The icon and its description follow the same flag. When expanded, it shows an up arrow
        // labelled collapse; when collapsed, a down arrow labelled expand.
        Icon(
          imageVector = if (debugExpandedState.value)
              Icons.Filled.KeyboardArrowUp
            else
              Icons.Filled.KeyboardArrowDown,
          contentDescription = stringResource(
            if (debugExpandedState.value)
                R.string.action_collapse
              else
                R.string.action_expand
          )
        )
      }
      // Collapsing removes the panel from composition entirely. Its text, rate and pitch values
      // survive because they live in the caller's state objects.
      if (debugExpandedState.value) {
        Column(
          modifier = Modifier.padding(
            top = 0.dp, bottom = 16.dp,
            start = 16.dp, end = 16.dp
          ),
          verticalArrangement = Arrangement.spacedBy(16.dp),
          horizontalAlignment = Alignment.Start
        ) {
          Card(modifier = Modifier.fillMaxWidth()) {
            speakScreenTtsCard(tts)
          }
          Card(modifier = Modifier.fillMaxWidth()) {
            speakScreenPermissionCard(stt, permissionDeniedState)
          }
          // Every edit is written back to textState, so the speak button's enabled check and
          // toggleListening both see the latest text.
          OutlinedTextField(
            value = textState.value,
            onValueChange = { textState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { speakScreenTextFieldLabel() },
            minLines = 4
          )
          // Listening is disabled only while the recognizer is UNAVAILABLE or PROCESSING; any
          // other state leaves the button enabled.
          val listenEnabled = stt.state != SttState.UNAVAILABLE &&
              stt.state != SttState.PROCESSING
          Button(
            onClick = { toggleListening(context, stt, tts, micLauncher,
              permissionDeniedState, textState) },
            modifier = Modifier.fillMaxWidth(),
            enabled = listenEnabled
          ) {
            speakScreenListenLabel(stt)
          }
          // The slider's label is formatted from the current rate value, so it updates as the
          // slider moves.
          LabelledSlider(
            label = stringResource(R.string.label_rate,
            speechRateState.floatValue),
            value = speechRateState.floatValue,
            onValueChange = { speechRateState.floatValue = it }
          )
          LabelledSlider(
            label = stringResource(R.string.label_pitch,
            pitchState.floatValue),
            value = pitchState.floatValue,
            onValueChange = { pitchState.floatValue = it }
          )
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            // Speaking needs an available engine and non-blank text. Whitespace-only input such as
            // "   " counts as blank and disables the button.
            val speakEnabled = tts.state != TtsState.UNAVAILABLE &&
                textState.value.isNotBlank()
            // Rate and pitch are read when the button is clicked, so the latest slider positions
            // are used.
            Button(
              onClick = { tts.speak(textState.value,
                speechRateState.floatValue,
                pitchState.floatValue) },
              modifier = Modifier.weight(1f),
              enabled = speakEnabled
            ) {
              speakButtonText()
            }
            // Stop is enabled only while the engine reports SPEAKING.
            val stopEnabled = tts.state == TtsState.SPEAKING
            OutlinedButton(
              onClick = { tts.stop() },
              modifier = Modifier.weight(1f),
              enabled = stopEnabled
            ) {
              stopButtonText()
            }
          }
        }
      }
    }
}
