/*
 * Runs one SpeechRecognizer session at a time for a spoken command. onCreate starts listening at
 * once, and the voice button either stops a live session or starts a fresh one. onResults
 * lowercases the hypotheses, then either returns the first one or lists them all for a tap. The
 * first-variant mode is kept in SettingsManager: it is read each time it is needed and written by
 * the check box. sendResult sets RESULT_OK with the text and finishes; when no activity asked for
 * a result, it also passes the command to GuiRequest.
 */
package com.Mivolin.gui;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.network.Converter;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.osmesseging.senders.gui.GuiRequest;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.utils.AppPermissionsHelper;
import com.Mivolin.voice.VoiceData;

import java.util.ArrayList;

/**
 * Listens for a voice command in the language of the "voice_lang" extra and returns the chosen
 * text as the "voice_activity_result" extra with RESULT_OK. Works like VoiceTagInputDialog: speak
 * button, list of variants, or the first variant at once when its check box is set.
 */
public class VoiceActivity extends AppCompatActivity implements RecognitionListener {

	private static final String TAG_LOG = "VoiceActivity ";
	/**
	 * Set only after startListening succeeds and cleared on stop, error and results; the voice
	 * button reads it to choose between stopping and starting.
	 */
	private boolean isListening = false;

	private LinearLayout mainLL;
	private Button butVoice;
	private CheckBox cbFirstVariant;
	private LinearLayout variantsContainer;
	private TextView tvVariantsAbsent;
	private LinearLayout.LayoutParams itemLayoutParams;

	private SpeechRecognizer speechRecognizer;
	/**
	 * Built once in onCreate and reused for every restart from the button.
	 */
	private Intent recognizerIntent;

