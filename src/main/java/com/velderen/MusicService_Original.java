/*
 * Builds a session playlist of voice tracks from the saved settings and muscle-group JSON, then
 * plays it one track at a time over a background music player and a background sound player.
 * onStartCommand stores the intent extras and calls manageDurations, which fills
 * app.backgroundVoiceList, resolves every voice, music and sound path through
 * fileUtils.downloadFile, starts TimeCalculatorAsync to total the session time, and then starts or
 * resumes audio. Each finished voice track reaches onCompletion, which schedules playNext on a
 * main-looper Handler after an entry's delay, while app.isSessionRunning gates starting and
 * scheduling. Bound clients reach the pause, resume, skip, stop and volume methods through
 * LocalBinder, and progress is reported with local broadcasts.
 */
package com.velderen;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.velderen.model.BGMusicAudio;
import com.velderen.model.MusclesGroup;
import com.velderen.model.SettingsData;
import com.velderen.model.VoiceAudio;
import com.velderen.utils.FileUtils;
import com.velderen.utils.PrefUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service is the completion listener of every voice player it creates, so all track-to-track
 * advancing runs through onCompletion. The five players are static fields, so they belong to the
 * class rather than to this instance.
 */
public class MusicService_Original extends Service implements MediaPlayer.OnCompletionListener {
    private final String TAG = MusicService_Original.class.getSimpleName();
    CountDownTimer countDownTimer;
    /**
     * Both are assigned only on the list-building path of manageDurations. startHandler and the
     * between-tracks branch of pauseAudio use handler without a null check, so they need that path
     * to have run at least once.
     */
    private Handler handler;
    private Runnable runnable;
    private FileUtils fileUtils;
    private LocalBinder mBinder = new MusicService_Original.LocalBinder();
    /**
     * The four paused positions are written by pauseAudio and passed to seekTo by resumeAudio, in
     * milliseconds. M_POSITION and S_POSITION come from the start intent and select which entry of
     * app.backgroundMusicList and app.backgroundSoundList initAudioPlayer opens.
     */
    private int musicPausedPosition = 0, musicPausedPosition2 = 0, soundPausedPosition = 0, soundPausedPosition2 = 0, V_POSITION = 0, M_POSITION = 0, S_POSITION = 0;
    /**
     * mDelay, mDuration and mURL describe the voice entry most recently loaded into a player. They
     * are rewritten whenever initAudioPlayer, playNext, forwardAudio, forward or backwardAudio
     * builds a voice player, and mDuration is taken from fileUtils.getDuration.
     */
    public static int mDelay =0;
    public static int mDuration =0;
    public static String mURL;
    public static String group_index;
    /**
     * initAudioPlayer creates MusicListMediaPlayer1, SoundListMediaPlayer and
     * VoiceListMediaPlayer, and a new voice player is then made for every track. Every method here
     * touches MusicListMediaPlayer2 and SoundListMediaPlayer2 only when they are non-null.
     */
    public static MediaPlayer MusicListMediaPlayer1, SoundListMediaPlayer, MusicListMediaPlayer2, SoundListMediaPlayer2, VoiceListMediaPlayer;
    /**
     * forward_duration and backward_duration hold, in milliseconds, the summed file length plus
     * delay of the voice entries before the one a skip moved to. voicePausedPosition is the voice
     * player's position saved by pauseAudio.
     */
    public static int voicePausedPosition = 0, forward_duration = 0, backward_duration = 0;
    /**
     * When true, manageDurations ends with startAudio, which creates players if needed. When false
     * it ends with resumeAudio, which only restarts existing players or reschedules a wait.
     * resumeAudio sets it to true whenever a music player exists.
     */
    public static boolean isclick1 = false;
    /**
     * Value of the "type" extra. "3" builds a single-entry list, and "1" and "2" choose the pmr or
     * sr file-name stems and the delay rules. Any other value gets the pmr names.
     */
    private String from = "";
    /**
     * One-based index of the current entry in app.backgroundVoiceList, so entry voicePos - 1 is
     * the one loaded or just finished. The build path for types other than "3" resets it to 1, and
     * onCompletion, forward, forwardAudio and backwardAudio move it.
     */
    public static int voicePos = 1;
    private boolean isclick = false;
    /**
     * Zero-based index of the last entry whose title matches forwardAudio's target title.
     * forwardAudio then sets voicePos to one past it.
     */
    int skipforward = 1;
    /**
     * repeatcountTotal is the number of passes through the list and starts at 1. The type "1" and
     * "2" build path sets it to the repeat setting plus one. repeatcount starts at 1 and
     * onCompletion raises it on each wrap. Playback ends only when the last entry of the last pass
     * finishes.
     */
    private int repeatcountTotal = 1, repeatcount = 1;
    /**
     * The wait in milliseconds before the next voice entry plays. It is kept so resumeAudio can
     * repost the wait after a pause. onCompletion sets it from the entry just finished, and
     * resumeAudio subtracts the paused time from it.
     */
    private long delayMillis = 0;
    SharedPreferences sharedPreferences;
    public MusicService_Original() {
    }
    /**
     * Wall-clock time at which pauseAudio found no voice player, that is, a pause during the gap
     * between two voice tracks. resumeAudio subtracts it from the current time to get how long the
     * pause lasted.
     */
    private long pauseMillis = 0;
    /**
     * Set by pauseAudio when a voice track was actually playing. In that case resumeAudio seeks
     * and restarts that player instead of rescheduling the gap.
     */
    private boolean isMediaPlayingBeforePause = false;
    /**
     * Tension and relaxation lengths in seconds. The get... fields hold the setting positions plus
     * one, and the other two hold the values used for delays, which manageDurations multiplies by
     * 1000.
     */
    int durationOFTension = 0, durationOFRelaxation = 0, getDurationOFTension = 0, getDurationOfRelaxation = 0;
    /**
     * Milliseconds that TimeCalculatorAsync adds on top of the voice tracks' total. It is the
     * larger of the two background session settings, in minutes, converted to milliseconds, or
     * 5000 when that larger setting is zero or less.
     */
    public static int extra_time = 0;


