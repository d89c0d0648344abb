/*
 * Wraps Android TextToSpeech in one shared instance that speaks queued texts one at a time.
 * speakAfterPrevTexts appends text to a list and starts a daemon polling thread if none is
 * running. Every 50 ms that thread takes the oldest text, but only once the engine has initialised
 * and nothing is being spoken. Each text is spoken on its own daemon thread after checking the
 * default locale and unmuting the music stream. mSpeaking is set before speaking and cleared by
 * the utterance callbacks, which gate the next dequeue and report to SpeakerListener; destroy ends
 * the loop and shuts the engine down.
 */
package com.Mivolin.speech;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.Mivolin.App;
import com.Mivolin.components.DaemonThread;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class Speaker implements TextToSpeech.OnInitListener {

    /**
     * FIFO of pending texts: new texts go on the tail and the speaker thread removes index 0.
     */
    private final CopyOnWriteArrayList<String> TEXTS_FOR_SPEAK_ALOUD = new CopyOnWriteArrayList<>();
    private final static String TAG = "1m_cvSpeaker";
    private final static String TAG_LOG = "cvSpeaker ";

    private static Speaker mSpeaker = null;

    /**
     * Loop condition of SpeakerThread; clearing it lets the thread exit after at most one more 50
     * ms sleep.
     */
    private AtomicBoolean mNeedWorkSpeakerThread = new AtomicBoolean(false);
    /**
     * True while a SpeakerThread is alive; the compareAndSet in startSpeakerThread keeps it to at
     * most one thread.
     */
    private AtomicBoolean mWorkingSpeakerThread = new AtomicBoolean(false);
    /**
     * True from the moment a text is handed off for speaking until an utterance callback clears
     * it; while true the polling loop does not dequeue.
     */
    private AtomicBoolean mSpeaking = new AtomicBoolean(false);

    private SpeakerListener mListener;
    private TextToSpeech mTts;
    /**
     * Written from the engine's init callback and read by the polling thread, hence volatile.
     */
    private volatile boolean mInit;

    private Speaker() {
        init();
    }

    /**
     * Synchronized so concurrent first calls create only one engine.
     */
    public static synchronized Speaker getInstance() {
        if (mSpeaker == null) {
            mSpeaker = new Speaker();
        }
        return mSpeaker;
    }

    public void setListener(SpeakerListener speakerListener) {
        this.mListener = speakerListener;
    }

    private void init() {
        try {
            // Engine initialisation is asynchronous: until onInit reports SUCCESS, mInit stays
            // false and queued texts just accumulate.
            mTts = new TextToSpeech(App.getContext(), this);

            if (Build.VERSION.SDK_INT > 14) {

                UtteranceProgressListener listener = createListenerSdkAfter14();
                mTts.setOnUtteranceProgressListener(listener);

            } else {

                TextToSpeech.OnUtteranceCompletedListener listener = createListenerSdkBefore14();
                mTts.setOnUtteranceCompletedListener(listener);

            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "init() Exception = " + e);
        }
    }

    public boolean isInit() {
        return mInit;
    }

    private UtteranceProgressListener createListenerSdkAfter14() {

        UtteranceProgressListener listener = null;

        if (Build.VERSION.SDK_INT >= 15) {
            listener = new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    mSpeaking.set(false);
                    // With more texts queued, the stop notice is held back, so the listener hears
                    // one stop after the last text; onError below notifies regardless.
                    if (TEXTS_FOR_SPEAK_ALOUD.size() > 0) {
                        return;
                    }
                    if (mListener != null) {
                        mListener.onStopSpeaking();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    mSpeaking.set(false);
                    if (mListener != null) {
                        mListener.onStopSpeaking();
                    }
                }

                @Override
                public void onStart(String utteranceId) {
                }
            };
        }


        return listener;
    }

    /**
     * Unlike onDone, this callback notifies on every completion, even when more texts are queued.
     */
    private TextToSpeech.OnUtteranceCompletedListener createListenerSdkBefore14() {
        return new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                if (mListener != null) {
                    mListener.onStopSpeaking();
                }
                mSpeaking.set(false);
            }
        };
    }

    public void destroy() {
        // The flag is cleared before the engine is stopped and shut down, so the loop winds down
        // instead of dequeuing new texts.
        stopSpeakerThread();

        destroyTTS();
    }

    private void stopSpeakerThread() {
        mNeedWorkSpeakerThread.set(false);
    }

    private void destroyTTS() {

        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
    }

    /**
     * An empty text is ignored; a null text throws on equals.
     */
    public synchronized void speakAfterPrevTexts(String text) {

        if (text.equals(""))
            return;

        if (mWorkingSpeakerThread.get() == false) {
            startSpeakerThread();
        }

        synchronized (TEXTS_FOR_SPEAK_ALOUD) {
            TEXTS_FOR_SPEAK_ALOUD.add(text);
        }
    }

    private synchronized void startSpeakerThread() {
        mNeedWorkSpeakerThread.set(true);
        if (mWorkingSpeakerThread.compareAndSet(false, true)) {
            new SpeakerThread().start();
        }
    }

    @Override
    public void onInit(int status) {

        // On failure, or if setLanguage throws, mInit stays false and the polling thread never
        // speaks anything.
        if (status == TextToSpeech.SUCCESS) {
            try {
                mTts.setLanguage(Locale.getDefault());
                mInit = true;
            } catch (Exception e) {
                App.addLog(TAG_LOG + "onInit() Exception = " + e);
            }
        }
    }

    private void speakImmediately(final String text) {
        App.addLog(TAG_LOG + "speakImmediately() text = " + text);

        if (text.equals(""))
            return;

        boolean defaultLanguageAvailable = checkLanguage(Locale.getDefault());
        App.printDebugLogToConsole(TAG, "speakImmediately() Locale.getDefault() = " + Locale.getDefault() + ", defaultLanguageAvailable = " + defaultLanguageAvailable);
        // With the locale unsupported the text is dropped and mSpeaking is left unchanged, so the
        // queue keeps draining.
        if (!defaultLanguageAvailable) {
            if (mListener != null) {
                mListener.defaultLanguageNotAvailableForSpeech();
            }
            return;
        }

        DaemonThread speakImmediatelyThread = new DaemonThread(new Runnable() {
            @Override
            public void run() {
                App.printDebugLogToConsole(TAG, "speakImmediately() mTts = " + mTts);
                if (mTts == null) {
                    App.addLog(TAG_LOG + "speakImmediately() RETURN, mTts = NULL");
                    mSpeaking.set(false);
                    return;
                }
                try {
                    speakAloud(text);
                } catch (Exception e) {
                    App.addLog(TAG_LOG + "speakImmediately() Exception = " + e);
                }
            }

            private void speakAloud(String text) {
                App.printDebugLogToConsole(TAG, "speakAloud() text = " + text);

                mSpeaking.set(true);
                turnOnAudioStream();

                speakAloudSdkBefore20(text);
            }

            private void speakAloudSdkBefore20(String text) {
                HashMap<String, String> map = new HashMap<>();
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                try {
                    // The utterance ID is what makes the engine fire the progress callbacks that
                    // clear mSpeaking; QUEUE_FLUSH drops anything still playing, which the
                    // mSpeaking gate normally prevents.
                    mTts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
                } catch (Exception e) {
                    App.addLog(TAG_LOG + "speakAloudSdkBefore20() Exception = " + e);
                }
            }

        });
        // Set on the calling thread before start, so the polling loop cannot dequeue a second text
        // before the daemon thread runs.
        mSpeaking.set(true);
        speakImmediatelyThread.start();
    }

    private void turnOnAudioStream() {
        AudioManager audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return;

        try {
            final int STREAM_MUSIC = AudioManager.STREAM_MUSIC;
            // Unmutes STREAM_MUSIC before each utterance; failures are only logged and speaking
            // goes ahead.
            audioManager.setStreamMute(STREAM_MUSIC, false);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "turnOnAudioStream() Exception = " + e);
        }
    }

    /**
     * LANG_AVAILABLE or any more specific result counts as available. Any exception is logged and treated
     * as unavailable.
     */
    private boolean checkLanguage(Locale locale) {
        boolean defaultLanguageAvailable = false;
        try {
            int languageAvailable = mTts.isLanguageAvailable(locale);
            defaultLanguageAvailable = languageAvailable >= TextToSpeech.LANG_AVAILABLE;
        } catch (Exception e) {
            App.addLog(TAG_LOG + "checkLanguage() Exception = " + e);
        }
        return defaultLanguageAvailable;
    }

    private class SpeakerThread extends DaemonThread {

        @Override
        public void run() {
            mWorkingSpeakerThread.set(true);
            while (mNeedWorkSpeakerThread.get()) {

                if (mInit && TEXTS_FOR_SPEAK_ALOUD.size() > 0 && mSpeaking.get() == false) {
                    speakAloudNextText();
                }

                // The sleep is skipped once stopping, so the thread exits promptly.
                if (mNeedWorkSpeakerThread.get()) {
                    try {
                        final int TIME = 50;
                        Thread.sleep(TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            mWorkingSpeakerThread.set(false);
        }

        private void speakAloudNextText() {

            final String textForSpeakAloud = getNextTextForSpeakAloud();

            // An empty result means the list emptied between the size check in run and the
            // removal.
            if (textForSpeakAloud.equals("")) {
                return;
            }

            speakImmediately(textForSpeakAloud);

        }

        private String getNextTextForSpeakAloud() {

            String textForSpeakAloud = "";

            // Locking the list makes the get and remove pair atomic against concurrent adds from
            // speakAfterPrevTexts.
            synchronized (TEXTS_FOR_SPEAK_ALOUD) {
                if (TEXTS_FOR_SPEAK_ALOUD.size() > 0) {
                    textForSpeakAloud = TEXTS_FOR_SPEAK_ALOUD.get(0);
                    TEXTS_FOR_SPEAK_ALOUD.remove(0);
                }
            }

            return textForSpeakAloud;
        }
    }

    public interface SpeakerListener {
        public void onStopSpeaking();

        public void defaultLanguageNotAvailableForSpeech();
    }
}
