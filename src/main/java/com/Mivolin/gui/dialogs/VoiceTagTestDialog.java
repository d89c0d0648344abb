/*
 * Shows a dialog that listens for one spoken phrase and checks it against a tag passed in at
 * creation, then shows a success or failure toast. newInstance packs the language and tag into
 * arguments and sets a static stop flag, and onCreateDialog builds the view and starts recognition
 * at once. The fragment is its own RecognitionListener: partial results collect in
 * voicePartialResult, and either a background checker thread or onPartialResults ends listening
 * after about three seconds without change. A stop or a final result then leads to checkVariants.
 * The listening flags, the checker generation and the recognizer field are shared between the UI
 * thread, recognizer callbacks and checker threads, and the music stream is muted around silent
 * restarts.
 */
package com.Mivolin.gui.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.gui.R;
import com.Mivolin.gui.VoiceActivity;
import com.Mivolin.network.Converter;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.utils.AppPermissionsHelper;
import com.Mivolin.voice.VoiceAssistant;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The button toggles listening, and a new SpeechRecognizer is created for each start and destroyed
 * on every stop, final result or fragment destruction.
 */
public class VoiceTagTestDialog extends DialogFragment implements RecognitionListener {
    private static final String TAG = "1m_VoiceTagTestDialog";
    private static final String TAG_LOG = "VoiceTagTestDialog ";
    /**
     * Static, so each newInstance call overwrites it for every instance; when false,
     * onPartialResults never stops listening by itself, but the checker thread still can.
     */
    private static boolean needStopListeningAfterWaitingTimeout;
    private LinearLayout mainLL;
    private TextView tvVoiceTagTitle;
    private Button butVoice;
    /**
     * Read from the arguments in onCreateDialog; only the first recognition variant is compared
     * against it.
     */
    private String testingTag;
    /**
     * Decides whether a button click stops or starts listening; set true only after startListening
     * succeeds.
     */
    private boolean isListening = false;


    private AudioManager am;
    /**
     * Latest distinct partial hypotheses, already lower-cased; stop and onResults replace it with
     * a new list, and the checker only acts while it is non-empty.
     */
    private ArrayList<String> voicePartialResult = new ArrayList<>();
    /**
     * Moves only when the partial results actually change, so onPartialResults measures how long
     * the hypothesis has stayed the same.
     */
    private long lastNewPartialResultsTime = 0;
    /**
     * Moves on every partial callback, even an unchanged or empty one; the checker thread measures
     * silence from here.
     */
    private long lastPartialResultsTime = 0;
    /**
     * onError restarts silently only within 3000 ms of this time, and silent restarts do not reset
     * it.
     */
    private long timeOfStartVoiceListeningByUser = 0;
    /**
     * Volatile because checker threads poll it; stop, onResults and onDestroy clear it to end the
     * current checker loop.
     */
    private volatile boolean waitingTimeoutCheckerNeedWork;
    /**
     * Each checker captures the value it incremented to, so an older checker exits once a newer
     * start bumps the counter.
     */
    private volatile int waitingTimeoutCheckerGeneration = 0;
    private Intent recognizerIntent;
    /**
     * Null whenever no recognition is running; destroySpeechRecognizer relies on that.
     */
    private SpeechRecognizer speechRecognizer;

    /**
     * Sticking time of isListening button when user
     * not speak in millisecond before voice listening is stopped
     */
    private static final long STICKING_IS_LISTENING_BUTTON_ON_MILLIS = 3000;