    /**
     * Runs before the first onStartCommand. Every later build needs fileUtils, and
     * TimeCalculatorAsync.onPostExecute writes "totaltime" into the preferences file opened here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        fileUtils = new FileUtils(this);
        app.isServiceRunning = true;
        sharedPreferences = getSharedPreferences("MySharedPref", MODE_PRIVATE);

    }

    /**
     * The extras are read without a null check on intent. A missing "type" extra leaves from null,
     * so the first from.equals in manageDurations throws, and its catch only broadcasts
     * "loader_stop" and never starts audio.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        from = intent.getStringExtra("type");
        V_POSITION = intent.getIntExtra("VOICEPOSITION", 0);
        M_POSITION = intent.getIntExtra("MUSICPOSITION", 0);
        S_POSITION = intent.getIntExtra("SOUNDPOSITION", 0);
        Log.e("V_POSITION", V_POSITION + "");
        isclick = intent.getBooleanExtra("isclick", false);
        
        manageDurations();
        // START_NOT_STICKY means a killed process is not restarted with a null intent unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the main thread, like onStartCommand. With no session running, it rebuilds
     * app.backgroundVoiceList in play order, replaces every path with the downloadFile result,
     * starts TimeCalculatorAsync and creates the handler. With a session running it only stops the
     * loader. It then calls startAudio or resumeAudio. Any exception, such as malformed muscle
     * JSON or a non-numeric group id, broadcasts "loader_stop" and skips starting audio.
     */
    private void manageDurations() {
        try {
            LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("loader_start"));
            Log.w(TAG, "manageDurations :: Start");
            // While a session is running, the list, paths and handler stay as they are. A second
            // start command therefore does not rebuild the playlist and only leads to startAudio
            // or resumeAudio below.
            if (!app.isSessionRunning) {

                ArrayList<MusclesGroup> mMusclesGroups = new ArrayList<>();
                // Each build assigns a fresh list, so entries of a previous session are not
                // carried over.
                app.backgroundVoiceList = new ArrayList<>();

                if (from.equals("3")) {
                    SettingsData settingsData = app.settingsData;
                    // Example: a voice setting of 2 gives "v03", and tir_file_type 1 makes the
                    // name "v03tir-expert". tir_file_type 0 or any other value gives
                    // "v03tir-beginner".
                    String title = "v0" + (settingsData.getVoicePosition() + 1);
                    if (app.tir_file_type == 0) {
                        title = title + "" + "tir-beginner";
                    } else if (app.tir_file_type == 1) {
                        title = title + "" + "tir-expert";
                    } else {
                        title = title + "" + "tir-beginner";
                    }
                    VoiceAudio firstVoiceAudio = fileUtils.getVoiceFileByName(title);
                    firstVoiceAudio.setTitle(title);
                    firstVoiceAudio.setGroupIndex(2);
                    // The entry's url is replaced by whatever fileUtils.downloadFile returns for
                    // it. The players and MediaMetadataRetriever later open that returned value.
                    firstVoiceAudio.setUrl(fileUtils.downloadFile(TAG, firstVoiceAudio.getUrl()));
                    app.backgroundVoiceList.add(firstVoiceAudio);

                    // Extra time after the voice track: the longer background session, or 5 seconds
                    if (settingsData.getBgmusicsession() > settingsData.getBgsoundsession()) {
                        if (settingsData.getBgmusicsession() > 0) {
                            extra_time = settingsData.getBgmusicsession() * 60 * 1000;
                        } else {
                            extra_time = 5000;
                        }
                    } else if (settingsData.getBgmusicsession() < settingsData.getBgsoundsession()) {
                        if (settingsData.getBgsoundsession() > 0) {
                            extra_time = settingsData.getBgsoundsession() * 60 * 1000;
                        } else {
                            extra_time = 5000;
                        }
                    } else if (settingsData.getBgmusicsession() == settingsData.getBgsoundsession()) {
                        if (settingsData.getBgsoundsession() > 0) {
                            extra_time = settingsData.getBgsoundsession() * 60 * 1000;
                        } else {
                            extra_time = 5000;
                        }
                    }
                    // Totals the session time off the main thread. Its onPostExecute sets
                    // app.isSessionRunning, which playNext and startHandler check before starting
                    // or scheduling a voice track. On this type "3" path, repeatcountTotal keeps
                    // whatever value it already had.
                    new TimeCalculatorAsync().execute(extra_time, repeatcountTotal);
                } else {
                    // A freshly built list plays from its first entry.
                    voicePos = 1;
                    SettingsData settingsData = app.settingsData;
                    int voicePosition = settingsData.getVoicePosition() + 1;

                    if (from.equals("1")) {
                        getDurationOFTension = settingsData.getTensionposition() + 1;
                        getDurationOfRelaxation = settingsData.getRelaxposition() + 1;
                        // Example for type "1": tension position 4 becomes 5, which is above 2 and
                        // so yields 3 seconds. Position 1 becomes 2 and stays 2. Relaxation
                        // position 5 becomes 6 and yields 3 seconds. Position 2 becomes 3 and
                        // stays 3, because only values above 3 are reduced.
                        durationOFTension = getDurationOFTension > 2 ? getDurationOFTension - 2 : getDurationOFTension;
                        durationOFRelaxation = getDurationOfRelaxation > 3 ? getDurationOfRelaxation - 3 : getDurationOfRelaxation;
                    }

                    if (from.equals("2")) {
                        // For type "2", both lengths are the setting positions plus one, used as
                        // seconds with no reduction. For example, position 3 gives 4 seconds.
                        getDurationOFTension = settingsData.getTensionposition() + 1;
                        getDurationOfRelaxation = settingsData.getRelaxposition() + 1;
                        durationOFTension = getDurationOFTension;
                        durationOFRelaxation = getDurationOfRelaxation;
                    }

                    String musclesData = settingsData.getMuscleData();
                    // The muscle data is a JSON array of group objects. Gson maps each one to
                    // MusclesGroup, and only checked groups are kept. Their array order becomes
                    // their order in the playlist.
                    JSONArray jsonArray = new JSONArray(musclesData);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Gson gson = new Gson();
                        JSONObject musclesgroupObj = jsonArray.getJSONObject(i);
                        MusclesGroup groups = gson.fromJson(musclesgroupObj.toString(), MusclesGroup.class);

                        if (groups.isChecked()) {
                            mMusclesGroups.add(groups);
                        }
                    }

                    String title = "";
                    title = title + "";
                    // Intro name: "sr" for type "2" and "pmr" otherwise, then "-intro-", then the
                    // level from the beginning setting: 0 gives beginner, 1 expert, and anything
                    // else short.
                    if (from.equals("1")) {
                        title = title + "" + "pmr";
                    } else if (from.equals("2")) {
                        title = title + "" + "sr";
                    } else {
                        title = title + "" + "pmr";
                    }
                    title = title + "-intro" + "-";

                    if (settingsData.getBeginingposition() == 0) {
                        title = title + "beginner";
                    } else if (settingsData.getBeginingposition() == 1) {
                        title = title + "expert";
                    } else {
                        title = title + "short";
                    }
                    String title1 = "";
                    // Voice prefix, built the same way for every name below. With language
                    // preference 1 it is "v10" for voice 10 and "v0" plus the number otherwise.
                    // With any other language value it is "v30" for voice 10 and "v2" plus the
                    // number otherwise. Example: voice 3, language 2, type "2" and beginning
                    // setting 1 give "v23sr-intro-expert".
                    if (voicePosition == 10) {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            title1 = title1 + "v" + voicePosition + "" + title;
                        } else {
                            title1 = title1 + "v30" + "" + title;
                        }
                    } else {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            title1 = title1 + "v0" + voicePosition + "" + title;
                        } else {
                            title1 = title1 + "v2" + voicePosition + "" + title;
                        }

                    }


                    VoiceAudio voiceAudio1 = fileUtils.getVoiceFileByName(title1);
                    voiceAudio1.setTitle(title1);
                    // Group index -2 is used only for this intro entry. The relax and end entries
                    // get -1, and per-option entries get their muscle group's id.
                    voiceAudio1.setGroupIndex(-2);

                    Log.e("VoiceBSound", voiceAudio1.getUrl());
                    voiceAudio1.setUrl(fileUtils.downloadFile(TAG, voiceAudio1.getUrl()));
                    app.backgroundVoiceList.add(voiceAudio1);

                    title = "";

