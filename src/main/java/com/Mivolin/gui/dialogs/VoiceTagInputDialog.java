/*
 * Runs a speech-recognition dialog that listens for a spoken tag and hands the recognized text to
 * the fragment that opened it. onCreateDialog builds the views and starts listening at once, and
 * the RecognitionListener callbacks feed partial results, final results and errors back into the
 * dialog. A background checker thread and onPartialResults can each end listening early and
 * deliver the partial results collected so far. A saved setting decides whether the first match is
 * sent straight back and the dialog closed, or every match is listed for the user to tap.
 */
package com.Mivolin.gui.dialogs;

import android.Manifest;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.gui.R;
import com.Mivolin.gui.VoiceActivity;
import com.Mivolin.network.Converter;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.utils.AppPermissionsHelper;
import com.Mivolin.voice.VoiceTagInputDialogListener;

import java.util.ArrayList;

public class VoiceTagInputDialog extends DialogFragment implements RecognitionListener {

	private static final String TAG_LOG = "VoiceTagInputDialog ";
    private static final String TAG = "1m_VoiceTagInputDialog";
	/**
	 * Tracks whether a recognizer session is running, so the voice button either stops the session
	 * or starts a new one.
	 */
	private boolean isListening = false;
	
	private LinearLayout mainLL;
	private Button butVoice;
	private CheckBox cbFirstVariant;
	private LinearLayout variantsContainer;
	private TextView tvVariantsAbsent;
	private LinearLayout.LayoutParams itemLayoutParams;
	
	private SpeechRecognizer speechRecognizer;
	private Intent recognizerIntent;
	
	/**
	 * Latest partial matches; stopSpeechRecognition delivers them when listening ends before
	 * onResults, and each reset replaces the list object instead of clearing it.
	 */
	private ArrayList<String> voicePartialResult = new ArrayList<String>();
	/**
	 * Time partial results last brought new text, used for the 3000 ms "no new words" stop in
	 * onPartialResults.
	 */
	private long lastNewPartialResultsTime = 0;
    /**
     * Time of any partial-results callback, even one with no new text; the checker thread compares
     * it with now.
     */
    private long lastPartialResultsTime = 0;
    private volatile boolean waitingTimeoutCheckerNeedWork;
    /**
     * Each checker thread captures its own number, so raising this makes every older checker loop
     * exit.
     */
    private volatile int waitingTimeoutCheckerGeneration = 0;
	/**
	 * Static, so it holds the value set by the most recent newInstance call for every instance of
	 * the dialog.
	 */
	private static boolean needStopListeningAfterWaitingTimeout;
    private long timeOfStartVoiceListeningByUser = 0;

	private AudioManager am;
	private VoiceTagInputDialogListener dialogResultListener;
	
	public static VoiceTagInputDialog newInstance(String lang) {
		VoiceTagInputDialog result = new VoiceTagInputDialog();

        // Early stopping on stale partial results is on by default and turned off only when Wi-Fi
        // is available and the saved preference is false.
        needStopListeningAfterWaitingTimeout = true;
        boolean isWiFiWithInternetAtStart = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("is_wi_fi_with_internet_at_start", true);
        if (NetworkManager.isWiFiAvailable(App.getContext()) && !isWiFiWithInternetAtStart)
            needStopListeningAfterWaitingTimeout = false;

	    Bundle args = new Bundle();
        args.putString("voice_lang", lang);
	    result.setArguments(args);
		return result;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The target fragment must implement VoiceTagInputDialogListener or this cast throws; with
		// no target the listener is null and sendResult only logs.
		dialogResultListener = (VoiceTagInputDialogListener) getTargetFragment();

		am = (AudioManager)App.getContext().getSystemService(Context.AUDIO_SERVICE);
		// The locale passed to newInstance under "voice_lang" selects the recognition language.
		recognizerIntent = createRecognizerIntent(getArguments().getString("voice_lang"));
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rootView = inflater.inflate(R.layout.voice_activity, new LinearLayout(getActivity()), false);
				
		Dialog result = buildDialog(rootView);
		
		// Views are found and listeners set before listening starts, because
		// startSpeechRecognition changes the voice button's text and focus.
		initViewObjects(rootView);
		setViewListeners();
        // Marks when listening started, the start point of the 3000 ms window in which onError
        // retries a no-match.
        timeOfStartVoiceListeningByUser = System.currentTimeMillis();
		startSpeechRecognition();
		
		return result;
	}

