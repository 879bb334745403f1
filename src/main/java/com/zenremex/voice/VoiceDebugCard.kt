/*
 * Builds the voice debug card. One composable owns the speech-to-text and text-to-speech
 * controllers, the UI state holders and the microphone permission launcher, and passes them all to
 * the column content. Small composables render the engine status, the recognition state with
 * partial text and errors, and the button labels. toggleListening is the one step that is not UI:
 * a listen press either stops a running recognition, or silences speech and starts one, or asks
 * for the microphone. The permission answer comes back only through permissionDeniedState, which
 * the status block reads.
 */
package com.zenremex.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zenremex.voice.stt.SttController
import com.zenremex.voice.stt.SttState
import com.zenremex.voice.stt.rememberSttController
import com.zenremex.voice.tts.TtsController
import com.zenremex.voice.tts.rememberTtsController

/** Holds the voice debug card's states, controllers and mic launcher. */
@Composable
fun VoiceDebugCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val tts = rememberTtsController()
    val stt = rememberSttController()
    // The expanded flag and the typed or recognised text use rememberSaveable, so they survive
    // recreation. The denial flag uses plain remember and goes back to false when the activity is
    // recreated.
    val debugExpandedState = rememberSaveable { mutableStateOf(false) }
    val permissionDeniedState = remember { mutableStateOf(false) }
    val textState = rememberSaveable { mutableStateOf("") }
    // Rate and pitch start at 1, the neutral value inside LabelledSlider's 0.5..2 range. They use
    // plain remember, so both return to 1 when the activity is recreated.
    val speechRateState = remember { mutableFloatStateOf(1f) }
    val pitchState = remember { mutableFloatStateOf(1f) }
    // The callback only records the outcome: a grant clears the denial flag and a refusal sets it.
    // Listening does not start by itself after a grant, so the user has to press listen again.
    val micLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted -> permissionDeniedState.value = !granted }
    Card(modifier = modifier) {
        // The column content receives the state holders themselves, not their values, so it can
        // both read and write them.
        SpeakScreenColumnContent(debugExpandedState, stt, context, tts, micLauncher,
            permissionDeniedState, textState, speechRateState, pitchState)
    }
}

@Composable
internal fun speakScreenTtsCard(tts: TtsController) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(stringResource(R.string.tts_state, tts.state.name), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.tts_engine, tts.engineLabel))
    }
}

@Composable
internal fun speakScreenPermissionCard(stt: SttController, permissionDeniedState: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(stringResource(R.string.stt_state, stt.state.name), style = MaterialTheme.typography.titleSmall)
        // The partial text and error lines appear only while they are non-blank, so an idle
        // recognizer shows just its state.
        if (stt.partialText.isNotBlank()) Text(stringResource(R.string.stt_partial, stt.partialText))
        if (stt.errorMessage.isNotBlank()) {
            Text(stringResource(R.string.stt_error, stt.errorMessage), color = MaterialTheme.colorScheme.error)
        }
        if (permissionDeniedState.value) {
            Text(stringResource(R.string.stt_permission_denied), color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
internal fun speakScreenTextFieldLabel() {
    Text(stringResource(R.string.text_field_label))
}

/** Stops a recognition in progress; else starts one when the mic is granted, else asks for it. */
internal fun toggleListening(
    context: Context,
    stt: SttController,
    tts: TtsController,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionDeniedState: MutableState<Boolean>,
    textState: MutableState<String>,
) {
    // A press while LISTENING stops recognition. Any other state, an error included, falls through
    // to a fresh start.
    if (stt.state == SttState.LISTENING) {
        stt.stop()
    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        // A stale denial banner is cleared once the permission is found granted, for example after
        // the user allowed it in system settings.
        permissionDeniedState.value = false
        // Speech output is stopped before recognition starts, so the app is not speaking while the
        // mic listens.
        tts.stop()
        // Each recognised text replaces the saved field value; it is not appended to it.
        stt.start { text -> textState.value = text }
    } else {
        // Only asks for the permission. The answer arrives later in the launcher callback in
        // VoiceDebugCard, so this branch starts no recognition.
        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

@Composable
internal fun speakScreenListenLabel(stt: SttController) {
    // The label follows stt.state on each recomposition: the stop label while LISTENING, the
    // listen label otherwise.
    Text(stringResource(
        if (stt.state == SttState.LISTENING) R.string.action_stop_listening else R.string.action_listen))
}

/** Rate and pitch share JsBridge's 0.5..2.0 range. */
@Composable
internal fun LabelledSlider(label: String, value: Float, onValueChange: (Float) -> Unit) {
    Column {
        Text(label)
        // The slider reports every drag position as an unstepped Float within 0.5..2.
        Slider(value = value, onValueChange = onValueChange, valueRange = 0.5f..2f)
    }
}

@Composable
internal fun speakButtonText() {
    Text(stringResource(R.string.action_speak))
}

@Composable
internal fun stopButtonText() {
    Text(stringResource(R.string.action_stop))
}