    /**
     * Example: with Wi-Fi available and the preference false, the flag becomes false; in every
     * other case it stays true.
     */
    public static VoiceTagTestDialog newInstance(String voiceLang, String testingTag) {

        VoiceTagTestDialog f = new VoiceTagTestDialog();
        /** Checking if selected wi-fi actually has internet */
        needStopListeningAfterWaitingTimeout = true;
        // Defaults to true, so the flag stays true when the preference was never written.
        boolean isWifiWithInternetAtStart = PreferenceManager.getDefaultSharedPreferences(App
                .getContext()).getBoolean("is_wi_fi_with_internet_at_start",
                true);
        if (NetworkManager.isWiFiAvailable(App.getContext()) && !isWifiWithInternetAtStart) {
            needStopListeningAfterWaitingTimeout = false;
        }
        // Supply voice language and testing tag as arguments.
        Bundle args = new Bundle();
        args.putString("voice_lang", voiceLang);
        args.putString("voice_testing_tag", testingTag);
        // Passed as arguments rather than fields so the fragment can read them back in
        // onCreateDialog.
        f.setArguments(args);
        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must be set before startSpeechRecognition, because the beep helpers use it.
        am = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);

        /** Retrieving voice language and testing tag from bundle */
        String lang = getArguments().getString("voice_lang");
        // Must be assigned before initViewObjects, which puts this text into the title view.
        testingTag = getArguments().getString("voice_testing_tag");

        /** Creating intent for speech recognition */
        recognizerIntent = VoiceActivity.createRecognizerIntent(lang);

        // A throwaway LinearLayout parent with attachToRoot false gives the root proper layout
        // params without attaching it.
        View v = getActivity().getLayoutInflater().inflate(R.layout.voice_test_dialog, new
                        LinearLayout(getActivity()),
                false);

        Dialog dialog = buildDialog(v);

        /** Initiating view objects
         * contain global variables initialization */
        initViewObjects(v);
        // Runs after initViewObjects because both listeners are set on butVoice.
        setViewListeners();

        /** Preparing for speech recognition */
        timeOfStartVoiceListeningByUser = System.currentTimeMillis();

        /** Starting speech recognition */
        startSpeechRecognition();