                    if (voicePosition == 10) {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            title = title + "v" + voicePosition;
                        } else {
                            title = title + "" + "v30";
                        }
                    } else {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            title = title + "v0" + voicePosition;
                        } else {
                            title = title + "v2" + voicePosition;
                        }

                    }

                    if (from.equals("1")) {
                        title = title + "" + "pmr";
                    } else if (from.equals("2")) {
                        title = title + "" + "sr";
                    } else {
                        title = title + "" + "pmr";
                    }

                    // Relax name: prefix, stem, then "-relax-" and beginner, expert or short from
                    // the beginning setting, with any value outside 0 to 2 falling back to
                    // beginner. For example, voice 5, language 1, type "1" and setting 0 give
                    // "v05pmr-relax-beginner".
                    if (settingsData.getBeginingposition() == 0) {
                        title = title + "-relax" + "-beginner";
                    } else if (settingsData.getBeginingposition() == 1) {
                        title = title + "-relax" + "-expert";
                    } else if (settingsData.getBeginingposition() == 2) {
                        title = title + "-relax" + "-short";
                    } else {
                        title = title + "-relax" + "-beginner";
                    }

                    VoiceAudio voiceAudio2 = fileUtils.getVoiceFileByName(title);
                    voiceAudio2.setTitle(title);
                    voiceAudio2.setGroupIndex(-1);
                    voiceAudio2.setUrl(fileUtils.downloadFile(TAG, voiceAudio2.getUrl()));
                    app.backgroundVoiceList.add(voiceAudio2);

                    // For each checked option of each checked group, this appends the option's own
                    // voice file. For type "1" only, it then appends a tension track when tension
                    // is checked, a prc track, and a re track when relaxation is checked. Each of
                    // these entries is titled group title + "_" + option title, which is the title
                    // forwardAudio matches when skipping.
                    for (MusclesGroup group : mMusclesGroups) {
                        for (MusclesGroup.GroupOptions option : group.getGroupoptions()) {
                            String titles = "";
                            Random random = new Random();
                            // A new Random is drawn for every option, checked or not. The ptn
                            // number is 1 to 10, the prc number 1 to 6, and the pre number 1 to
                            // 20, or 1 to 3 for type "2".
                            int nextRandomPtn = random.nextInt(10) + 1;
                            int nextRandomPrc = random.nextInt(6) + 1;
                            int nextRandomPre = random.nextInt(20) + 1;
                            if (from.equals("2")) {
                                nextRandomPre = random.nextInt(3) + 1;
                            }
                            if (option.isChecked()) {
                                if (voicePosition == 10) {
                                    if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                        titles = titles + "v" + voicePosition;
                                    } else {
                                        titles = titles + "" + "v30";
                                    }
                                } else {
                                    if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                        titles = titles + "v0" + voicePosition;
                                    } else {
                                        titles = titles + "v2" + voicePosition;
                                    }

                                }
                                String opTitle = "";
                                if (from.equals("1")) {
                                    opTitle = titles + option.getVoicepmrfile();
                                } else if (from.equals("2")) {
                                    opTitle = titles + option.getVociesequentiarelaxationfile();

                                } else {
                                    opTitle = titles + option.getVoicepmrfile();
                                }

                                VoiceAudio voiceAudio = fileUtils.getVoiceFileByName(opTitle);
                                voiceAudio.setTitle(group.getTitle() + "_" + option.getTitle());
                                // Integer.parseInt throws for a non-numeric group id, which aborts
                                // the whole build through manageDurations' catch.
                                voiceAudio.setGroupIndex(Integer.parseInt(group.getIdmusclegroup()));
                                voiceAudio.setUrl(fileUtils.downloadFile(TAG, voiceAudio.getUrl()));
                                // Delay after the option's own track. For type "1" it is a flat
                                // 600 ms when tension is checked, otherwise the tension length in
                                // ms. Every other type uses the relaxation length, so 4 seconds
                                // gives 4000 ms.
                                if (from.equals("1")) {
                                    if (settingsData.isTensionChecked()) {
                                        voiceAudio.setDelay(600);
                                    } else {
                                        voiceAudio.setDelay(durationOFTension * 1000);
                                    }
                                } else {
                                    voiceAudio.setDelay(durationOFRelaxation * 1000);
                                }

                                app.backgroundVoiceList.add(voiceAudio);

                                if (from.equals("1")) {
                                    String ptnTitle = "";
                                    if (voicePosition == 10) {
                                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                            ptnTitle = ptnTitle + "v" + voicePosition;
                                        } else {
                                            ptnTitle = ptnTitle + "" + "v30";
                                        }
                                    } else {
                                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                            ptnTitle = ptnTitle + "v0" + voicePosition;
                                        } else {
                                            ptnTitle = ptnTitle + "v2" + voicePosition;
                                        }

                                    }
                                    ptnTitle = ptnTitle + "ptn";
                                    // ptnTitle is built exactly like tnTitle further down, from
                                    // the same prefix and nextRandomPtn. tnDuration is therefore
                                    // the length of the tension track that may be added below, and
                                    // this entry itself is never added to the list. Numbers under
                                    // 10 are zero-padded, so 7 gives "ptn07" and 10 gives "ptn10".
                                    if (nextRandomPtn < 10) {
                                        ptnTitle = ptnTitle + "0" + nextRandomPtn;
                                    } else {
                                        ptnTitle = ptnTitle + nextRandomPtn;
                                    }

                                    VoiceAudio voiceAudioPTN = fileUtils.getVoiceFileByName(ptnTitle);
                                    voiceAudioPTN.setGroupIndex(Integer.parseInt(group.getIdmusclegroup()));
                                    voiceAudioPTN.setUrl(fileUtils.downloadFile(TAG, voiceAudioPTN.getUrl()));
                                    int tnDuration = fileUtils.getDuration(voiceAudioPTN.getUrl());

                                    String pt = "";
                                    if (voicePosition == 10) {
                                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                            pt = pt + "v" + voicePosition;
                                        } else {
                                            pt = pt + "" + "v30";
                                        }
                                    } else {
                                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                            pt = pt + "v0" + voicePosition;
                                        } else {
                                            pt = pt + "v2" + voicePosition;
                                        }

                                    }
                                    // pt uses the same prefix and number as the type "1" re name
                                    // below, which also spells "pre". pr is therefore the length
                                    // of the track the relax block may add, and this entry itself
                                    // is not added.
                                    pt = pt + "pre";

                                    if (nextRandomPre < 10) {
                                        pt = pt + "0" + nextRandomPre;
                                    } else {
                                        pt = pt + nextRandomPre;
                                    }

                                    VoiceAudio voiceAudiopt = fileUtils.getVoiceFileByName(pt);
                                    voiceAudiopt.setGroupIndex(Integer.parseInt(group.getIdmusclegroup()));
                                    voiceAudiopt.setUrl(fileUtils.downloadFile(TAG, voiceAudiopt.getUrl()));
                                    int pr = fileUtils.getDuration(voiceAudiopt.getUrl());

                                    if (settingsData.isTensionChecked()) {
                                        int stDuration = durationOFTension * 1000;
                                        String tnTitle = "";
                                        if (voicePosition == 10) {
                                            if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                                tnTitle = tnTitle + "v" + voicePosition;
                                            } else {
                                                tnTitle = tnTitle + "" + "v30";
                                            }
                                        } else {
                                            if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                                tnTitle = tnTitle + "v0" + voicePosition;
                                            } else {
                                                tnTitle = tnTitle + "v2" + voicePosition;
                                            }

                                        }
                                        tnTitle = tnTitle + "ptn";
                                        if (nextRandomPtn < 10) {
                                            tnTitle = tnTitle + "0" + nextRandomPtn;
                                        } else {
                                            tnTitle = tnTitle + nextRandomPtn;
                                        }

                                        VoiceAudio voiceAudioTN = fileUtils.getVoiceFileByName(tnTitle);
                                        voiceAudioTN.setTitle(group.getTitle() + "_" + option.getTitle());
                                        voiceAudioTN.setGroupIndex(Integer.parseInt(group.getIdmusclegroup()));
                                        voiceAudioTN.setUrl(fileUtils.downloadFile(TAG, voiceAudioTN.getUrl()));
                                        // The tension track's delay pads it toward the tension
                                        // length. A track longer than that length gets the length
                                        // itself; otherwise it gets the shortfall, with a floor of
                                        // 1000 ms. Example: 5 seconds gives stDuration 5000. A
                                        // 3200 ms track gets 1800, a 4500 ms track gets 1000
                                        // instead of 500, and a 6000 ms track gets 5000.
                                        if (tnDuration > stDuration) {
                                            voiceAudioTN.setDelay(stDuration);
                                        } else {
                                            int diff = stDuration - tnDuration;
                                            if (diff <= 1000) {
                                                diff = 1000;
                                                voiceAudioTN.setDelay(diff);
                                            } else {
                                                voiceAudioTN.setDelay(diff);
                                                Log.e("PTNDelay", "stDuration : " + stDuration + " - tnDuration : " + tnDuration + " = " + voiceAudioTN.getDelay());
                                            }
                                        }

                                        app.backgroundVoiceList.add(voiceAudioTN);
                                    }
                                    String prc = "";
                                    if (voicePosition == 10) {
                                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                            prc = prc + "v" + voicePosition;
                                        } else {
                                            prc = prc + "" + "v30";
                                        }
                                    } else {
                                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                            prc = prc + "v0" + voicePosition;
                                        } else {
                                            prc = prc + "v2" + voicePosition;
                                        }

                                    }
                                    // Unlike the other numbered names, the prc number is not
                                    // zero-padded, so a result looks like "v05prc4".
                                    prc = prc + "prc" + nextRandomPrc;


                                    VoiceAudio voiceAudioPRC = fileUtils.getVoiceFileByName(prc);
                                    voiceAudioPRC.setTitle(group.getTitle() + "_" + option.getTitle());
                                    voiceAudioPRC.setGroupIndex(Integer.parseInt(group.getIdmusclegroup()));
                                    voiceAudioPRC.setUrl(fileUtils.downloadFile(TAG, voiceAudioPRC.getUrl()));

                                    // With relaxation checked, the prc track is followed by only
                                    // 600 ms, and the relaxation wait goes on the re entry below.
                                    // Otherwise the relaxation length is the delay, never under
                                    // 1000 ms.
                                    if (settingsData.isRelaxChecked()) {
                                        voiceAudioPRC.setDelay(600);
                                    } else {
                                        int vDuration = durationOFRelaxation * 1000;
                                        if (vDuration < 1000)
                                            vDuration = 1000;
                                        voiceAudioPRC.setDelay(vDuration);
                                    }

                                    app.backgroundVoiceList.add(voiceAudioPRC);

                                    if (settingsData.isRelaxChecked()) {
                                        // The re track's delay is the relaxation length in ms, at
                                        // least 1000, minus the track's own length pr. The result
                                        // is 1000 whenever the track is longer or the difference
                                        // is 1000 or less. Example: 4 seconds with a 2500 ms track
                                        // gives 1500, and a 3500 ms or 5000 ms track gives 1000.
                                        int vDuration = durationOFRelaxation * 1000;
                                        if (vDuration < 1000)
                                            vDuration = 1000;
                                        int stDuration = vDuration;
                                        vDuration = 1000;
                                        if (!(pr > stDuration)) {
                                            int diff = stDuration - pr;
                                            if (diff > 1000)
                                                vDuration = diff;
                                        }
                                        String re = "";
                                        if (voicePosition == 10) {
                                            if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                                re = re + "v" + voicePosition;
                                            } else {
                                                re = re + "" + "v30";
                                            }
                                        } else {
                                            if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                                re = re + "v0" + voicePosition;
                                            } else {
                                                re = re + "v2" + voicePosition;
                                            }

                                        }
                                        if (from.equals("1")) {
                                            re = re + "p";
                                        } else if (from.equals("2")) {
                                            re = re + "s";
                                        } else {
                                            re = re + "p";
                                        }
                                        re = re + "re";

                                        if (nextRandomPre < 10) {
                                            re = re + "0" + nextRandomPre;
                                        } else {
                                            re = re + nextRandomPre;
                                        }

                                        VoiceAudio voiceAudioRE = fileUtils.getVoiceFileByName(re);
                                        voiceAudioRE.setTitle(group.getTitle() + "_" + option.getTitle());
                                        voiceAudioRE.setGroupIndex(Integer.parseInt(group.getIdmusclegroup()));
                                        voiceAudioRE.setUrl(fileUtils.downloadFile(TAG, voiceAudioRE.getUrl()));
                                        voiceAudioRE.setDelay(vDuration);

                                        app.backgroundVoiceList.add(voiceAudioRE);
                                    }


                                }

                            }

                        }
                    }

                    title = "";
                    title = title + "";

                    if (from.equals("1")) {
                        title = title + "" + "pmr";
                    } else if (from.equals("2")) {
                        title = title + "" + "sr";
                    } else {
                        title = title + "" + "pmr";
                    }

                    title = title + "-end-";

                    // The ending setting picks the level: 0 beginner, 1 expert, 2 short, 3 long,
                    // and any other value sleep. For example, voice 5, language 1, type "1" and
                    // setting 3 give "v05pmr-end-long".
                    if (settingsData.getEndingposition() == 0) {
                        title = title + "beginner";
                    } else if (settingsData.getEndingposition() == 1) {
                        title = title + "expert";
                    } else if (settingsData.getEndingposition() == 2) {
                        title = title + "short";
                    } else if (settingsData.getEndingposition() == 3) {
                        title = title + "long";
                    } else {
                        title = title + "sleep";
                    }


                    String title2 = "";
                    if (voicePosition == 10) {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            title2 = title2 + "v" + voicePosition;
                        } else {
                            title2 = title2 + "" + "v30";
                        }
                    } else {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            title2 = title2 + "v0" + voicePosition;
                        } else {
                            title2 = title2 + "v2" + voicePosition;
                        }

                    }
                    title2 = title2 + title;

                    VoiceAudio voiceAudio3 = fileUtils.getVoiceFileByName(title2);
                    voiceAudio3.setTitle(title2);
                    voiceAudio3.setGroupIndex(-1);
                    voiceAudio3.setUrl(fileUtils.downloadFile(TAG, voiceAudio3.getUrl()));
                    // TimeCalculatorAsync counts this 5000 ms. On the final pass, onCompletion
                    // waits its own fixed 5000 ms before ending rather than reading this delay.
                    voiceAudio3.setDelay(5000);
                    Log.e("URRRL", fileUtils.downloadFile(TAG, voiceAudio3.getUrl()));

                    app.backgroundVoiceList.add(voiceAudio3);


                    // A repeat setting of 0 plays the list once, and 2 plays it three times.
                    repeatcountTotal = app.settingsData.getRepeatposition() + 1;
                    if (settingsData.getBgmusicsession() > settingsData.getBgsoundsession()) {
                        if (settingsData.getBgmusicsession() > 0) {
                            extra_time = settingsData.getBgmusicsession() * 60 * 1000;
                        } else {
                            extra_time = 5000;
                        }
                    } else if (settingsData.getBgmusicsession() < settingsData.getBgsoundsession()) {
                        if (settingsData.getBgsoundsession() > 0) {
                            extra_time = settingsData.getBgsoundsession() * 60 * 1000;
                        } else {
                            extra_time = 5000;
                        }
                    } else if (settingsData.getBgmusicsession() == settingsData.getBgsoundsession()) {
                        if (settingsData.getBgsoundsession() > 0) {
                            extra_time = settingsData.getBgsoundsession() * 60 * 1000;
                        } else {
                            extra_time = 5000;
                        }
                    }
                    if (!app.isSessionRunning) {
                        new TimeCalculatorAsync().execute(extra_time, repeatcountTotal);
                    }

                }

                int count = 0;
                for (int i = 0; i < app.backgroundVoiceList.size(); i++) {
                    Log.e("DelayCount", app.backgroundVoiceList.get(i).getTitle() + " : " + app.backgroundVoiceList.get(i).getUrl() + " : " + app.backgroundVoiceList.get(i).getDelay());
                    count = count+app.backgroundVoiceList.get(i).getDelay();
                    Log.e("DelayTotal", count+"");
                }

                // Each background music and sound entry's audio path is replaced in place by the
                // downloadFile result, which initAudioPlayer then passes to setDataSource.
                for (int i = 0; i < app.backgroundMusicList.size(); i++) {
                    BGMusicAudio bgMusicAudio = app.backgroundMusicList.get(i);
                    bgMusicAudio.audio = fileUtils.downloadFile(TAG, bgMusicAudio.audio);
                    app.backgroundMusicList.set(i, bgMusicAudio);
                }

                for (int i = 0; i < app.backgroundSoundList.size(); i++) {
                    BGMusicAudio bgSoundAudio = app.backgroundSoundList.get(i);
                    bgSoundAudio.audio = fileUtils.downloadFile(TAG, bgSoundAudio.audio);
                    app.backgroundSoundList.set(i, bgSoundAudio);
                }

                // The loader stops only after every path above is resolved.
                LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("loader_stop"));
                Log.w(TAG, "manageDurations :: Complete");
                // Bound to the main looper, so every delayed playNext runs on the main thread.
                handler = new Handler(Looper.getMainLooper());
                runnable = this::playNext;
            } else {
                LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("loader_stop"));
            }

            if (isclick1) {
                startAudio();
            } else {
                resumeAudio();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("loader_stop"));
        }
    }

    /**
     * Loads entry voicePos - 1 into a fresh voice player and starts it only while
     * app.isSessionRunning is true; otherwise the player stays prepared and silent. onCompletion
     * has already released and nulled the previous voice player before this was posted. Past the
     * end of the list, or on any exception such as an unreadable file, it broadcasts session_end
     * with timer "0" and clears app.isSessionRunning.
     */
    public void playNext() {
        try {
            if (voicePos <= app.backgroundVoiceList.size()) {
                VoiceAudio voiceAudio = app.backgroundVoiceList.get(voicePos - 1);
                voiceAudio.setPlayed(true);

                Log.w("Playing", "Playing :: " + voiceAudio.getTitle() + " :==: " + voiceAudio.getUrl() + " :==: " + voicePos);

                mURL = voiceAudio.getUrl();
                mDuration = fileUtils.getDuration(voiceAudio.getUrl());
                mDelay = voiceAudio.getDelay();

                VoiceListMediaPlayer = new MediaPlayer();
                // Volume is the stored percentage divided by 100, so a preference of 80 gives 0.8f
                // on both channels.
                VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());
                VoiceListMediaPlayer.prepare();
                if (app.isSessionRunning)
                    VoiceListMediaPlayer.start();
                VoiceListMediaPlayer.setOnCompletionListener(this);
                LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("filePlay"));
            } else {
                LocalBroadcastManager.getInstance(app.getContext()).
                        sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                app.isSessionRunning = false;
            }
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(app.getContext()).
                    sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
            app.isSessionRunning = false;
        }
    }

    /**
     * Stops, resets, releases and nulls each of the five static players that exists. onCompletion
     * calls it once the final track and its 5 s wait are over.
     */
    public void SetPlayerNull() {
        if (VoiceListMediaPlayer != null) {
            if (VoiceListMediaPlayer != null) {
                VoiceListMediaPlayer.stop();
                VoiceListMediaPlayer.reset();
                VoiceListMediaPlayer.release();
            }
            VoiceListMediaPlayer = null;
        }

        if (MusicListMediaPlayer1 != null) {
            if (MusicListMediaPlayer1 != null) {
                MusicListMediaPlayer1.stop();
                MusicListMediaPlayer1.reset();
                MusicListMediaPlayer1.release();
            }

            MusicListMediaPlayer1 = null;
        }
        if (MusicListMediaPlayer2 != null) {
            if (MusicListMediaPlayer2 != null) {
                MusicListMediaPlayer2.stop();
                MusicListMediaPlayer2.reset();
                MusicListMediaPlayer2.release();
            }

            MusicListMediaPlayer2 = null;
        }
        if (SoundListMediaPlayer != null) {
            if (SoundListMediaPlayer != null) {
                SoundListMediaPlayer.stop();
                SoundListMediaPlayer.reset();
                SoundListMediaPlayer.release();
            }

            SoundListMediaPlayer = null;
        }
        if (SoundListMediaPlayer2 != null) {
            if (SoundListMediaPlayer2 != null) {
                SoundListMediaPlayer2.stop();
                SoundListMediaPlayer2.reset();
                SoundListMediaPlayer2.release();
            }

            SoundListMediaPlayer2 = null;
        }
    }

    /**
     * Releases the finished voice player, then takes one of three paths. On the last entry of the
     * last pass it waits 5 s, broadcasts session_end and releases every player. Elsewhere in the
     * last pass it advances voicePos and schedules playNext. On earlier passes it advances,
     * wrapping to 1 at the end of the list and counting a pass. Example with 5 entries and
     * repeatcountTotal 2: after entry 5 of pass one, voicePos returns to 1 and repeatcount becomes
     * 2; after entry 5 of pass two the session ends.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (VoiceListMediaPlayer != null) {
            VoiceListMediaPlayer.stop();
            VoiceListMediaPlayer.reset();
            VoiceListMediaPlayer.release();
            VoiceListMediaPlayer = null;
        }
        // On the final track of the final pass, the 5 s timer delays both the session_end
        // broadcast and SetPlayerNull, so background music and sound keep playing for those 5 s.
        if (voicePos == app.backgroundVoiceList.size() && repeatcount == repeatcountTotal) {

            new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    LocalBroadcastManager.getInstance(app.getContext()).
                            sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                    SetPlayerNull();
                }
            }.start();

        } else if (repeatcount == repeatcountTotal) {

            if (voicePos <= app.backgroundVoiceList.size()) {

                Log.e("TimeLog", "VoicePos : " + (voicePos - 1) + " : " + app.backgroundVoiceList.get(voicePos - 1).getTitle() + " : " + app.backgroundVoiceList.get(voicePos - 1).getUrl() + " : " + app.backgroundVoiceList.get(voicePos - 1).getDelay());

                // After the increment, voicePos - 2 is the zero-based index of the entry that just
                // finished, and its delay becomes the gap before the next entry. Example:
                // finishing entry 3 makes voicePos 4 and waits the delay stored on index 2.
                voicePos++;
                if (voicePos <= app.backgroundVoiceList.size()) {
                    Log.e("VoiceDelay", app.backgroundVoiceList.get(voicePos - 2).getDelay() + " : " + app.backgroundVoiceList.get(voicePos - 2).getDelay());
                    startHandler(app.backgroundVoiceList.get(voicePos - 2).getDelay());
                } else {
                    // Let background music and sound run on for their session time, then release them
                    if (app.settingsData.getBgmusicsession() * 60 * 1000 > 0) {
                        // A music session setting of 10 keeps the music player for 600000 ms
                        // before releasing it. With 0, the other branch releases it after 5000 ms.
                        new CountDownTimer(app.settingsData.getBgmusicsession() * 60 * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                if (MusicListMediaPlayer1 != null) {
                                    { MusicListMediaPlayer1.stop();
                                        destroyMediaPlayer(MusicListMediaPlayer1);
                                    }
                                }
                                MusicListMediaPlayer1 = null;
                            }
                        }.start();
                    } else {
                        new CountDownTimer(5000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                if (MusicListMediaPlayer1 != null) {
                                    { MusicListMediaPlayer1.stop();
                                        destroyMediaPlayer(MusicListMediaPlayer1);
                                    }
                                }
                                MusicListMediaPlayer1 = null;
                            }
                        }.start();
                    }

                    if (app.settingsData.getBgsoundsession() * 60 * 1000 > 0) {
                        new CountDownTimer(app.settingsData.getBgsoundsession() * 60 * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                if (SoundListMediaPlayer != null) {
                                    { SoundListMediaPlayer.stop();
                                        destroyMediaPlayer(SoundListMediaPlayer);
                                    }
                                }
                                SoundListMediaPlayer = null;
                            }
                        }.start();
                    } else {
                        new CountDownTimer(5000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                if (SoundListMediaPlayer != null) {
                                    { SoundListMediaPlayer.stop();
                                        destroyMediaPlayer(SoundListMediaPlayer);
                                    }
                                }
                                SoundListMediaPlayer = null;
                            }
                        }.start();
                    }
                    app.isSessionRunning = false;

                }

            } else {
                LocalBroadcastManager.getInstance(app.getContext()).
                        sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                app.isSessionRunning = false;
            }

        } else {
            // On an earlier pass, voicePos wraps to 1 at the end of the list and repeatcount goes
            // up; otherwise voicePos advances by one. The wait is the delay stored on the entry
            // about to play, index voicePos - 1.
            if (voicePos == app.backgroundVoiceList.size()) {
                voicePos = 1;
                repeatcount++;
            } else {
                voicePos = voicePos + 1;
            }
            startHandler(app.backgroundVoiceList.get(voicePos - 1).getDelay());

        }

        // Stores the current gap for pauseAudio and resumeAudio. It is updated only while voicePos
        // is strictly between 1 and the list size, so after a wrap to 1 or at the last entry it
        // keeps its previous value.
        if (voicePos > 1 && voicePos < app.backgroundVoiceList.size()) {
            delayMillis = app.backgroundVoiceList.get(voicePos - 2).getDelay();
        }
    }

    /**
     * Replaces any pending playNext with one due after delay ms, so at most one is queued. Nothing
     * is posted while app.isSessionRunning is false, which lasts until startAudio or
     * TimeCalculatorAsync sets it.
     */
    private void startHandler(long delay) {
        if (app.isSessionRunning) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, delay);
        }
    }

    /**
     * Builds all three players only when MusicListMediaPlayer1 is null, so a call with the players
     * alive leaves them and their positions untouched. The voice player is prepared with the first
     * list entry but not started; startAudio starts it. Only IOException is caught here, so an
     * empty list or missing duration metadata throws on to manageDurations' catch.
     */
    private void initAudioPlayer() {
        try {
            if (MusicListMediaPlayer1 == null) {
                MusicListMediaPlayer1 = new MediaPlayer();
                MusicListMediaPlayer1.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                MusicListMediaPlayer1.setDataSource(app.backgroundMusicList.get(M_POSITION).audio);
                MusicListMediaPlayer1.prepare();

                SoundListMediaPlayer = new MediaPlayer();
                SoundListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                SoundListMediaPlayer.setDataSource(app.backgroundSoundList.get(S_POSITION).audio);
                SoundListMediaPlayer.prepare();

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(app.backgroundSoundList.get(S_POSITION).audio);
                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mmr.release();
                long millSecond = Long.parseLong(durationStr);
                Log.e("MTiming", millSecond + "");

                VoiceListMediaPlayer = new MediaPlayer();
                // This volume comes from app.main_voice_vol. startAudio overwrites it with the
                // PREF_MAIN_VOICE_VOL preference before starting.
                VoiceListMediaPlayer.setVolume(app.main_voice_vol / 100.0f, app.main_voice_vol / 100.0f);
                VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                // The first entry is loaded directly, and voicePos stays as the build set it,
                // normally 1. onCompletion's first advance therefore moves to index 1.
                app.backgroundVoiceList.get(0).setPlayed(true);
                Log.e("V_POSITION", V_POSITION + "");
                VoiceListMediaPlayer.setDataSource(app.backgroundVoiceList.get(0).getUrl());
                VoiceListMediaPlayer.prepare();
                VoiceListMediaPlayer.setOnCompletionListener(this);
                mURL = app.backgroundVoiceList.get(0).getUrl();
                Log.e("VoiceBSound1", "URL ::  " + mURL);
                mDuration = fileUtils.getDuration(app.backgroundVoiceList.get(0).getUrl());
                mDelay = app.backgroundVoiceList.get(0).getDelay();
                Log.e("DelayCcc", mDelay + " ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the players if needed, applies the three stored volume preferences, and starts any
     * player not already playing. It marks the session running once a voice player exists, which
     * lets startHandler schedule later tracks.
     */
    public void startAudio() {
        initAudioPlayer();

        if (MusicListMediaPlayer1 != null) {
            MusicListMediaPlayer1.setVolume(PrefUtils.getInt("PREF_BACK_MUSIC_VOL") / 100.0f, PrefUtils.getInt("PREF_BACK_MUSIC_VOL") / 100.0f);
            if (!MusicListMediaPlayer1.isPlaying()) {
                MusicListMediaPlayer1.start();
            }
        }

        if (SoundListMediaPlayer != null) {
            SoundListMediaPlayer.setVolume(PrefUtils.getInt("PREF_BACK_SOUND_VOL") / 100.0f, PrefUtils.getInt("PREF_BACK_SOUND_VOL") / 100.0f);
            if (!SoundListMediaPlayer.isPlaying()) {
                SoundListMediaPlayer.start();
            }
        }

        if (VoiceListMediaPlayer != null) {
            VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);

            if (!VoiceListMediaPlayer.isPlaying()) {
                VoiceListMediaPlayer.start();
            }
            app.isSessionRunning = true;
        }
    }

    /**
     * Pauses every existing player and saves its position. With no voice player, the service is
     * between two voice tracks, so it records the pause time and drops the pending playNext;
     * resumeAudio later posts a new one.
     */
    public void pauseAudio() {
        if (MusicListMediaPlayer1 != null) {
            MusicListMediaPlayer1.pause();
            musicPausedPosition = MusicListMediaPlayer1.getCurrentPosition();
        }
        if (MusicListMediaPlayer2 != null) {
            MusicListMediaPlayer2.pause();
            musicPausedPosition2 = MusicListMediaPlayer2.getCurrentPosition();
        }

        if (SoundListMediaPlayer != null) {
            SoundListMediaPlayer.pause();
            soundPausedPosition = SoundListMediaPlayer.getCurrentPosition();
        }
        if (SoundListMediaPlayer2 != null) {
            SoundListMediaPlayer2.pause();
            soundPausedPosition2 = SoundListMediaPlayer2.getCurrentPosition();
        }

        if (VoiceListMediaPlayer != null) {
            if (VoiceListMediaPlayer.isPlaying()) {
                isMediaPlayingBeforePause = true;
            }
        } else {
            isMediaPlayingBeforePause = false;
            pauseMillis = System.currentTimeMillis();
            handler.removeCallbacks(runnable);
        }
        if (VoiceListMediaPlayer != null) {
            VoiceListMediaPlayer.pause();
            voicePausedPosition = VoiceListMediaPlayer.getCurrentPosition();
        }

    }

    /**
     * Keeps the background players running, discards the current voice player, and moves ahead by
     * title. Entries that share a title, such as the several tracks of one muscle option, are
     * skipped together. forward_duration is set to the time before the new position. When voicePos
     * is past the list end, no new voice player is created.
     */
    public void forwardAudio() {

        if (MusicListMediaPlayer1 != null) {
            if (!MusicListMediaPlayer1.isPlaying()) {
                MusicListMediaPlayer1.start();
            }
        }
        if (SoundListMediaPlayer != null) {
            if (!SoundListMediaPlayer.isPlaying()) {
                SoundListMediaPlayer.start();
            }
        }
        if (MusicListMediaPlayer2 != null) {
            if (!MusicListMediaPlayer2.isPlaying()) {
                MusicListMediaPlayer2.start();
            }
        }
        if (SoundListMediaPlayer2 != null) {
            if (!SoundListMediaPlayer2.isPlaying()) {
                SoundListMediaPlayer2.start();
            }
        }
        if (VoiceListMediaPlayer != null) {
            VoiceListMediaPlayer.stop();
            VoiceListMediaPlayer.reset();
            VoiceListMediaPlayer.release();
            VoiceListMediaPlayer = null;
        }

        if (voicePos < app.backgroundVoiceList.size()) {
            skipforward = 0;
            // Skip ahead to the last track carrying the title of an upcoming entry
            if (voicePos < app.backgroundVoiceList.size() - 4) {
                // Example: with 12 entries and voicePos 3, the target is the title of index 5. If
                // indices 3 to 6 share that title, skipforward ends at 6, voicePos becomes 7, and
                // forward plays index 7, the first entry after that title.
                String title = app.backgroundVoiceList.get(voicePos + 2).getTitle();
                for (int i = 0; i < app.backgroundVoiceList.size(); i++) {
                    if (app.backgroundVoiceList.get(i).getTitle().equals(title)) {
                        skipforward = i;
                    }
                }
                voicePos = skipforward + 1;
                forward();
            } else if ((app.backgroundVoiceList.size() - voicePos) > 1) {
                // When voicePos is between size - 4 and size - 2, the target is the title at index
                // voicePos + 1, found with the same last-match search.
                String title = app.backgroundVoiceList.get(voicePos + 1).getTitle();
                for (int i = 0; i < app.backgroundVoiceList.size(); i++) {
                    if (app.backgroundVoiceList.get(i).getTitle().equals(title)) {
                        skipforward = i;
                    }
                }
                voicePos = skipforward + 1;
                forward();
            } else {
                // One entry before the end, index voicePos - 1, the entry voicePos already names,
                // is loaded again from its start.
                try {
                    VoiceAudio voiceAudio = app.backgroundVoiceList.get(voicePos - 1);
                    voiceAudio.setPlayed(true);

                    mURL = voiceAudio.getUrl();
                    mDuration = fileUtils.getDuration(voiceAudio.getUrl());
                    mDelay = voiceAudio.getDelay();

                    VoiceListMediaPlayer = new MediaPlayer();
                    VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                    VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());
                    VoiceListMediaPlayer.prepare();

                    // forward_duration adds up each earlier entry's file length plus delay.
                    // Example: entries of 3000 ms with delay 600 and 2000 ms with delay 1000 give
                    // 6600.
                    int dura = 0;
                    for (int i = 0; i < voicePos - 1; i++) {
                        dura = dura + fileUtils.getDuration(app.backgroundVoiceList.get(i).getUrl()) + app.backgroundVoiceList.get(i).getDelay();
                    }
                    forward_duration = dura;

                    VoiceListMediaPlayer.setOnCompletionListener(this);
                    if (app.isSessionRunning)
                        VoiceListMediaPlayer.start();
                } catch (Exception e) {
                    LocalBroadcastManager.getInstance(app.getContext()).
                            sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                    app.isSessionRunning = false;
                }
            }
        } else if (voicePos == app.backgroundVoiceList.size()) {
            // At the last entry, that same entry is reloaded and restarted, and forward_duration
            // is computed the same way.
            try {
                VoiceAudio voiceAudio = app.backgroundVoiceList.get(voicePos - 1);
                voiceAudio.setPlayed(true);

                mURL = voiceAudio.getUrl();
                mDuration = fileUtils.getDuration(voiceAudio.getUrl());
                mDelay = voiceAudio.getDelay();

                VoiceListMediaPlayer = new MediaPlayer();
                VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());
                VoiceListMediaPlayer.prepare();

                int dur = 0;
                for (int i = 0; i < voicePos - 1; i++) {
                    dur = dur + fileUtils.getDuration(app.backgroundVoiceList.get(i).getUrl()) + app.backgroundVoiceList.get(i).getDelay();
                }
                forward_duration = dur;

                VoiceListMediaPlayer.setOnCompletionListener(this);
                if (app.isSessionRunning)
                    VoiceListMediaPlayer.start();
            } catch (Exception e) {
                LocalBroadcastManager.getInstance(app.getContext()).
                        sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                app.isSessionRunning = false;
            }
        }
    }

    /**
     * Plays zero-based index voicePos, but steps back one first when voicePos equals the size, so
     * the last entry plays. Every earlier entry is marked played, and their lengths plus delays
     * give forward_duration. The final increment leaves voicePos as the one-based position of the
     * loaded entry, the form onCompletion uses.
     */
    private void forward() {
        try {
            if (voicePos <= app.backgroundVoiceList.size()) {
                if (voicePos == app.backgroundVoiceList.size()) {
                    voicePos = voicePos - 1;
                }
                VoiceAudio voiceAudio = app.backgroundVoiceList.get(voicePos);
                voiceAudio.setPlayed(true);

                mURL = voiceAudio.getUrl();
                mDuration = fileUtils.getDuration(voiceAudio.getUrl());
                mDelay = voiceAudio.getDelay();

                VoiceListMediaPlayer = new MediaPlayer();
                VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());
                VoiceListMediaPlayer.prepare();

                int dur = 0;
                for (int i = 0; i < voicePos; i++) {
                    app.backgroundVoiceList.get(i).setPlayed(true);
                    dur = dur + fileUtils.getDuration(app.backgroundVoiceList.get(i).getUrl()) + app.backgroundVoiceList.get(i).getDelay();
                }
                forward_duration = dur;

                VoiceListMediaPlayer.setOnCompletionListener(this);
                if (app.isSessionRunning)
                    VoiceListMediaPlayer.start();
                voicePos++;
            } else {
                LocalBroadcastManager.getInstance(app.getContext()).
                        sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                app.isSessionRunning = false;
            }
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(app.getContext()).
                    sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
            app.isSessionRunning = false;
        }
    }

    /**
     * Keeps the background players running, discards the current voice player, and moves back by
     * matching file paths. Above position 5 it goes to the first entry sharing the path of index
     * voicePos - 4; otherwise it goes to the first entry sharing the current entry's path. It
     * records backward_duration for the new position, and exceptions while loading end the session
     * with session_end.
     */
    public void backwardAudio() {
        if (MusicListMediaPlayer1 != null) {
            if (!MusicListMediaPlayer1.isPlaying()) {
                MusicListMediaPlayer1.start();
            }
        }

        if (SoundListMediaPlayer != null) {
            if (!SoundListMediaPlayer.isPlaying()) {
                SoundListMediaPlayer.start();
            }
        }

        if (MusicListMediaPlayer2 != null) {
            if (!MusicListMediaPlayer2.isPlaying()) {
                MusicListMediaPlayer2.start();
            }
        }

        if (SoundListMediaPlayer2 != null) {
            if (!SoundListMediaPlayer2.isPlaying()) {
                SoundListMediaPlayer2.start();
            }
        }
        if (VoiceListMediaPlayer != null) {
            VoiceListMediaPlayer.stop();
            VoiceListMediaPlayer.reset();
            VoiceListMediaPlayer.release();
            VoiceListMediaPlayer = null;
        }

        if (voicePos > 5) {
            if (voicePos - 2 < app.backgroundVoiceList.size()) {
                // Here voicePos - 4 is at least 2 and below the list size, and the search from
                // index 1 includes that index. At least one match is therefore always found, so
                // integers.get(0) has an element.
                String title = app.backgroundVoiceList.get(voicePos - 4).getUrl();
                ArrayList<Integer> integers = new ArrayList<>();
                for (int i = 1; i < app.backgroundVoiceList.size(); i++) {
                    if (app.backgroundVoiceList.get(i).getUrl().equals(title)) {
                        integers.add(i);
                    }
                }

                voicePos = integers.get(0);

                try {

                    // Example: voicePos 8 looks up the path at index 4. If that path first appears
                    // at index 4, voicePos becomes 4 and index 3 is loaded, keeping voicePos as
                    // the one-based position of the loaded entry. If fewer than two entries
                    // follow, the session ends instead.
                    if ((app.backgroundVoiceList.size() - voicePos) > 1) {
                        VoiceAudio voiceAudio = app.backgroundVoiceList.get(voicePos - 1);
                        voiceAudio.setPlayed(true);

                        mURL = voiceAudio.getUrl();
                        mDuration = fileUtils.getDuration(voiceAudio.getUrl());
                        mDelay = voiceAudio.getDelay();

                        VoiceListMediaPlayer = new MediaPlayer();
                        VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                        VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                        VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());
                        VoiceListMediaPlayer.prepare();

                        int dura = 0;
                        // backward_duration adds up length plus delay for indices 1 through
                        // voicePos - 1, so index 0 is not counted. The loop also clears the played
                        // flag on each of those indices.
                        for (int i = 1; i <= voicePos - 1; i++) {
                            app.backgroundVoiceList.get(i).setPlayed(false);
                            dura = dura + fileUtils.getDuration(app.backgroundVoiceList.get(i).getUrl()) + app.backgroundVoiceList.get(i).getDelay();
                        }
                        backward_duration = dura;

                        VoiceListMediaPlayer.setOnCompletionListener(this);
                        if (app.isSessionRunning)
                            VoiceListMediaPlayer.start();
                    } else {
                        LocalBroadcastManager.getInstance(app.getContext()).
                                sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                        app.isSessionRunning = false;
                    }

                } catch (Exception e) {

                    LocalBroadcastManager.getInstance(app.getContext()).
                            sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                    app.isSessionRunning = false;
                }

            }

        } else {
            try {
                if ((app.backgroundVoiceList.size() - voicePos) > 1) {
                    // Near the start, the current entry's path at index voicePos - 1 is searched
                    // from index 0, and voicePos becomes its first occurrence. That index is
                    // loaded and voicePos is then increased. Example: voicePos 3 with a path found
                    // nowhere earlier finds index 2, restarts it and returns voicePos to 3.
                    String title = app.backgroundVoiceList.get(voicePos - 1).getUrl();
                    ArrayList<Integer> integers = new ArrayList<>();
                    for (int i = 0; i < app.backgroundVoiceList.size(); i++) {
                        if (app.backgroundVoiceList.get(i).getUrl().equals(title)) {
                            integers.add(i);
                        }
                    }

                    voicePos = integers.get(0);
                    VoiceAudio voiceAudio = app.backgroundVoiceList.get(voicePos);
                    voiceAudio.setPlayed(true);

                    mURL = voiceAudio.getUrl();
                    mDuration = fileUtils.getDuration(voiceAudio.getUrl());
                    mDelay = voiceAudio.getDelay();

                    VoiceListMediaPlayer = new MediaPlayer();
                    VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                    VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());
                    VoiceListMediaPlayer.prepare();

                    int dura = 0;
                    for (int i = 0; i < voicePos; i++) {
                        dura = dura + fileUtils.getDuration(app.backgroundVoiceList.get(i).getUrl()) + app.backgroundVoiceList.get(i).getDelay();
                    }
                    backward_duration = dura;

                    VoiceListMediaPlayer.setOnCompletionListener(this);
                    if (app.isSessionRunning)
                        VoiceListMediaPlayer.start();
                    voicePos++;
                } else {
                    // With one entry or none after the current one, index voicePos is loaded and
                    // backward_duration is the first three entries' lengths plus delays. An index
                    // past the list, or a list shorter than three, ends the session through the
                    // catch.
                    VoiceAudio voiceAudio = app.backgroundVoiceList.get(voicePos);
                    voiceAudio.setPlayed(true);

                    mURL = voiceAudio.getUrl();
                    mDuration = fileUtils.getDuration(voiceAudio.getUrl());
                    mDelay = voiceAudio.getDelay();

                    VoiceListMediaPlayer = new MediaPlayer();
                    VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                    VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());
                    VoiceListMediaPlayer.prepare();

                    int dura = 0;
                    for (int i = 0; i < 3; i++) {
                        dura = dura + fileUtils.getDuration(app.backgroundVoiceList.get(i).getUrl()) + app.backgroundVoiceList.get(i).getDelay();
                    }
                    backward_duration = dura;

                    VoiceListMediaPlayer.setOnCompletionListener(this);
                    if (app.isSessionRunning)
                        VoiceListMediaPlayer.start();
                }
            } catch (Exception ioE) {

                LocalBroadcastManager.getInstance(app.getContext()).
                        sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                app.isSessionRunning = false;
            }
        }
    }


    /**
     * Restarts each existing background player from its saved position. If a voice track was
     * playing at pause time, it restarts that player from its paused position. Otherwise it
     * reposts playNext after delayMillis minus the time spent paused and stores that result back
     * in delayMillis.
     */
    public void resumeAudio() {
        if (MusicListMediaPlayer1 != null) {
            // Setting isclick1 here makes the next manageDurations call end in startAudio rather
            // than resumeAudio.
            isclick1 = true;
            if (!MusicListMediaPlayer1.isPlaying()) {
                MusicListMediaPlayer1.seekTo(musicPausedPosition);
                MusicListMediaPlayer1.start();
            }
        }

        if (MusicListMediaPlayer2 != null) {
            isclick1 = true;
            if (!MusicListMediaPlayer2.isPlaying()) {
                MusicListMediaPlayer2.seekTo(musicPausedPosition2);
                MusicListMediaPlayer2.start();
            }
        }

        if (SoundListMediaPlayer != null) {
            if (!SoundListMediaPlayer.isPlaying()) {
                SoundListMediaPlayer.seekTo(soundPausedPosition);
                SoundListMediaPlayer.start();
            }
        }

        if (SoundListMediaPlayer2 != null) {
            if (!SoundListMediaPlayer2.isPlaying()) {
                SoundListMediaPlayer2.seekTo(soundPausedPosition2);
                SoundListMediaPlayer2.start();
            }
        }

        if (VoiceListMediaPlayer != null || !isMediaPlayingBeforePause) {
            if (isMediaPlayingBeforePause) {
                if (!VoiceListMediaPlayer.isPlaying()) {
                    VoiceListMediaPlayer.seekTo(voicePausedPosition);
                    VoiceListMediaPlayer.start();
                }
            } else {
                // Example: delayMillis 5000 and a 2000 ms pause post playNext after 3000 ms and
                // leave delayMillis at 3000. A pause longer than delayMillis gives a negative
                // delay, which Handler treats as zero, so playNext runs at once.
                long l = System.currentTimeMillis();
                startHandler(delayMillis - (l - pauseMillis));
                delayMillis = delayMillis - (l - pauseMillis);
            }
        }

    }

    /**
     * Stops and releases every existing player, nulls all five fields, and removes any pending
     * playNext, so no further voice track is scheduled. app.isSessionRunning is left unchanged.
     */
    public void stopAudio() {
        if (MusicListMediaPlayer1 != null) {
            MusicListMediaPlayer1.stop();
            destroyMediaPlayer(MusicListMediaPlayer1);
        }
        if (MusicListMediaPlayer2 != null) {
            {
                MusicListMediaPlayer2.stop();
                destroyMediaPlayer(MusicListMediaPlayer2);
                MusicListMediaPlayer2 = null;
            }
        }
        MusicListMediaPlayer1 = null;
        if (SoundListMediaPlayer != null) {
            {
                SoundListMediaPlayer.stop();
                destroyMediaPlayer(SoundListMediaPlayer);
            }
        }
        if (SoundListMediaPlayer2 != null) {
            {
                SoundListMediaPlayer2.stop();
                destroyMediaPlayer(SoundListMediaPlayer2);
                SoundListMediaPlayer2 = null;
            }
        }
        SoundListMediaPlayer = null;
        if (VoiceListMediaPlayer != null) {
            {
                VoiceListMediaPlayer.stop();
                destroyMediaPlayer(VoiceListMediaPlayer);
            }
        }
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        VoiceListMediaPlayer = null;
    }


    /**
     * vol is applied directly as the MediaPlayer gain, from 0.0f to 1.0f, to both channels of each
     * music player.
     */
    public void setMusicVolume(float vol) {
        if (MusicListMediaPlayer1 != null) {
            MusicListMediaPlayer1.setVolume(vol, vol);
        }
        if (MusicListMediaPlayer2 != null) {
            MusicListMediaPlayer2.setVolume(vol, vol);
        }
    }

    public void setSoundVolume(float vol) {
        if (SoundListMediaPlayer != null) {
            SoundListMediaPlayer.setVolume(vol, vol);
        }
        if (SoundListMediaPlayer2 != null) {
            SoundListMediaPlayer2.setVolume(vol, vol);
        }
    }

    /**
     * Applies only while the voice player is playing. A paused player keeps its old volume, and
     * each new voice player reads PREF_MAIN_VOICE_VOL instead.
     */
    public void setVoiceVolume(float vol) {
        if (VoiceListMediaPlayer != null) {
            if (VoiceListMediaPlayer.isPlaying()) {
                VoiceListMediaPlayer.setVolume(vol, vol);
            }
        }
    }

    /**
     * Stops the player only if it is playing, then resets and releases it. The caller must null
     * its own reference, because a released MediaPlayer cannot be reused.
     */
    private void destroyMediaPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        mediaPlayer.reset();
        mediaPlayer.release();
    }

    /**
     * Every bind returns the same LocalBinder, so all bound clients share this one service
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Unbinding stops all audio, cancels countDownTimer when it is set, and leaves the foreground
     * state, removing its notification. It returns true so the system calls onRebind on a later
     * bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        stopAudio();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        stopForeground(true);
        return true;
    }

    /**
     * Lets clients in the same process get this service object and call its public playback
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public MusicService_Original getService() {
            return MusicService_Original.this;
        }
    }

    // Sums the voice track lengths and delays to get the total session time
    private class TimeCalculatorAsync extends AsyncTask<Integer, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Adds each voice entry's metadata length to its delay, adds 600 once more for every entry
         * whose delay is exactly 600, and then adds extra_time. Example: entries of 4000 ms with
         * delay 600 and 3000 ms with delay 1000, plus extra_time 5000, give 4600 + 4000 + 600 +
         * 5000 = 14200 ms.
         */
        @Override
        protected String doInBackground(Integer... integers) {
            long count = 0;
            long tencount = 0;
            for (VoiceAudio voiceAudio:app.backgroundVoiceList) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(voiceAudio.getUrl());
                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                long millSecond = Long.parseLong(durationStr) +voiceAudio.getDelay();
                if (voiceAudio.getDelay() == 600)
                {
                    tencount = tencount +voiceAudio.getDelay();
                }
                count = count+millSecond;

            }

            return String.valueOf(count + tencount + extra_time);
        }

        /**
         * Runs back on the main thread. It stores the total in MySharedPref under "totaltime" with
         * a synchronous commit and broadcasts it as the "timer" extra. Only then does it mark the
         * session running; from that point playNext starts its players and startHandler posts.
         */
        @Override
        protected void onPostExecute(String s) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("totaltime", s);
            editor.commit();
            LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("timer").putExtra("timer", s));

            app.isSessionRunning = true;
            Log.e("VoiceBSound", "true");
        }
    }
}
