/*
 * Queues spoken workout feedback (labels with values taken from a Bundle, or plain text) and plays
 * it through the Android TextToSpeech engine on the music stream, optionally after a short ping
 * sound. Callers fill the queue with addSpeak or addBundle, then call startSpeak, which creates
 * the engine; onInit checks that English is available, registers completion listeners and speaks
 * the whole queue. While speaking, the stream volume is saved and replaced by the preference
 * value, and the last clip is tagged so that its completion calls shutDown, which puts the volume
 * back, abandons audio focus and shuts the engine down.
 */
package com.pelnenix.android.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class TextToSpeechProvider implements TextToSpeech.OnInitListener {

    /**
     * Values from {@link AudioManager}
     *
     * @see AudioManager
     */
    public final static int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    /**
     * Marks that no stream volume has been saved; setVolume ignores it, so stopSpeak leaves the
     * volume alone when speak never changed it.
     */
    private final static int VOLUME_NOT_ACQUIRED = -1;
    /**
     * Utterance id given only to the final queued clip; the completion listeners call shutDown
     * when they see it.
     */
    private final static String UTTERANCE_LAST = "last";

    /**
     * Bundle keys read by addBundle; the duration keys hold int seconds (parseDuration splits them
     * by 3600 and 60), the rest hold strings.
     */
    public final static String ARG_DURATION = "duration";
    public final static String ARG_DISTANCE = "distance";
    public final static String ARG_HEART_RATE = "hr";
    public final static String ARG_AVG_HEART_RATE = "avg_hr";
    public final static String ARG_SPLIT_HEART_RATE = "split_hr";
    public final static String ARG_SPLIT_DURATION = "split_duration";
    public final static String ARG_SPLIT_DISTANCE = "split_distance";

    private static final String TAG = TextToSpeechProvider.class.getSimpleName();

    private TextToSpeech mTextToSpeech;
    /**
     * Parameters passed with every speak call; always carries the stream type, and carries the
     * utterance id only from the last clip onward.
     */
    private HashMap<String, String> mParams;
    private AudioManager mAudioManager;

    private Context mContext;

    /**
     * Stream volume saved just before speak overrides it, so stopSpeak can restore it.
     */
    private int mVolume = VOLUME_NOT_ACQUIRED;

    /**
     * Clips waiting for the engine to finish initialising; filled by addSpeak, emptied by speak
     * and stopSpeak.
     */
    private List<Utterance> mUtterances;

    private MediaPlayer mMediaPlayer;

    /**
     * Creates no engine here; startSpeak does that, so clips may be queued first.
     */
    public TextToSpeechProvider(Context context) {
        mContext = context;
        mParams = new LinkedHashMap<>();
        mParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(STREAM_TYPE));

        mUtterances = new ArrayList<>();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @SuppressLint("NewApi")
    private void initListeners() {
        // API 15 and newer use UtteranceProgressListener, older devices the completion listener;
        // both feed onUtteranceDone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onError(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    onUtteranceDone(utteranceId);
                }
            });
        } else {
            mTextToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    onUtteranceDone(utteranceId);
                }
            });
        }
    }

    private void onUtteranceDone(String utteranceId) {
        if (UTTERANCE_LAST.equals(utteranceId)) {
            shutDown();
        }
    }

    @Override
    public void onInit(int status) {
        // The queued clips are spoken only when the engine is ready and English is available.
        // Otherwise the engine is shut down and they are dropped.
        if (status == TextToSpeech.SUCCESS) {
            int result = mTextToSpeech.isLanguageAvailable(Locale.ENGLISH);
            // Any result other than missing data or not supported counts as usable, including a
            // country or variant match.
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                initListeners();
                speak(mUtterances);
            } else {
                LogUtils.Logger.e(TAG, "Default Language is not supported");
                shutDown();
            }
        } else {
            LogUtils.Logger.e(TAG, "Initilization Failed!");
            shutDown();
        }
    }

    private void speak(List<Utterance> clips) {
        boolean spoken = false;
        // Nothing is spoken during a phone call or when transient focus is refused; the queue is
        // then dropped and shutDown runs.
        if (mAudioManager.getMode() != AudioManager.MODE_IN_CALL) {
            if (mAudioManager.requestAudioFocus(null, TextToSpeechProvider.STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                // Clears the id left from an earlier run so that earlier clips in this run go
                // untagged.
                mParams.remove(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);

                // The old volume must be read before setVolume overwrites it, or stopSpeak would
                // restore the new level.
                mVolume = mAudioManager.getStreamVolume(TextToSpeechProvider.STREAM_TYPE);
                // The preference value is scaled against the stream's maximum volume.
                setVolume(PrefUtils.getVoiceFeedbackVolume(mContext, mAudioManager.getStreamMaxVolume(TextToSpeechProvider.STREAM_TYPE)));

                for (int i = 0; i < clips.size(); i++) {
                    Utterance clip = clips.get(i);

                    // Only the final clip is tagged, so its completion alone triggers shutDown().
                    // An empty list tags nothing, so shutDown() is called directly below.
                    if (i == clips.size() - 1) {
                        mParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_LAST);
                    }

                    mTextToSpeech.speak(clip.text, clip.queueMode, mParams);
                    spoken = true;
                }
            }
        }

        // The engine holds its own copy of the queued text, so the list can be emptied for the
        // next batch.
        clips.clear();
        if (!spoken) {
            shutDown();
        }
    }

    private void setVolume(int volume) {
        if (volume != VOLUME_NOT_ACQUIRED) {
            // Flag 0 changes the volume without showing the system volume UI.
            mAudioManager.setStreamVolume(TextToSpeechProvider.STREAM_TYPE, volume, 0);
        }
    }

    /**
     * Empty text is skipped and queues no clip.
     */
    public void addSpeak(String text, int queueMode) {
        if (text.length() > 0) {
            Utterance clip = new Utterance(text, queueMode);
            mUtterances.add(clip);
        }
    }

    /**
     * Each metric adds a label clip then value clips, only when present in the Bundle and enabled
     * in preferences; a missing int key reads as 0, so absent durations are skipped. Value clips
     * for distance and heart rate always use QUEUE_ADD whatever queueMode is.
     */
    public void addBundle(Bundle data, int queueMode) {
        if (data != null) {

            if (data.getInt(ARG_DURATION) != 0 && PrefUtils.isVoiceFeedbackDurationEnabled(mContext)) {
                addSpeak(PrefUtils.getVoiceFeedbackDurationLabel(mContext), queueMode);
                for (String time : parseDuration(data.getInt(ARG_DURATION))) {
                    addSpeak(time, queueMode);
                }
            }

            if (data.getString(ARG_DISTANCE) != null && PrefUtils.isVoiceFeedbackDistanceEnabled(mContext)) {
                addSpeak(PrefUtils.getVoiceFeedbackDistanceLabel(mContext), queueMode);
                addSpeak(units(data.getString(ARG_DISTANCE), App.isImperial() ? "mile" : "kilometre"));
            }

            if (data.getString(ARG_HEART_RATE) != null && PrefUtils.isVoiceFeedbackHeartRateEnabled(mContext)) {
                addSpeak(PrefUtils.getVoiceFeedbackHeartRateLabel(mContext), queueMode);
                addSpeak(data.getString(ARG_HEART_RATE));
            }

            if (data.getString(ARG_AVG_HEART_RATE) != null && PrefUtils.isVoiceFeedbackAvgHeartRateEnabled(mContext)) {
                addSpeak(PrefUtils.getVoiceFeedbackAvgHeartRateLabel(mContext), queueMode);
                addSpeak(data.getString(ARG_AVG_HEART_RATE));
            }

            if (data.getString(ARG_SPLIT_HEART_RATE) != null && PrefUtils.isVoiceFeedbackSplitHeartRateEnabled(mContext)) {
                addSpeak(PrefUtils.getVoiceFeedbackSplitHeartRateLabel(mContext), queueMode);
                addSpeak(data.getString(ARG_SPLIT_HEART_RATE));
            }

            if (data.getInt(ARG_SPLIT_DURATION) != 0 && PrefUtils.isVoiceFeedbackSplitDurationEnabled(mContext)) {
                addSpeak(PrefUtils.getVoiceFeedbackSplitDurationLabel(mContext), queueMode);
                for (String time : parseDuration(data.getInt(ARG_SPLIT_DURATION))) {
                    addSpeak(time, queueMode);
                }
            }

            if (data.getString(ARG_SPLIT_DISTANCE) != null && PrefUtils.isVoiceFeedbackSplitDistanceEnabled(mContext)) {
                addSpeak(PrefUtils.getVoiceFeedbackSplitDistanceLabel(mContext), queueMode);
                addSpeak(units(data.getString(ARG_SPLIT_DISTANCE), App.isImperial() ? "mile" : "kilometre"));
            }
        }
    }

    /**
     * Splits seconds into spoken parts, leaving out zero parts; for example 3725 gives 3725/3600 =
     * 1 hour, (3725/60)%60 = 2 minutes and 3725%60 = 5 seconds, and 0 gives an empty list.
     */
    private List<String> parseDuration(int duration) {
        List<String> durations = new ArrayList<>();

        int hours = duration / 3600;
        int minutes = (duration / 60) % 60;
        int seconds = duration % 60;

        if (hours != 0) {
            durations.add(units(String.valueOf(hours), "hour"));
        }

        if (minutes != 0) {
            durations.add(units(String.valueOf(minutes), "minute"));
        }

        if (seconds != 0) {
            durations.add(units(String.valueOf(seconds), "second"));
        }

        return durations;
    }

    /**
     * Uses the singular only when the value parses to exactly 1.0; "1" gives "1 kilometre", while
     * "1.5" gives "1.5 kilometres".
     */
    private String units(String value, String units) {
        return value + " " + (Utils.parseDouble(value, 0.0) != 1.0 ? units + "s" : units);
    }

    /**
     * The engine calls onInit asynchronously once ready, and only clips queued by then are spoken.
     */
    public void startSpeak() {
        mVolume = VOLUME_NOT_ACQUIRED;

        mTextToSpeech = new TextToSpeech(mContext, TextToSpeechProvider.this);
    }

    /**
     * With ping, the engine is created only after the sound finishes, so speech follows it; if the
     * player cannot be created, speech starts at once.
     */
    public void startSpeak(boolean ping) {
        if (ping) {
            mMediaPlayer = MediaPlayer.create(mContext, R.raw.ping);
            if (mMediaPlayer != null) {
                int volume = PrefUtils.getVoiceFeedbackVolume(mContext, 10);
                // The preference is read on a 0 to 10 scale and mapped to the player's 0.0 to 1.0
                // range, so 7 gives 0.7.
                mMediaPlayer.setVolume(volume / 10.0f, volume / 10.0f);

                mMediaPlayer.start();
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        mMediaPlayer = null;
                        startSpeak();
                    }
                });
            } else {
                startSpeak();
            }
        } else {
            startSpeak();
        }
    }

    /**
     * Restores the saved volume, then resets the marker so a second call cannot restore a stale
     * value.
     */
    public void stopSpeak() {
        setVolume(mVolume);

        mVolume = VOLUME_NOT_ACQUIRED;

        mAudioManager.abandonAudioFocus(null);

        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
        }

        // Queued clips are dropped, so a later startSpeak speaks only newly added ones.
        mUtterances.clear();
    }

    /**
     * The engine reference is kept after shutdown, so startSpeak must build a new one before
     * speaking again.
     */
    public void shutDown() {
        stopSpeak();

        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
        }
    }

    public void addSpeak(String text) {
        addSpeak(text, TextToSpeech.QUEUE_ADD);
    }

    /**
     * One queued piece of text with the queue mode it is spoken with.
     */
    private class Utterance {

        private String text;
        private int queueMode;

        private Utterance(String text, int queueMode) {
            this.text = text;
            this.queueMode = queueMode;
        }
    }
}