        return dialog;
    }

    /**
     * The fragment itself receives all recognition callbacks; the caller stores the result in the
     * field.
     */
    private SpeechRecognizer createSpeechRecognizer() {
        SpeechRecognizer speechRecognizer = SpeechRecognizer.createSpeechRecognizer(App
                .getContext());
        speechRecognizer.setRecognitionListener(this);
        return speechRecognizer;
    }

    private Dialog buildDialog(View view) {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(view);
        String title = App.getContext().getResources().getString(R.string
                .voice_test_dialog_title);
        dialog.setTitle(title);
        return dialog;
    }

    private void initViewObjects(View view) {
        /** Initializing all view objects */
        initMainLL(view);
        initTextViewVoiceTagTitle(view);
        initButVoice(view);
    }

    private void initMainLL(View view) {
        mainLL = (LinearLayout) view.findViewById(R.id.voice_test_main_ll);
    }

    private void initTextViewVoiceTagTitle(View view) {
        tvVoiceTagTitle = (TextView) view.findViewById(R.id.voice_tag_test_title);
        // The title shows the tag the user is asked to say.
        tvVoiceTagTitle.setText(testingTag);
    }

    private void initButVoice(View view) {
        butVoice = (Button) view.findViewById(R.id.but_test_voice);
    }

    private void setViewListeners() {
        /** Speech button listener to listen user voice */
        setButVoiceOnTouchListener();
        setButVoiceOnClickListener();
    }


    /**
     * Returning false leaves the touch unconsumed, so the click listener still fires; ACTION_DOWN
     * only gives early visual feedback.
     */
    private void setButVoiceOnTouchListener() {
        /** Making visible user what system listen him */
        try {
            butVoice.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        setFocusToVoiceButton();
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setButVoiceOnTouchListener() Exception = " + e);
            e.printStackTrace();
        }
    }

    private void setButVoiceOnClickListener() {
        /** Making visible user what system listen him */
        try {
            butVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stops and evaluates pending partials when listening, otherwise restarts and
                    // resets the silent-restart window.
                    if (isListening) {
                        stopSpeechRecognition();
                    } else {
                        /** Preparing for speech recognition */
                        timeOfStartVoiceListeningByUser = System.currentTimeMillis();
                        startSpeechRecognition();
                    }
                }
            });
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setButStartListener() Exception e = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Posted to the UI thread because the checker thread also calls this; if the fragment is
     * detached nothing is stopped, only logged.
     */
    private void stopSpeechRecognition() {
        Activity activity = getActivity();
        if (activity == null) {
            App.addLog(TAG_LOG + "stopSpeechRecognition() RETURN, activity == NULL");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeFocusFromVoiceButton();
                // May already be null when a second stop request arrives after the first destroyed
                // it.
                if (speechRecognizer != null) {
                    speechRecognizer.stopListening();
                }

                destroySpeechRecognizer();

                isListening = false;
                // Clearing this ends the current checker loop at its next 100 ms tick.
                waitingTimeoutCheckerNeedWork = false;

                /** Processing partial(if user doesn't touch stop listening button)
                 * result from last speech listening
                 */
                if (voicePartialResult.size() > 0) {
                    // Partial results are evaluated as if final when listening ends before
                    // onResults delivers anything.
                    checkVariants(voicePartialResult);
                    // A new list keeps the checker and the next session from seeing stale words.
                    voicePartialResult = new ArrayList<>();
                }

                /** Turning beep back on after speech listening stops */
                turnOnBeep();
            }
        });
    }

    /**
     * Without RECORD_AUDIO it returns before touching the button or recognizer, so nothing starts.
     */
    private void startSpeechRecognition() {
        /** Making sure necessary permission is granted */
        if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission
                .RECORD_AUDIO)) {
            App.addLog(TAG_LOG + "startSpeechRecognition() RETURN, permission is not granted");
            return;
        }

        setFocusToVoiceButton();
        speechRecognizer = createSpeechRecognizer();
        try {
            // If startListening throws, isListening stays false and no checker is started.
            speechRecognizer.startListening(recognizerIntent);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "startSpeechRecognition() RETURN, Exception = " + e);
            return;
        }
        isListening = true;
        /** Turning beep back on 2 seconds after speech listening start */
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                turnOnBeep();
            }
        });
        thread.start();
        // Started last, after isListening is set, so the checker only ever runs for a session that
        // began.
        startWaitingTimeoutChecker();
    }

    /**
     * Stop listening when a certain time passed without new partial results
     * since the last result
     */
    private void startWaitingTimeoutChecker() {
        // Example: first start makes generation 1; an onError restart makes 2, so the first loop
        // sees 1 != 2 and exits.
        waitingTimeoutCheckerNeedWork = true;
        final int generation = ++waitingTimeoutCheckerGeneration;
        DaemonThread thread = new DaemonThread(new Runnable() {
            @Override
            public void run() {
                // Ends when stop, onResults or onDestroy clears the flag, or when a newer start
                // takes over.
                while (waitingTimeoutCheckerNeedWork && generation == waitingTimeoutCheckerGeneration) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Only fires once a partial result exists; with the last callback at 10000 ms
                    // it stops at the first tick after 13000 ms.
                    if (voicePartialResult.size() > 0 && System.currentTimeMillis() >
                            lastPartialResultsTime + 3000) {
                        stopSpeechRecognition();
                        // Returns after one stop so a single checker never stops twice.
                        return;
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * Clearing focus from mainLL before requesting it on the button moves the focus, which drives
     * the highlight.
     */
    private void setFocusToVoiceButton() {
        /** Setting speak status to listening button voice */
        butVoice.setText(App.getContext().getResources().getString(R.string.voice_tags_but_speak));
        /** Highlighting background of listening button voice */
        mainLL.clearFocus();
        butVoice.requestFocus();
    }

    /**
     * Mirror of setFocusToVoiceButton: focus goes back to mainLL so the button loses its
     * highlight.
     */
    private void removeFocusFromVoiceButton() {
        /** Setting start status to listening button voice */
        butVoice.setText(App.getContext().getResources().getString(R.string
                .voice_tags_but_start));
        /** Unhighlighting background of listening button voice */
        butVoice.clearFocus();
        mainLL.requestFocus();
    }

    /**
     * ############################## ERRORS HANDLING AND LOGGING ###################################
     */
    @Override
    public void onError(int errorCode) {
        // Stops first, so the recognizer is destroyed and pending partials are checked before
        // deciding what to do next.
        App.addLog(TAG_LOG + "onError() errorCode = " + errorCode);

        stopSpeechRecognition();
        /**
         * A no-match error shortly after the user started listening restarts
         * recognition silently instead of showing an error
         */
        if (errorCode == SpeechRecognizer.ERROR_NO_MATCH && timeOfStartVoiceListeningByUser +
                STICKING_IS_LISTENING_BUTTON_ON_MILLIS > System.currentTimeMillis()) {
            // Muted so the restart is quiet; the thread in startSpeechRecognition or a later stop
            // unmutes it. Example: start at 0 ms, no match at 2500 ms restarts, at 3500 ms a toast
            // appears.
            turnOffBeep();
            startSpeechRecognition();
        } else {
            showErrorToast(errorCode);
        }
    }

    private void turnOffBeep() {
        try {
            // Mutes STREAM_MUSIC only; failures are logged and otherwise ignored.
            am.setStreamMute(AudioManager.STREAM_MUSIC, true);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "turnOffBeep() Exception = " + e);
        }
    }

    private void turnOnBeep() {
        try {
            am.setStreamMute(AudioManager.STREAM_MUSIC, false);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "turnOnBeep() Exception = " + e);
        }
    }

    /**
     * Without Wi-Fi and mobile data it suggests downloading offline recognition on JELLY_BEAN and
     * later, or the offline-disable text below that; with any connection it returns try again.
     */
    private String getVocabularyError() {
        String hint = "";
        if (!NetworkManager.isWiFiAvailable(App.getContext()) &&
                !NetworkManager.isGPRSAvailable(App.getContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                hint = App.getContext().getResources().getString(R.string
                        .voice_tags_listening_error_try_download_offline);
            } else {
                hint = App.getContext().getResources().getString(R.string
                        .voice_tags_listening_error_offline_disable);
            }
        } else {
            hint = App.getContext().getResources().getString(R.string
                    .voice_tags_listening_error_try_again);
        }

        return hint;
    }

    /**
     * Show toast for error message
     */
    private void showErrorToast(int errorCode) {
        // An exception while building the message, such as when the fragment is detached, is only
        // logged, so no toast appears.
        try {
            Resources resources = getResources();
            String errorMessage = "";
            switch (errorCode) {
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    errorMessage = resources.getString(R.string
                            .voice_tags_listening_error_permission);
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    // Network errors and timeouts append the connectivity hint after ". " to the
                    // generic network message.
                    errorMessage = resources.getString(R.string
                            .voice_tags_listening_error_network_error) + ". " + "" +
                            getVocabularyError();
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    errorMessage = resources.getString(R.string
                            .voice_tags_listening_error_network_error) + ". " + "" +
                            getVocabularyError();
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                case SpeechRecognizer.ERROR_CLIENT:
                    // Server and client errors with no connection show only the hint; with a
                    // connection they show try again.
                    if (!NetworkManager.isWiFiAvailable(App.getContext()) &&
                            !NetworkManager.isGPRSAvailable(App.getContext())) {
                        errorMessage = getVocabularyError();
                    } else {
                        errorMessage = getString(R.string
                                .voice_tags_listening_error_try_again);
                    }
                    break;
                default:
                    errorMessage = resources.getString(R.string
                            .voice_tags_listening_error_try_again);
            }
            MivoLinNotificationManager.showToast(App.getContext(), errorMessage);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "showErrorToast() Exception = " + e);
        }
    }

    /**
     * ############################## BEGIN SPEECH RECOGNITION LISTENER METHODS ###################################
     */

    @Override
    public void onReadyForSpeech(Bundle results) {
    }

    /**
     * The remaining listener callbacks are left empty; stopping is driven by partial results and
     * errors.
     */
    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onResults(Bundle results) {
        /** Clearing prev result because final result can contain
         * partial result in front of it */
        voicePartialResult = new ArrayList<>();
        // Clears both flags so the checker stops and the next click starts a new session.
        isListening = false;
        waitingTimeoutCheckerNeedWork = false;
        /** Retrieving result from bundle */
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        removeFocusFromVoiceButton();
        destroySpeechRecognizer();

        /** Checking variants of result */
        checkVariants(matches);
    }

    /**
     * Expects at least one variant, since only matches.get(0) is compared; the rest are just
     * logged.
     */
    private void checkVariants(ArrayList<String> matches) {
        App.printDebugLogToConsole(TAG, "checkVariants() testingTag = " + testingTag + ", variants" +
                " = " + Arrays.toString(matches.toArray()));
        if (VoiceAssistant.isRightEntity(testingTag, matches.get(0))) {
            MivoLinNotificationManager.showSuccessToast(App.getContext(),
                    App.getContext().getResources().getString(R.string.voice_test_success));
        }else {
            MivoLinNotificationManager.showErrToast(App.getContext(),
                    App.getContext().getResources().getString(R.string.voice_test_failed));
        }
    }


    /**
     * Null-safe so stop, onResults and onDestroy can all call it in any order; cancel then
     * destroy, then the field is cleared.
     */
    private void destroySpeechRecognizer() {
        App.printDebugLogToConsole(TAG, "destroySpeechRecognizer() ");

        /** Recognizer may already be destroyed by an earlier stop */
        if (speechRecognizer == null) {
            return;
        }
        speechRecognizer.cancel();
        speechRecognizer.destroy();
        speechRecognizer = null;
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Set before any filtering, so even an empty callback delays the checker's three-second
        // stop.
        lastPartialResultsTime = System.currentTimeMillis();

        ArrayList<String> newResults = Converter.stringsToLowerCase(partialResults
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));

        // A single empty string counts as no result.
        if (newResults.size() == 1 && newResults.get(0).equals("")) {
            newResults = new ArrayList<>();
        }

        /** Skipping empty results */
        if (voicePartialResult.size() == 0 && newResults.size() == 0) {
            return;
        }
        /** Setting first result */
        else if (voicePartialResult.size() == 0 && newResults.size() > 0) {
            // The first non-empty hypothesis starts the three-second no-change clock.
            lastNewPartialResultsTime = System.currentTimeMillis();
            voicePartialResult.addAll(newResults);
        } else {
            /** Processing result from speech recognition continue */
            boolean isPrevResultsContainsAllNewResult = VoiceActivity.isPrevResultsContainsAllNewResult
                    (voicePartialResult, newResults);
             /* Stopping speech recognition when all new result is already being in prev result
             and for three seconds nothing is changed */
            if (needStopListeningAfterWaitingTimeout && lastNewPartialResultsTime +
                    STICKING_IS_LISTENING_BUTTON_ON_MILLIS < System.currentTimeMillis()
                    && isPrevResultsContainsAllNewResult) {
                // Example: last change at 1000 ms and a repeat of known words at 4200 ms gives
                // 4000 < 4200, so listening stops.
                stopSpeechRecognition();
            }

            // Only a changed hypothesis resets the clock and replaces the list wholesale.
            if (!isPrevResultsContainsAllNewResult) {
                lastNewPartialResultsTime = System.currentTimeMillis();
                voicePartialResult = new ArrayList<>();
                voicePartialResult.addAll(newResults);
            }
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onDestroy() {
        // Clears the flags and releases the recognizer before the fragment goes away so the
        // checker loop ends.
        isListening = false;
        waitingTimeoutCheckerNeedWork = false;
        destroySpeechRecognizer();
        super.onDestroy();
    }

    /**
     * ############################## END SPEECH RECOGNITION LISTENER METHODS ###################################
     */
}