	/**
	 * Free-form recognition in the given language (for example "ru-RU"), with partial results,
	 * which the voice dialogs rely on.
	 */
	public static Intent createRecognizerIntent(String lang) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
		intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, App.getContext().getPackageName());
		return intent;
	}

	/**
	 * True when every new hypothesis is already among the previous ones, i.e. nothing new was heard.
	 */
	public static boolean isPrevResultsContainsAllNewResult(ArrayList<String> prevResults, ArrayList<String> newResults) {
		// containsAll ignores order and duplicates: new [a] against previous [a, b] gives true,
		// and an empty new list always gives true.
		return prevResults.containsAll(newResults);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addLog(TAG_LOG + "onCreate() ");

		setContentView(R.layout.voice_activity);

		// The notification's voice button starts this activity without a language.
		String lang = getIntent().getStringExtra("voice_lang");
		if (lang == null)
			lang = VoiceData.getCurrentVoiceLanguage();

		recognizerIntent = createRecognizerIntent(lang);

		View rootView = findViewById(R.id.voice_main_ll);
		initViewObjects(rootView);
		setViewListeners();

		// Listening begins without a tap; without RECORD_AUDIO nothing starts and isListening
		// stays false.
		startSpeechRecognition();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroySpeechRecognizer();
	}

	private void initViewObjects(View rootView) {
		createLayoutParamsForItem();
		mainLL = (LinearLayout) rootView;
		butVoice = (Button) rootView.findViewById(R.id.but_voice);
		initCheckBoxFirstVariant(rootView);
		initVariantContainer(rootView);
		tvVariantsAbsent = (TextView) rootView.findViewById(R.id.voice_variants_absent);
	}

	private void createLayoutParamsForItem() {
		int marginPx = App.getContext().getResources().getDimensionPixelSize(R.dimen.layout_margin_small);
		itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Only side and bottom margins, so stacked variant items are separated by the bottom
		// margin.
		itemLayoutParams.setMargins(marginPx, 0, marginPx, marginPx);
	}

	private void initCheckBoxFirstVariant(View rootView) {
		cbFirstVariant = (CheckBox) rootView.findViewById(R.id.chbox_voice_first_variant);
		// This runs before setViewListeners attaches the listener, so restoring the saved state
		// here neither writes the setting nor sends a result.
		cbFirstVariant.setChecked(isGetOnlyFirstVariant());
	}

	private void initVariantContainer(View rootView) {
		variantsContainer = (LinearLayout) rootView.findViewById(R.id.voice_variants_container);
		variantsContainer.setVisibility(isGetOnlyFirstVariant() ? View.GONE : View.VISIBLE);
	}

	private boolean isGetOnlyFirstVariant() {
		// Read anew on each call rather than cached, so a change through the check box applies at
		// once; the cast expects a stored Boolean.
		return (Boolean) new SettingsManager(App.getContext()).getSettings(SettingsTabs.firstVariantAtHandlingByVoiceCommand);
	}

	private void setViewListeners() {
		butVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isListening) {
					stopSpeechRecognition();
				} else {
					// Old variants are cleared before a new session so lists from different
					// attempts do not mix.
					variantsContainer.removeAllViews();
					startSpeechRecognition();
				}
			}
		});

		cbFirstVariant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				new SettingsManager(App.getContext()).writeSettings(SettingsTabs.firstVariantAtHandlingByVoiceCommand, isChecked);
				variantsContainer.setVisibility(isChecked ? View.GONE : View.VISIBLE);

				// Variants already listed: the first one is returned at once.
				if (isChecked && variantsContainer.getChildCount() > 0) {
					// Every child is a voice_variant_item view, the only kind showVariants adds.
					TextView tv = (TextView) variantsContainer.getChildAt(0).findViewById(R.id.voice_variant_text);
					sendResult(tv.getText().toString());
				}
			}
		});
	}

	private void startSpeechRecognition() {
		// On this path no recognizer is created, which is why stop and destroy check for null.
		if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission.RECORD_AUDIO)) {
			App.addLog(TAG_LOG + "startSpeechRecognition() RETURN, permission is not granted");
			return;
		}

		setFocusToVoiceButton();

		// A new recognizer is created for each session, with this activity as its listener.
		speechRecognizer = SpeechRecognizer.createSpeechRecognizer(App.getContext());
		speechRecognizer.setRecognitionListener(this);
		try {
			speechRecognizer.startListening(recognizerIntent);
		} catch (Exception e) {
			App.addLog(TAG_LOG + "startSpeechRecognition() RETURN, Exception = " + e);
			return;
		}

		// Reached only when startListening did not throw.
		isListening = true;
	}

	private void stopSpeechRecognition() {
		removeFocusFromVoiceButton();
		// Null when start returned early for lack of permission, or after results or an error have
		// already destroyed it.
		if (speechRecognizer != null)
			speechRecognizer.stopListening();
		destroySpeechRecognizer();
		isListening = false;
	}

	private void setFocusToVoiceButton() {
		butVoice.setText(App.getContext().getResources().getString(R.string.voice_tags_but_speak));
		mainLL.clearFocus();
		butVoice.requestFocus();
	}

	private void removeFocusFromVoiceButton() {
		butVoice.setText(App.getContext().getResources().getString(R.string.voice_tags_but_start));
		butVoice.clearFocus();
		mainLL.requestFocus();
	}

	private void destroySpeechRecognizer() {
		if (speechRecognizer == null)
			return;
		try {
			// cancel runs before destroy so that a session still in progress is ended; errors are
			// only logged, and the field is cleared in any case.
			speechRecognizer.cancel();
			speechRecognizer.destroy();
		} catch (Exception e) {
			App.addLog(TAG_LOG + "destroySpeechRecognizer() Exception = " + e);
		}
		speechRecognizer = null;
	}

	private void sendResultOrShowVariants(ArrayList<String> result) {
		if (isGetOnlyFirstVariant()) {
			// With first-variant mode on, an empty result closes the activity without setResult,
			// so a caller receives RESULT_CANCELED.
			if (result.size() > 0)
				sendResult(result.get(0));
			else
				finish();
		} else
			showVariants(result);
	}

	private void sendResult(String voiceCommand) {
		App.addLog(TAG_LOG + "sendResult() voiceCommand = " + voiceCommand);
		// Started by the notification's voice button: nobody waits for a result, the service handles it.
		if (getCallingActivity() == null)
			new GuiRequest().handleVoiceCommand(voiceCommand, App.getContext());
		// The result is set even when no activity asked for one.
		Intent data = new Intent();
		data.putExtra("voice_activity_result", voiceCommand);
		setResult(RESULT_OK, data);
		finish();
	}

	private void showVariants(ArrayList<String> result) {
		if (result.size() == 0) {
			// No hypotheses: a notice is shown and the activity stays open for another attempt.
			tvVariantsAbsent.setVisibility(View.VISIBLE);
			return;
		}
		tvVariantsAbsent.setVisibility(View.GONE);
		// Each hypothesis becomes a tappable item, in the recognizer's order; the final variable
		// lets each click listener return exactly its own text.
		for (final String variant : result) {
			View v = getLayoutInflater().inflate(R.layout.voice_variant_item, null, false);
			TextView tv = (TextView) v.findViewById(R.id.voice_variant_text);
			tv.setText(variant);
			v.setLayoutParams(itemLayoutParams);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendResult(variant);
				}
			});
			variantsContainer.addView(v);
		}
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
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onError(int error_code) {
		App.addLog(TAG_LOG + "onError() errorCode = " + error_code);

		// Stopping resets the button and isListening before the toast, so the next tap starts a
		// new session.
		stopSpeechRecognition();
		showErrorToast(error_code);
	}

	private void showErrorToast(int error_code) {
		Resources res = App.getContext().getResources();
		String msg;
		// Network errors get the network message plus the connectivity-based advice; server and
		// client errors get only that advice; every other code asks for a retry.
		switch (error_code) {
			case SpeechRecognizer.ERROR_NETWORK:
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				msg = res.getString(R.string.voice_tags_listening_error_network_error) + ". " + getVocabularyError();
				break;
			case SpeechRecognizer.ERROR_SERVER:
			case SpeechRecognizer.ERROR_CLIENT:
				msg = getVocabularyError();
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				msg = res.getString(R.string.voice_tags_listening_error_permission);
				break;
			default:
				msg = res.getString(R.string.voice_tags_listening_error_try_again);
				break;
		}
		MivoLinNotificationManager.showToast(App.getContext(), msg);
	}

	/** A retry when a network is up, otherwise the offline-recognition advice. */
	private String getVocabularyError() {
		Resources res = App.getContext().getResources();
		if (NetworkManager.isWiFiAvailable(App.getContext()) || NetworkManager.isGPRSAvailable(App.getContext()))
			return res.getString(R.string.voice_tags_listening_error_try_again);

		// Below API 16 the offline_disable message is returned; from API 16 the user is pointed to
		// downloading offline recognition.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return res.getString(R.string.voice_tags_listening_error_offline_disable);

		return res.getString(R.string.voice_tags_listening_error_try_download_offline);
	}

	@Override
	public void onResults(Bundle results) {
		// The session is over, so the flag, the recognizer and the button state are reset before
		// the result is used.
		isListening = false;
		// Hypotheses are lowercased before they are returned or listed.
		ArrayList<String> result = Converter.stringsToLowerCase(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));

		destroySpeechRecognizer();
		removeFocusFromVoiceButton();

		sendResultOrShowVariants(result);
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