	private SpeechRecognizer createSpeechRecognizer() {
		// A fresh recognizer is made for every session, since stopSpeechRecognition, onResults and
		// onError destroy the old one.
		SpeechRecognizer result = SpeechRecognizer.createSpeechRecognizer(App.getContext());
		result.setRecognitionListener(this);
		return result;
	}

	private Intent createRecognizerIntent(String locale) {
		Intent recognizerIntent;
		recognizerIntent = VoiceActivity.createRecognizerIntent(locale);
		return recognizerIntent;
	}

	private Dialog buildDialog(View rootView) {
		Dialog result = new Dialog(getActivity());
		result.setContentView(rootView);
		result.setTitle(App.getContext().getResources().getString(R.string.voice_input_dialog_title));
		return result;
	}

    private void initViewObjects(View rootView) {
        createLayoutParamsForItem();
        initMainLL(rootView);
        initButVoice(rootView);
        initCheckBoxFirstVariant(rootView);
        initVariantContainer(rootView);
        initTextViewVariantsAbsentVoice(rootView);
    }

    private void createLayoutParamsForItem() {
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;

        // The same margin is reused on the left, right and bottom of every variant row, with none
        // on top, so rows are spaced only below.
        int marginPx = App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_small);
        // Each variant row fills the width and wraps its height.
        itemLayoutParams = new LinearLayout.LayoutParams(width, height);
        itemLayoutParams.setMargins(marginPx, 0, marginPx, marginPx);

    }

    private void initMainLL(View rootView) {
        mainLL = (LinearLayout) rootView.findViewById(R.id.voice_main_ll);
    }

    private void initButVoice(View rootView) {
        butVoice = (Button) rootView.findViewById(R.id.but_voice);
    }

    private void initCheckBoxFirstVariant(View rootView) {
        cbFirstVariant = (CheckBox) rootView.findViewById(R.id.chbox_voice_first_variant);

        // Checked state is taken from settings
        SettingsManager sman = new SettingsManager(App.getContext());
        boolean isChecked = (Boolean) sman.getSettings(SettingsTabs.firstVariantAtInputVoiceMark);

        cbFirstVariant.setChecked(isChecked);
    }

    private void initVariantContainer(View rootView) {
        variantsContainer = (LinearLayout) rootView.findViewById(R.id.voice_variants_container);

        // In first-variant mode the list is hidden, because a result is sent back at once rather
        // than shown.
        boolean isChecked = (Boolean) (new SettingsManager(App.getContext())).getSettings(SettingsTabs.firstVariantAtInputVoiceMark);
        int visibility = isChecked ? View.GONE : View.VISIBLE;
        variantsContainer.setVisibility(visibility);
    }

    private void initTextViewVariantsAbsentVoice(View rootView) {
        tvVariantsAbsent = (TextView) rootView.findViewById(R.id.voice_variants_absent);
    }

    private void setViewListeners() {
        setButVoiceOnTouchListener();
        setButVoiceOnClickListener();
        setCheckBoxFirstVariantOnClickListener();
    }

    private void setButVoiceOnTouchListener(){
        try {
            butVoice.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the click listener still fire after the button text and
                    // focus change on press.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        setFocusToVoiceButton();
                    return false;
                }
            });
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setButVoiceOnTouchListener() Exception = " + e);
            e.printStackTrace();
        }
    }

    private void setButVoiceOnClickListener() {
        try {
            butVoice.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isListening) {
                        stopSpeechRecognition();
                    } else {
                        // Rows from the previous attempt are cleared only here, before a
                        // user-started session; automatic restarts in onError keep them.
                        removeOldVariantsFromContainer();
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

    private void startSpeechRecognition() {
        // Without RECORD_AUDIO permission listening never starts, isListening stays false, and the
        // only trace is a log entry.
        if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission.RECORD_AUDIO)){
            App.addLog(TAG_LOG + "startSpeechRecognition() RETURN, permission is not granted");
            return;
        }

        setFocusToVoiceButton();

        speechRecognizer = createSpeechRecognizer();
        try{
            speechRecognizer.startListening(recognizerIntent);
        } catch (Exception e){
            App.addLog(TAG_LOG + "startSpeechRecognition() RETURN, Exception = " + e);
            return;
        }

        isListening = true;

        // Unmutes the music stream two seconds after start, undoing the mute that onError sets
        // before an automatic restart.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                turnOnBeep();
            }
        }).start();

         startWaitingTimeoutChecker();
    }

    private void startWaitingTimeoutChecker() {
        waitingTimeoutCheckerNeedWork = true;
        // Pre-increment gives this thread a new number; the one captured before any later start no
        // longer matches, so the older loop ends.
        final int generation = ++waitingTimeoutCheckerGeneration;
        new DaemonThread(new Runnable() {
            @Override
            public void run() {
                while (waitingTimeoutCheckerNeedWork && generation == waitingTimeoutCheckerGeneration) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Polls every 100 ms; once some partial text exists and 3000 ms pass with no
                    // partial-results callback, listening ends. Example: last callback at t=5000
                    // with text, stop at the first check after t=8000.
                    if (voicePartialResult.size() > 0 && System.currentTimeMillis() > (lastPartialResultsTime + 3000)) {
                        stopSpeechRecognition();
                        break;
                    }
                }
            }
        }).start();
    }

    private void stopSpeechRecognition() {
        try {
            // The checker thread also calls this method, so the work is posted to the UI thread;
            // any exception while posting is caught and logged.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    App.printDebugLogToConsole(TAG, "stopSpeechRecognition runOnUiThread() ");

                    removeFocusFromVoiceButton();

                    if (speechRecognizer != null)
                        speechRecognizer.stopListening();

                    // Listening state and the checker flag are reset here, so a recognizer
                    // callback that arrives later finds nothing running.
                    destroySpeechRecognizer();
                    isListening = false;
                    waitingTimeoutCheckerNeedWork = false;

                    // Partial matches are delivered only if some were collected; the list is then
                    // replaced so they cannot be delivered again.
                    if (voicePartialResult.size() > 0) {
                        sendResultOrShowVariants(voicePartialResult);
                        voicePartialResult = new ArrayList<String>();
                    }
                    turnOnBeep();
                }
            });
        } catch (Exception e) {
            App.addLog(TAG_LOG + "stopSpeechRecognition() Exception = " + e);
        }
    }

    private void setFocusToVoiceButton() {
        butVoice.setText(App.getContext().getResources().getString(R.string.voice_tags_but_speak));

        // Clearing focus from the layout first lets the button take focus;
        // removeFocusFromVoiceButton reverses both steps.
        mainLL.clearFocus();
        butVoice.requestFocus();
    }

    private void removeFocusFromVoiceButton() {
        butVoice.setText(App.getContext().getResources().getString(R.string.voice_tags_but_start));

        butVoice.clearFocus();
        mainLL.requestFocus();
    }

    private void setCheckBoxFirstVariantOnClickListener() {
        try {
            cbFirstVariant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The choice is saved at once, so later dialogs open in the same mode.
                    new SettingsManager(App.getContext()).writeSettings(SettingsTabs.firstVariantAtInputVoiceMark, isChecked);

                    int visibility = isChecked ? View.GONE : View.VISIBLE;
                    variantsContainer.setVisibility(visibility);

                    // Checking the box while variants are listed sends the top row and closes the
                    // dialog, as if it had been tapped.
                    if (isChecked)
                        sendFirstVariantIfItExist();
                }
            });
        } catch (Exception e) {
            App.addLog(TAG_LOG + "setCheckBoxFirstVariantOnClickListener() Exception e = " + e);
            e.printStackTrace();
        }
    }

    private void sendFirstVariantIfItExist() {
        String variant = getFirstVariant();
        // getFirstVariant returns an empty string when the list has no rows, so nothing is sent
        // and the dialog stays open.
        if (!variant.equals("")) {
            sendResult(variant);
            dismiss();
        }
    }

    private String getFirstVariant() {
        View v = variantsContainer.getChildAt(0);
        if (v == null)
            return "";

        // Every row is inflated from voice_variant_item, which holds the text under
        // voice_variant_text.
        TextView tv = (TextView) v.findViewById(R.id.voice_variant_text);
        String variant = tv.getText().toString();
        return variant;
    }

    private void destroySpeechRecognizer() {
        if (speechRecognizer == null)
            return;

        try {
            // Cancel is called before destroy; any error is logged and the field is still cleared,
            // so the recognizer is never reused.
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        } catch (Exception e){
            App.addLog(TAG_LOG + "destroySpeechRecognizer() Exception = " + e);
            e.printStackTrace();
        }
        speechRecognizer = null;
    }

    @Override
    public void onDestroy() {
        // Stops the checker loop and frees the recognizer when the fragment is destroyed, so no
        // thread keeps polling a gone dialog.
        waitingTimeoutCheckerNeedWork = false;
        isListening = false;
        destroySpeechRecognizer();
        super.onDestroy();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {

    }
	
	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onError(int error_code) {
		App.addLog(TAG_LOG + "onError() errorCode = " + error_code);

        // Listening is stopped first, so partial results collected before the error are still
        // delivered.
        stopSpeechRecognition();

		// A no-match soon after the user's tap restarts listening instead of showing an error.
		// Example: tap at t=0, no-match at t=1200 gives a restart; a no-match at t=3500 gives a
		// toast, since automatic restarts do not move the start time.
		if (error_code == SpeechRecognizer.ERROR_NO_MATCH) {
            if (timeOfStartVoiceListeningByUser + 3000 > System.currentTimeMillis()) {
                // The music stream is muted before the restart; the thread started in
                // startSpeechRecognition unmutes it two seconds later.
                turnOffBeep();
                startSpeechRecognition();
                return;
            }
        }

        showErrorToast(error_code);

	}

	private void turnOffBeep(){
        try {
            // Errors from the audio service are only logged, so a failed mute or unmute never
            // stops recognition.
            am.setStreamMute(AudioManager.STREAM_MUSIC, true);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "turnOffBeep() Exception = " + e);
        }
	}

	private void turnOnBeep(){
        try {
            am.setStreamMute(AudioManager.STREAM_MUSIC, false); 
        } catch (Exception e) {
            App.addLog(TAG_LOG + "turnOnBeep() Exception = " + e);
        }
	}

	private void showErrorToast(int error_code) {

        try {
            String msg;
            Resources res = App.getContext().getResources();

		// Network errors add advice that depends on connectivity; server and client errors say
		// "try again" when Wi-Fi or mobile data is up and give offline advice otherwise; a
		// permission error has its own text; any other code gets "try again".
		switch (error_code) {
			case SpeechRecognizer.ERROR_NETWORK : 
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT : {
                    msg = res.getString(R.string.voice_tags_listening_error_network_error) + ". " + getVocabularyError();
                    break;
			}
			case SpeechRecognizer.ERROR_SERVER : 
			case SpeechRecognizer.ERROR_CLIENT : {
                    if (NetworkManager.isWiFiAvailable(App.getContext()) || NetworkManager.isGPRSAvailable(App.getContext()))
                        msg = getString(R.string.voice_tags_listening_error_try_again);
                    else
                        msg = getVocabularyError();
                    break;
			}
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS : {
                    msg = res.getString(R.string.voice_tags_listening_error_permission);
                    break;
			}
			default : {
                    msg = res.getString(R.string.voice_tags_listening_error_try_again);
                    break;
            }
		}

            MivoLinNotificationManager.showToast(App.getContext(), msg);

        } catch (Exception e) {
            App.addLog(TAG_LOG + "showErrorToast() Exception = " + e);
            e.printStackTrace();
        }
	}

    private String getVocabularyError(){

        // With a connection it suggests retrying; offline, devices older than Jelly Bean get a
        // message that offline recognition is unavailable, and newer ones are told to download
        // offline recognition.
        if (NetworkManager.isWiFiAvailable(App.getContext()) || NetworkManager.isGPRSAvailable(App.getContext()))
            return App.getContext().getResources().getString(R.string.voice_tags_listening_error_try_again);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return App.getContext().getResources().getString(R.string.voice_tags_listening_error_offline_disable);

        return App.getContext().getResources().getString(R.string.voice_tags_listening_error_try_download_offline);
    }

	@Override
	public void onResults(Bundle results) {

        // Clears partial results and stops the checker before handling the final list, so
        // stopSpeechRecognition cannot deliver the same speech again.
        voicePartialResult = new ArrayList<String>();
        isListening = false;
        waitingTimeoutCheckerNeedWork = false;

        // Matches are lowercased before use, the same as in onPartialResults.
        ArrayList<String> result = Converter.stringsToLowerCase(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));

        destroySpeechRecognizer();
		
		removeFocusFromVoiceButton();

        SettingsManager sman = new SettingsManager(App.getContext());
        boolean isGetOnlyFirstVariant = (Boolean) sman.getSettings(SettingsTabs.firstVariantAtInputVoiceMark);

        // In first-variant mode the dialog closes even when the list is empty, sending nothing;
        // otherwise every match is listed for the user to choose.
        if (isGetOnlyFirstVariant) {
            if (result.size() > 0)
                sendResult(result.get(0));
            dismiss();

        } else
            showVariants(result);
	}

    private void sendResult(String firstVariant) {
        // Every path that delivers a tag, whether automatic or a tap, goes through here to the
        // target fragment.
        if (dialogResultListener != null)
            dialogResultListener.onVoiceTagInputted(firstVariant);
        else
            App.addLog(TAG_LOG + "sendResult() dialogResultListener");
    }

    private void showVariants(ArrayList<String> result) {
        // An empty list shows the "no variants" text instead of rows.
        if (result.size() == 0)
            showTextViewAbsentVariants();
        else {
            hideTextViewAbsentVariants();
            addVariantsToContainer(result);
        }
    }

    private void showTextViewAbsentVariants() {
        tvVariantsAbsent.setVisibility(View.VISIBLE);
    }

    private void hideTextViewAbsentVariants() {
        tvVariantsAbsent.setVisibility(View.GONE);
    }

    private void removeOldVariantsFromContainer(){
        try {
            variantsContainer.removeAllViews();
        }
        catch (Exception e) {
            App.addLog(TAG_LOG + "removeOldVariantsFromContainer() Exception = " + e);
            e.printStackTrace();
        }
    }

    private void addVariantsToContainer(ArrayList<String> result) {
        for(final String voice : result)
            addVoiceTagVariantToContainer(voice);
    }

    private void addVoiceTagVariantToContainer(final String voiceTag){
        try{
            // Each row captures its own text, so tapping it sends exactly that match and closes
            // the dialog.
            View v = getActivity().getLayoutInflater().inflate(R.layout.voice_variant_item, null, false);

            TextView tv = (TextView) v.findViewById(R.id.voice_variant_text);
            tv.setText(voiceTag);

            v.setLayoutParams(itemLayoutParams);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendResult(voiceTag);
                    dismiss();
                }
            });

            variantsContainer.addView(v);
        }
        catch (Exception e) {
            App.addLog(TAG_LOG + "addVoiceTagVariantToContainer() Exception = " + e);
            e.printStackTrace();
        }
    }

	@Override
	public void onPartialResults(Bundle partialResults) {
        // Stamped before any filtering, so even an empty callback delays the checker thread's 3000
        // ms stop.
        lastPartialResultsTime = System.currentTimeMillis();
		ArrayList<String> results = Converter.stringsToLowerCase(partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
		
		// A single empty string counts as no result, so it cannot start the list or reset the
		// timers.
		if(results.size() == 1 && results.get(0).equals("")){
			results = new ArrayList<String>();
		}

		if(voicePartialResult.size() == 0 && results.size() == 0)
		{
			return;
		}
		else if(voicePartialResult.size() == 0 && results.size() > 0)
		{
			// The first non-empty results start the list and the "new text" timer.
			lastNewPartialResultsTime = System.currentTimeMillis();
			voicePartialResult.addAll(results);
		}		
		else
		{
			boolean isPreviousResultsContainsAllCurrentResult = VoiceActivity.isPrevResultsContainsAllNewResult(voicePartialResult, results);
			// When enabled, listening stops once the latest results add nothing new and no new
			// text has arrived for 3000 ms. Example: new text last seen at t=2000, a repeat
			// callback at t=5200 stops listening.
			if(needStopListeningAfterWaitingTimeout && lastNewPartialResultsTime + 3000 < System.currentTimeMillis() && isPreviousResultsContainsAllCurrentResult){
				stopSpeechRecognition();
			}

			// New content replaces the whole stored list and restarts the timer, so the list
			// always holds the most recent results that added new text.
			if(!isPreviousResultsContainsAllCurrentResult){
				lastNewPartialResultsTime = System.currentTimeMillis();
				voicePartialResult = new ArrayList<String>();
				voicePartialResult.addAll(results);
			}
		}		
	}

    /**
     * Does the same first-variant or list choice as onResults, for matches delivered when
     * listening ends early.
     */
    private void sendResultOrShowVariants(ArrayList<String> result){
        SettingsManager sman = new SettingsManager(App.getContext());
        boolean isGetOnlyFirstVariant = (Boolean) sman.getSettings(SettingsTabs.firstVariantAtInputVoiceMark);

        if (isGetOnlyFirstVariant) {
            if (result.size() > 0)
                sendResult(result.get(0));
            dismiss();

        } else
            showVariants(result);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

}
