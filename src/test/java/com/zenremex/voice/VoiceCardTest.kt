/*
 * Checks the voice debug card of MainActivity under Robolectric. The tests click its Compose
 * nodes, then fire the speech engine's and recognizer's callbacks by hand through their
 * Robolectric shadows, and assert the status text each callback leads to. The card starts
 * collapsed, so each UI test first clicks its header. The last test works SttController directly,
 * without the UI, to pin its state changes and how it treats blank, repeated and post-release
 * calls.
 */
package com.zenremex.voice

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zenremex.voice.stt.SttController
import com.zenremex.voice.stt.SttState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceCardTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain makes freshStart the outer rule, so its setup runs before the compose rule
     * launches MainActivity and its cleanup runs after the activity is gone; swapping the order
     * would launch the activity first.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(freshStart).around(compose)

    /**
     * Clicking the header toggles the card: one call shows its controls and a second call hides
     * them again.
     */
    private fun expand() = compose.onNodeWithText("Voice debug").performClick()

    @Test
    fun headerTogglesAndSpeakSpeaksTypedTextAtSliderRateAndPitch() {
        // Collapsed by default: Speak is not in the tree at all, not merely disabled.
        compose.onNodeWithText("Speak").assertDoesNotExist()
        expand()
        // With no text typed and the engine not yet initialised, Speak is disabled.
        compose.onNodeWithText("Speak").assertIsNotEnabled()
        compose.onNodeWithText("Text").performTextInput("ni hao")
        // RecordingTextToSpeech keeps the engines that get made, and the first one is the card's.
        // Shadow.extract gives its Robolectric shadow, which holds the listeners the app
        // registered.
        val card: ShadowTextToSpeech = Shadow.extract(RecordingTextToSpeech.made.first())
        // Init success is delivered by hand through the stored listener, and the card then shows
        // READY.
        card.onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onNodeWithText("TTS: READY").assertExists()
        // Stop is disabled while READY and is only checked as enabled once SPEAKING is shown.
        compose.onNodeWithText("Stop").assertIsNotEnabled()
        // The first node with a SetProgress action is the first slider, which is taken as the
        // rate; setting it to 1.5 is checked as 150 below.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        compose.onNodeWithText("Speak").performClick()
        assertEquals("ni hao", card.lastSpokenText)
        // TextToSpeech keeps setSpeechRate and setPitch in its private mParams bundle as the value
        // times 100, cast to an int. So rate 1.5 reads back as 150, and the untouched pitch,
        // expected at 1.0, reads back as 100.
        val params = ReflectionHelpers.getField<Bundle>(RecordingTextToSpeech.made.first(), "mParams")
        assertEquals(150 to 100, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE) to params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
        compose.waitForIdle() // the shadow engine reports start and done of that utterance
        // Firing onStart by hand, with any id, brings the card back to SPEAKING so that Stop can
        // be checked.
        card.utteranceProgressListener.onStart("u")
        compose.onNodeWithText("TTS: SPEAKING").assertExists()
        compose.onNodeWithText("Stop").assertIsEnabled().performClick()
        compose.onNodeWithText("TTS: READY").assertExists()
        // The second header click collapses the card again.
        expand()
        compose.onNodeWithText("Speak").assertDoesNotExist()
    }

    @Test
    fun listenPutsTheFinalTextInTheFieldAndListenAgainStops() {
        // With RECORD_AUDIO granted up front, Listen goes straight to LISTENING instead of asking
        // for the permission.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        expand()
        compose.onNodeWithText("Listen").performClick()
        compose.onNodeWithText("STT: LISTENING").assertExists()
        // The helper returns the recognizer's shadow, through which the test fires partial
        // results, final results and errors by hand.
        val recognizer = shadowOfListening()
        recognizer.triggerOnPartialResults(results("hel"))
        compose.onNodeWithText("Partial: hel").assertExists()
        // Stopping moves to PROCESSING rather than IDLE, and the final results still arrive
        // afterwards.
        compose.onNodeWithText("Stop listening").performClick()
        compose.onNodeWithText("STT: PROCESSING").assertExists()
        recognizer.triggerOnResults(results("hello there"))
        // The final text lands in the text field.
        compose.onNodeWithText("hello there").assertExists()
        compose.onNodeWithText("Listen").performClick()
        // A no-match error ends in IDLE and shows a fixed message rather than leaving an error
        // state.
        shadowOfListening().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        compose.onNodeWithText("STT: IDLE").assertExists()
        compose.onNodeWithText("Error: 没听清，请再说一遍").assertExists()
    }

    @Test
    fun deniedMicShowsInThePermissionCard() {
        expand()
        // With no permission granted, Listen asks for RECORD_AUDIO alone, as the next assertion
        // checks.
        compose.onNodeWithText("Listen").performClick()
        // Robolectric records the request but gives no answer, so the test delivers the denial
        // itself.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // The result callback is run on the UI thread, where the activity would receive it.
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.onNodeWithText("Microphone permission denied").assertExists()
    }

    @Test
    fun sttStatesFollowTheRecognizer() {
        val stt = SttController(ApplicationProvider.getApplicationContext())
        var result = ""
        stt.start { result = it }
        // A start while already listening is ignored: this callback never runs, since result is
        // still empty at the end.
        stt.start { result = "second start is ignored" }
        // A blank partial result comes out as an empty partialText.
        shadowOfListening().triggerOnPartialResults(results(" "))
        assertEquals("", stt.partialText)
        // stop() does not go to IDLE; the state waits in PROCESSING for the final results.
        stt.stop()
        assertEquals(SttState.PROCESSING, stt.state)
        // A blank final result ends in IDLE and leaves result empty.
        shadowOfListening().triggerOnResults(results(" "))
        assertEquals(SttState.IDLE to "", stt.state to result)
        // After release(), a new start leaves result empty.
        stt.release()
        stt.start { result = "released" }
        assertEquals("", result)
        // Built with false as its second argument, the controller is UNAVAILABLE from the start.
        assertEquals(SttState.UNAVAILABLE, SttController(ApplicationProvider.getApplicationContext(), false).state)
    }
}
