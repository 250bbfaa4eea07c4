/*
 * Builds an ordered list of voice clips from the saved session settings and plays it over a
 * looping pair of background music and background sound players, inside a bound Android service.
 * onStartCommand stores the intent extras, and manageDurations fills app.backgroundVoiceList with
 * downloaded clips and per-clip delays. manageDurations then starts TimeCalculatorAsync to total
 * the running time and calls startAudio or resumeAudio. Each clip plays on a fresh
 * VoiceListMediaPlayer; onCompletion releases that player and posts playNext on a main-looper
 * Handler after the clip's delay, moving the 1-based voicePos and the repeatcount. The players and
 * voicePos are public statics shared with other code, and progress goes out as
 * LocalBroadcastManager actions: loader_start, loader_stop, filePlay, timer and session_end.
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
import com.velderen.model.VoiceAudio;
import com.velderen.utils.FileUtils;
import com.velderen.utils.PrefUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * Static slots for the background players: two for music and two for sound. Within this class
     * only MusicListMediaPlayer1 and SoundListMediaPlayer are ever given a new player (in
     * initAudioPlayer). The second slots are only paused, resumed, re-volumed and released here.
     */
    public static MediaPlayer MusicListMediaPlayer1;
    public static MediaPlayer MusicListMediaPlayer2;
    public static MediaPlayer SoundListMediaPlayer;
    public static MediaPlayer SoundListMediaPlayer2;
    /**
     * When true, manageDurations ends by building and starting the players through startAudio;
     * when false it only resumes the existing ones. resumeAudio sets it to true whenever a music
     * player exists.
     */
    public static boolean isclick1 = false;
    /**
     * Used as the log tag and also passed to every fileUtils.downloadFile call.
     */
    private final String TAG = MusicService.class.getSimpleName();
    CountDownTimer countDownTimer;
    /**
     * Opened in onCreate on the "MySharedPref" file; TimeCalculatorAsync.onPostExecute writes the
     * computed "totaltime" string into it.
     */
    SharedPreferences sharedPreferences;
    /**
     * Returned from onBind so that clients in the same process can reach this instance directly
     * through getService.
     */
    private LocalBinder mBinder = new LocalBinder();
    private FileUtils fileUtils;
    /**
     * Both fields stay null until manageDurations has built a list. At that point the handler is
     * bound to the main looper and the runnable calls playNext. startHandler, pauseAudio and
     * stopAudio all post or cancel this one runnable.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Milliseconds of session time before the clip that a skip jumped to. Each is the sum of the
     * durations plus delays of the earlier clips, computed in forward, forwardAudio and
     * backwardAudio.
     */
    public static int backward_duration, forward_duration;
    /**
     * Playback offsets in milliseconds that pauseAudio records for each background player and that
     * resumeAudio passes back to seekTo.
     */
    private int musicPausedPosition = 0;
    private int musicPausedPosition2 = 0;
    private int soundPausedPosition = 0;
    private int soundPausedPosition2 = 0;
    /**
     * Indices taken from the intent. M_POSITION and S_POSITION select the entries of
     * app.backgroundMusicList and app.backgroundSoundList that initAudioPlayer loads; V_POSITION
     * is only logged.
     */
    private int V_POSITION = 0;
    private int M_POSITION = 0;
    private int S_POSITION = 0;
    /**
     * 1-based position in app.backgroundVoiceList: get(voicePos - 1) is the clip that is playing
     * or was last started. The "1" and "2" builds reset it to 1. A value greater than the list
     * size makes playNext end the session.
     */
    public static int voicePos = 1;
    /**
     * The "type" extra. "3" builds a single-clip list, "2" selects the "sr" files, and "1" or any
     * other value selects the "pmr" files. If the extra is absent this field is null, so the first
     * from.equals call in manageDurations throws, and its catch only broadcasts loader_stop.
     */
    private String from = "";
    private boolean isclick = false;
    int skipforward = 1;
    /**
     * repeatcountTotal is how many times the whole list plays (the repeat setting plus one), and
     * repeatcount is the pass in progress. onCompletion compares the two to choose between
     * wrapping back to the first clip and finishing.
     */
    private int repeatcountTotal = 1;
    private int repeatcount = 1;
    /**
     * delayMillis holds the gap, in ms, that resumeAudio should still wait before playNext when a
     * pause fell between clips. pauseMillis is the wall-clock time at which that pause began.
     */
    private long delayMillis = 0;
    private long pauseMillis = 0;
    /**
     * Set to true by pauseAudio when a voice clip was audible at pause time. It tells resumeAudio
     * to resume that clip rather than reschedule the pending gap.
     */
    private boolean isMediaPlayingBeforePause = false;
    /**
     * The get* values are the settings positions plus one. The durationOF* values are the derived
     * seconds, which later become clip delays through * 1000. For modes other than "1" and "2" the
     * durationOF* values keep whatever an earlier build left in them.
     */
    int durationOFTension = 0, durationOFRelaxation = 0, getDurationOFTension = 0, getDurationOfRelaxation = 0;
    /**
     * mURL, mDelay and mDuration describe the clip most recently loaded into VoiceListMediaPlayer:
     * its local path, its post-clip delay, and its length from fileUtils.getDuration.
     */
    public static String mURL;
    public static int mDelay;
    public static int mDuration;
    public static int voicePausedPosition;
    public static String group_index;
    public static MediaPlayer VoiceListMediaPlayer;

    /**
     * Time in ms that is set from the longer of the music and sound session settings, or 5000 when
     * that longer value is not positive.
     */
    public static int extra_time;
    /**
     * Set when onCompletion has already advanced voicePos. forwardAudio then lowers voicePos
     * before it searches for the next title, and clears the flag.
     */
    Boolean isMinus = false;

    /**
     * Prepares the file helper and the shared-preferences file before any start command arrives,
     * and flags app.isServiceRunning so that other code can see the service is up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        fileUtils = new FileUtils(this);
        app.isServiceRunning = true;
        sharedPreferences = getSharedPreferences("MySharedPref", MODE_PRIVATE);
    }

    /**
     * Copies the intent extras into fields and builds or resumes the session at once.
     * START_NOT_STICKY keeps the system from recreating the service with a null intent after it
     * has been killed.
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
        return START_NOT_STICKY;
    }

    /**
     * Builds app.backgroundVoiceList only while no session is running. Mode "3" builds one clip;
     * the other modes build an intro clip, a beginning clip, the clips for each checked muscle
     * option, and an end clip. Every clip name starts with a prefix taken from the voice position
     * and PREF_LANGUAGE_ID, is resolved with fileUtils.getVoiceFileByName, and has its URL
     * replaced by the downloadFile result. The method then prepares the background lists and the
     * handler, and either starts or resumes audio. Any exception stops the whole build and sends
     * loader_stop.
     */
    private void manageDurations() {
        try {

            // loader_start is paired with a loader_stop on every exit: after a finished build,
            // when a session is already running, and in the catch.
            LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("loader_start"));

            Log.w(TAG, "manageDurations :: Start");

            if (!app.isSessionRunning) {

                ArrayList<MusclesGroup> checkedGroups = new ArrayList<>();

                // A new list replaces the old one, so clips from an earlier session are dropped
                // before the new ones are appended in play order.
                app.backgroundVoiceList = new ArrayList<>();

                String V_File = "";

                if (from.equals("3")) {
                    // The settings index is 0-based, so a stored 2 gives voicePosition 3. Position
                    // 10 gets its own language prefixes, and all other positions are appended
                    // after a per-language stem. With language id 1 a stored 2 gives "v03", and
                    // with language id 2 it gives "v23". A language id outside 1 to 4 leaves the
                    // prefix empty.
                    int voicePosition = app.settingsData.getVoicePosition() + 1;
                    String voicegender = "";
                    if (voicePosition == 10) {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            voicegender = "v" + voicePosition;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                            voicegender = "v30";
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                            voicegender = "v70";
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                            voicegender = "v50";
                        }
                    } else {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            voicegender = "v0" + voicePosition;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                            voicegender = "v2" + voicePosition;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                            voicegender = "v6" + voicePosition;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                            voicegender = "v4" + voicePosition;
                        }
                    }

                    // A tir_file_type of 1 selects the expert file; 0 or any other value falls
                    // back to beginner. For example, "v03" becomes "v03tir-beginner".
                    if (app.tir_file_type == 0) {
                        V_File = voicegender + "tir-beginner";
                    } else if (app.tir_file_type == 1) {
                        V_File = voicegender + "tir-expert";
                    } else {
                        V_File = voicegender + "tir-beginner";
                    }

                    VoiceAudio voiceAudio = fileUtils.getVoiceFileByName(V_File);
                    voiceAudio.setTitle(V_File);
                    // Group index 2 marks this single mode-"3" clip. The other builds use -2 for
                    // the intro, -1 for the beginning and end clips, and the muscle group id for
                    // option clips.
                    voiceAudio.setGroupIndex(2);
                    // The value returned by downloadFile replaces the URL. Later code hands it to
                    // MediaPlayer.setDataSource, MediaMetadataRetriever and new File, so it is
                    // expected to be a local path.
                    voiceAudio.setUrl(fileUtils.downloadFile(TAG, voiceAudio.getUrl()));
                    app.backgroundVoiceList.add(voiceAudio);
                    Log.e(TAG, "TimeCalculatorAsync1 :" + voiceAudio.getUrl());

                    // Picks the longer of the two background session settings, in minutes,
                    // converted to ms. For example, music 3 and sound 5 give 5 * 60 * 1000 =
                    // 300000. If the larger value is 0, as when both are 0, the time falls back to
                    // 5000 ms.
                    if (app.settingsData.getBgmusicsession() > app.settingsData.getBgsoundsession()) {
                        if (app.settingsData.getBgmusicsession() > 0) {
                            extra_time = app.settingsData.getBgmusicsession() * 60 * 1000;
                        } else {
                            extra_time = 5000;
                            // timer...with 5Seconds
                        }
                    } else if (app.settingsData.getBgmusicsession() < app.settingsData.getBgsoundsession()) {
                        if (app.settingsData.getBgsoundsession() > 0) {
                            extra_time = app.settingsData.getBgsoundsession() * 60 * 1000;
                        } else {
                            // timer...with 5Seconds
                            extra_time = 5000;
                        }

                    } else if (app.settingsData.getBgmusicsession() == app.settingsData.getBgsoundsession()) {
                        if (app.settingsData.getBgsoundsession() > 0) {
                            extra_time = app.settingsData.getBgsoundsession() * 60 * 1000;
                        } else {
                            // timer...with 5Seconds
                            extra_time = 5000;
                        }

                    }
                    // Measures the clip list on a background thread. When it posts its result it
                    // broadcasts "timer" and sets app.isSessionRunning, which playNext and
                    // startHandler wait for.
                    new TimeCalculatorAsync().execute(extra_time, repeatcountTotal);
                } else {

                    // Modes "1", "2" and any other value. The list is rebuilt from the start, so
                    // playback begins again at the first clip.
                    voicePos = 1;
                    int voicePosition = app.settingsData.getVoicePosition() + 1;
                    String start_position = "";
                    String intro_start_position = "";
                    String voicegender = "";
                    // In mode "1", positions are shifted down before use. A tension position of 3
                    // gives 4, which is above 2, so durationOFTension is 2 s; a tension position
                    // of 1 gives 2, which is kept. A relax position of 4 gives 5, and 5 - 3 = 2 s;
                    // a relax position of 2 gives 3, which is kept.
                    if (from.equals("1")) {
                        getDurationOFTension = app.settingsData.getTensionposition() + 1;
                        getDurationOfRelaxation = app.settingsData.getRelaxposition() + 1;
                        if (getDurationOFTension > 2) {
                            durationOFTension = getDurationOFTension - 2;
                        } else {
                            durationOFTension = getDurationOFTension;
                        }
                        if (getDurationOfRelaxation > 3) {
                            durationOFRelaxation = getDurationOfRelaxation - 3;
                        } else {
                            durationOFRelaxation = getDurationOfRelaxation;
                        }
                    }
                    // Mode "2" uses the positions plus one directly as seconds, so a relax
                    // position of 4 becomes a 5000 ms delay on each option clip.
                    if (from.equals("2")) {
                        getDurationOFTension = app.settingsData.getTensionposition() + 1;
                        getDurationOfRelaxation = app.settingsData.getRelaxposition() + 1;
                        durationOFTension = getDurationOFTension;
                        durationOFRelaxation = getDurationOfRelaxation;
                    }
                    // getMuscleData is parsed as a JSON array, and Gson converts each element to
                    // MusclesGroup. Malformed JSON throws JSONException, which the outer catch
                    // handles by aborting the build.
                    JSONArray muscleGroups = new JSONArray(app.settingsData.getMuscleData());

                    for (int i = 0; i < muscleGroups.length(); i++) {
                        MusclesGroup muscleGroup = new Gson().fromJson(muscleGroups.getJSONObject(i).toString(), MusclesGroup.class);
                        if (muscleGroup.isChecked()) {
                            checkedGroups.add(muscleGroup);
                        }
                    }

                    /* Get start position */
                    if ("1".equals(from)) {
                        // "pmr" or "sr" forms the middle part of the intro, beginning and end file
                        // names. A mode other than "1" or "2" is treated as "pmr".
                        start_position = "pmr";
                    } else if ("2".equals(from)) {
                        start_position = "sr";
                    } else {
                        start_position = "pmr";
                    }

                    /* Get intro position */
                    if (app.settingsData.getBeginingposition() == 0) {
                        // Beginning position 0 gives beginner, 1 gives expert, and any other value
                        // gives short. So mode "2", expert, voicePosition 3 and language 1 give
                        // "v03sr-intro-expert".
                        intro_start_position = start_position + "-intro-" + "beginner";
                    } else if (app.settingsData.getBeginingposition() == 1) {
                        intro_start_position = start_position + "-intro-" + "expert";
                    } else {
                        intro_start_position = start_position + "-intro-" + "short";
                    }
                    Log.e("languageID", PrefUtils.getInt("PREF_LANGUAGE_ID") + "");
                    /* Get voice gender type */
                    if (voicePosition == 10) {
                        // The language prefix is joined in front of the intro suffix built just
                        // above. With an unknown language id the name is the bare suffix, and the
                        // file lookup then depends on fileUtils.
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            voicegender = "v" + voicePosition + intro_start_position;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                            voicegender = "v30" + intro_start_position;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                            voicegender = "v70" + intro_start_position;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                            voicegender = "v50" + intro_start_position;
                        }
                    } else {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            voicegender = "v0" + voicePosition + intro_start_position;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                            voicegender = "v2" + voicePosition + intro_start_position;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                            voicegender = "v6" + voicePosition + intro_start_position;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                            voicegender = "v4" + voicePosition + intro_start_position;
                        }
                    }

                    /* Main intro file */
                    VoiceAudio VoiceInfoPMR = fileUtils.getVoiceFileByName(voicegender);
                    // The intro clip gets no delay here, so it keeps whatever default VoiceAudio
                    // holds.
                    VoiceInfoPMR.setTitle(voicegender);
                    VoiceInfoPMR.setGroupIndex(-2); // for intro
                    Log.e("VoiceBSound", VoiceInfoPMR.getUrl());
                    VoiceInfoPMR.setUrl(fileUtils.downloadFile(TAG, VoiceInfoPMR.getUrl()));
                    app.backgroundVoiceList.add(VoiceInfoPMR);

                    /* Set start position */
                    String intro_pmr_start_pos = "";
                    // Builds the beginning clip name from prefix + mode + "-relax-" + level, for
                    // example "v03pmr-relax-beginner". Here position 2 gives short and any value
                    // above 2 gives beginner, unlike the intro, where such values give short.
                    String intro_pmr_start_pos2 = "";
                    if (voicePosition == 10) {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            intro_pmr_start_pos = "v" + voicePosition;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                            intro_pmr_start_pos = "v30";
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                            intro_pmr_start_pos = "v70";
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                            intro_pmr_start_pos = "v50";
                        }
                    } else {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            intro_pmr_start_pos = "v0" + voicePosition;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                            intro_pmr_start_pos = "v2" + voicePosition;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                            intro_pmr_start_pos = "v6" + voicePosition;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                            intro_pmr_start_pos = "v4" + voicePosition;
                        }
                    }

                    if (from.equals("1")) {
                        intro_pmr_start_pos = intro_pmr_start_pos + "pmr";
                    } else if (from.equals("2")) {
                        intro_pmr_start_pos = intro_pmr_start_pos + "sr";
                    } else {
                        intro_pmr_start_pos = intro_pmr_start_pos + "pmr";
                    }

                    if (app.settingsData.getBeginingposition() == 0) {
                        intro_pmr_start_pos = intro_pmr_start_pos + "-relax-beginner";
                    } else if (app.settingsData.getBeginingposition() == 1) {
                        intro_pmr_start_pos = intro_pmr_start_pos + "-relax-expert";
                    } else if (app.settingsData.getBeginingposition() == 2) {
                        intro_pmr_start_pos = intro_pmr_start_pos + "-relax-short";
                    } else {
                        intro_pmr_start_pos = intro_pmr_start_pos + "-relax-beginner";
                    }

                    VoiceAudio VoiceBeginningSound = fileUtils.getVoiceFileByName(intro_pmr_start_pos);
                    VoiceBeginningSound.setTitle(intro_pmr_start_pos);
                    VoiceBeginningSound.setGroupIndex(-1);
                    VoiceBeginningSound.setUrl(fileUtils.downloadFile(TAG, VoiceBeginningSound.getUrl()));
                    app.backgroundVoiceList.add(VoiceBeginningSound);


                    // Groups and options are walked in JSON order, so the list order follows the
                    // settings order. Mode "2" adds one clip per checked option. Mode "1" adds the
                    // option clip, an optional tension clip, a "prc" clip, and an optional relax
                    // clip, so two to four clips.
                    for (MusclesGroup group : checkedGroups) {

                        for (MusclesGroup.GroupOptions option : group.getGroupoptions()) {
                            String psr_start_position = "";
                            String option_pmr = "";

                            // Three fresh random numbers are drawn for each option, including
                            // unchecked ones: ptntos is 1 to 10, prc is 1 to 6, and preint is 1 to
                            // 20, or 1 to 3 in mode "2". They choose which numbered variant of the
                            // ptn, prc and pre files is used.
                            Random random = new Random();
                            int ptntos = random.nextInt(10) + 1;
                            int prc = random.nextInt(6) + 1;
                            int preint = random.nextInt(20) + 1;
                            if (from.equals("2")) {
                                preint = random.nextInt(3) + 1;
                            }

                            if (option.isChecked()) {
                                /* for Psr start position */
                                if (voicePosition == 10) {
                                    if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                        psr_start_position = "v" + voicePosition;
                                    } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                                        psr_start_position = "v30";
                                    } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                                        psr_start_position = "v70";
                                    } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                                        psr_start_position = "v50";
                                    }
                                } else {
                                    if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                        psr_start_position = "v0" + voicePosition;
                                    } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                                        psr_start_position = "v2" + voicePosition;
                                    } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                                        psr_start_position = "v6" + voicePosition;
                                    } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                                        psr_start_position = "v4" + voicePosition;
                                    }
                                }

                                /* for  Get file ptn,pre,prc */
                                if (from.equals("1")) {
                                    // The per-option file stem comes from the option itself: the
                                    // pmr file for mode "1" and other modes, the
                                    // sequential-relaxation file for mode "2".
                                    option_pmr = psr_start_position + option.getVoicepmrfile();
                                } else if (from.equals("2")) {
                                    option_pmr = psr_start_position + option.getVociesequentiarelaxationfile();
                                } else {
                                    option_pmr = psr_start_position + option.getVoicepmrfile();
                                }


                                VoiceAudio voiceAudio = fileUtils.getVoiceFileByName(option_pmr);
                                // The clips of one option share the title group + "_" + option.
                                // forwardAudio and backwardAudio search these titles to jump from
                                // one option to another, so they only work while the titles are
                                // distinct per option.
                                voiceAudio.setTitle(group.getTitle() + "_" + option.getTitle());
                                // Integer.parseInt throws on a non-numeric group id, and the outer
                                // catch then abandons the whole build.
                                voiceAudio.setGroupIndex(Integer.parseInt(group.getIdmusclegroup()));
                                voiceAudio.setUrl(fileUtils.downloadFile(TAG, voiceAudio.getUrl()));
                                // The option clip's delay is 200 ms in mode "1" with tension
                                // checked, durationOFTension * 1000 in mode "1" otherwise, and
                                // durationOFRelaxation * 1000 in every other mode.
                                if (from.equals("1")) {
                                    if (app.settingsData.isTensionChecked()) {
                                        voiceAudio.setDelay(200);
                                    } else {
                                        voiceAudio.setDelay(durationOFTension * 1000);
                                    }
                                } else {
                                    voiceAudio.setDelay(durationOFRelaxation * 1000);
                                }
                                app.backgroundVoiceList.add(voiceAudio);

                                if (from.equals("1")) {
                                    if (voicePosition == 10) {
                                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                            // Builds the ptn file name. Numbers are zero-padded to
                                            // two digits, so ptntos 7 gives "v03ptn07" and 10
                                            // gives "v03ptn10".
                                            intro_pmr_start_pos = "v" + voicePosition;
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                                            intro_pmr_start_pos = "v30";
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                                            intro_pmr_start_pos = "v70";
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                                            intro_pmr_start_pos = "v50";
                                        } else {
                                            intro_pmr_start_pos = "";
                                        }
                                    } else {
                                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                            intro_pmr_start_pos = "v0" + voicePosition;
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                                            intro_pmr_start_pos = "v2" + voicePosition;
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                                            intro_pmr_start_pos = "v6" + voicePosition;
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                                            intro_pmr_start_pos = "v4" + voicePosition;
                                        } else {
                                            intro_pmr_start_pos = "";
                                        }
                                    }

                                    intro_pmr_start_pos = intro_pmr_start_pos + "ptn";

                                    /* for get psr number */
                                    if (ptntos < 10) {
                                        intro_pmr_start_pos = intro_pmr_start_pos + "0" + ptntos;
                                    } else {
                                        intro_pmr_start_pos = intro_pmr_start_pos + ptntos;
                                    }

                                    // This clip is downloaded only so that its length can be
                                    // measured. The copy that enters the list is VoicePTNTension,
                                    // which is resolved from the same name below.
                                    VoiceAudio VoicePTN = fileUtils.getVoiceFileByName(intro_pmr_start_pos);
                                    VoicePTN.setGroupIndex(Integer.parseInt(group.getIdmusclegroup()));
                                    VoicePTN.setUrl(fileUtils.downloadFile(TAG, VoicePTN.getUrl()));

                                    int ptn_duration = fileUtils.getDuration(VoicePTN.getUrl());

                                    intro_pmr_start_pos2 = "";
                                    if (voicePosition == 10) {
                                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                            intro_pmr_start_pos2 = "v" + voicePosition;
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                                            intro_pmr_start_pos2 = "v30";
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                                            intro_pmr_start_pos2 = "v70";
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                                            intro_pmr_start_pos2 = "v50";
                                        }
                                    } else {
                                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                            intro_pmr_start_pos2 = "v0" + voicePosition;
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                                            intro_pmr_start_pos2 = "v2" + voicePosition;
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                                            intro_pmr_start_pos2 = "v6" + voicePosition;
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                                            intro_pmr_start_pos2 = "v4" + voicePosition;
                                        }
                                    }

                                    // Builds the "pre" name with the same two-digit padding, for
                                    // example "v03pre05". In mode "1" the VoiceIntroRelax name
                                    // built later is the same string, so Pre_duration is that
                                    // clip's own length.
                                    intro_pmr_start_pos2 = intro_pmr_start_pos2 + "pre";

                                    if (preint < 10) {
                                        intro_pmr_start_pos2 = intro_pmr_start_pos2 + "0" + preint;
                                    } else {
                                        intro_pmr_start_pos2 = intro_pmr_start_pos2 + preint;
                                    }

                                    VoiceAudio VoicePre = fileUtils.getVoiceFileByName(intro_pmr_start_pos2);
                                    VoicePre.setGroupIndex(Integer.parseInt(group.getIdmusclegroup()));
                                    VoicePre.setUrl(fileUtils.downloadFile(TAG, VoicePre.getUrl()));

                                    int Pre_duration = fileUtils.getDuration(VoicePre.getUrl());

                                    /*for PTN*/
                                    if (app.settingsData.isTensionChecked()) {
                                        // The ptn clip is added only when tension is checked, and
                                        // its delay fills up the tension time. With 5 s of tension
                                        // (5000 ms), a 3200 ms clip gives 1800, a 4500 ms clip
                                        // leaves 500, which is raised to 1000, and a 6000 ms clip
                                        // gives the full 5000.
                                        int stDuration = durationOFTension * 1000;
                                        String voiceintro_pmr_start_pos = "";
                                        if (voicePosition == 10) {
                                            if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                                voiceintro_pmr_start_pos = "v" + voicePosition;
                                            } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                                                voiceintro_pmr_start_pos = "v30";
                                            } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                                                voiceintro_pmr_start_pos = "v70";
                                            } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                                                voiceintro_pmr_start_pos = "v50";
                                            }
                                        } else {
                                            if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                                voiceintro_pmr_start_pos = "v0" + voicePosition;
                                            } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                                                voiceintro_pmr_start_pos = "v2" + voicePosition;
                                            } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                                                voiceintro_pmr_start_pos = "v6" + voicePosition;
                                            } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                                                voiceintro_pmr_start_pos = "v4" + voicePosition;
                                            }
                                        }

                                        voiceintro_pmr_start_pos = voiceintro_pmr_start_pos + "ptn";

                                        /* for get psr number */
                                        if (ptntos < 10) {
                                            voiceintro_pmr_start_pos = voiceintro_pmr_start_pos + "0" + ptntos;
                                        } else {
                                            voiceintro_pmr_start_pos = voiceintro_pmr_start_pos + ptntos;
                                        }

                                        VoiceAudio VoicePTNTension = fileUtils.getVoiceFileByName(voiceintro_pmr_start_pos);
                                        VoicePTNTension.setTitle(group.getTitle() + "_" + option.getTitle());
                                        VoicePTNTension.setGroupIndex(Integer.parseInt(group.getIdmusclegroup()));
                                        VoicePTNTension.setUrl(fileUtils.downloadFile(TAG, VoicePTNTension.getUrl()));

                                        if (ptn_duration > stDuration) {
                                            VoicePTNTension.setDelay(stDuration);
                                        } else {
                                            int tnDuration = stDuration - ptn_duration;
                                            if (tnDuration > 1000) {
                                                VoicePTNTension.setDelay(tnDuration);
                                                Log.e("PTNDelay", "stDuration : " + stDuration + " - tnDuration : " + ptn_duration + " = " + VoicePTNTension.getDelay());
                                            } else {
                                                // timer..1 Sec
                                                VoicePTNTension.setDelay(1000);
                                            }

                                        }

                                        app.backgroundVoiceList.add(VoicePTNTension);
                                    }
                                    String start_position1 = "";
                                    String option_pmr2 = "";
                                    if (voicePosition == 10) {
                                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                            start_position1 = "v" + voicePosition;
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                                            start_position1 = "v30";
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                                            start_position1 = "v70";
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                                            start_position1 = "v50";
                                        }
                                    } else {
                                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                            start_position1 = "v0" + voicePosition;
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                                            start_position1 = "v2" + voicePosition;
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                                            start_position1 = "v6" + voicePosition;
                                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                                            start_position1 = "v4" + voicePosition;
                                        }
                                    }
                                    // The prc number is not padded, so prc 4 gives "v03prc4".
                                    option_pmr2 = start_position1 + "prc" + prc;

                                    /*for PRc*/
                                    VoiceAudio VoicePRc = fileUtils.getVoiceFileByName(option_pmr2);
                                    VoicePRc.setTitle(group.getTitle() + "_" + option.getTitle());
                                    VoicePRc.setGroupIndex(Integer.parseInt(group.getIdmusclegroup()));
                                    VoicePRc.setUrl(fileUtils.downloadFile(TAG, VoicePRc.getUrl()));

                                    // With relax checked the prc clip waits only 200 ms, because
                                    // the relax clip added next carries the relaxation time.
                                    // Otherwise the prc clip carries that time itself, with a
                                    // floor of 1000 ms.
                                    if (app.settingsData.isRelaxChecked()) {
                                        VoicePRc.setDelay(200);
                                    } else {
                                        int prcDuration = durationOFRelaxation * 1000;
                                        if (prcDuration < 1000) {
                                            prcDuration = 1000;
                                        }
                                        VoicePRc.setDelay(prcDuration);
                                    }
                                    app.backgroundVoiceList.add(VoicePRc);

                                    /* for Relaxcase */
                                    if (app.settingsData.isRelaxChecked()) {
                                        // The relax clip's delay is the relaxation time minus its
                                        // own length, with 1000 ms as the floor. For 3 s (3000
                                        // ms), a 1500 ms clip gives 1500, a 2500 ms clip gives
                                        // 500, which is raised to 1000, and a 4000 ms clip gives
                                        // 1000.
                                        int preDuration = durationOFRelaxation * 1000;
                                        if (preDuration < 1000) {
                                            preDuration = 1000;
                                        }
                                        if (Pre_duration <= preDuration) {
                                            int different = preDuration - Pre_duration;
                                            if (different > 1000) {
                                                // timer....diffrent
                                                preDuration = different;
                                            } else {
                                                preDuration = 1000;
                                            }
                                        } else {
                                            preDuration = 1000;
                                        }

                                        option_pmr2 = "";
                                        if (voicePosition == 10) {
                                            if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                                option_pmr2 = "v" + voicePosition;
                                            } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                                                option_pmr2 = "v30";
                                            } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                                                option_pmr2 = "v70";
                                            } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                                                option_pmr2 = "v50";
                                            }
                                        } else {
                                            if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                                                option_pmr2 = "v0" + voicePosition;
                                            } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                                                option_pmr2 = "v2" + voicePosition;
                                            } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                                                option_pmr2 = "v6" + voicePosition;
                                            } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                                                option_pmr2 = "v4" + voicePosition;
                                            }
                                        }

                                        if (from.equals("1")) {
                                            option_pmr2 = option_pmr2 + "p";
                                        } else if (from.equals("2")) {
                                            option_pmr2 = option_pmr2 + "s";
                                        } else {
                                            option_pmr2 = option_pmr2 + "p";
                                        }

                                        // The name is prefix + "p" + "re" + two-digit number,
                                        // matching the pre name measured above.
                                        option_pmr2 = option_pmr2 + "re";

                                        if (preint < 10) {
                                            option_pmr2 = option_pmr2 + "0" + preint;
                                        } else {
                                            option_pmr2 = option_pmr2 + preint;
                                        }

                                        VoiceAudio VoiceIntroRelax = fileUtils.getVoiceFileByName(option_pmr2);
                                        VoiceIntroRelax.setTitle(group.getTitle() + "_" + option.getTitle());
                                        VoiceIntroRelax.setGroupIndex(Integer.parseInt(group.getIdmusclegroup()));
                                        VoiceIntroRelax.setUrl(fileUtils.downloadFile(TAG, VoiceIntroRelax.getUrl()));
                                        VoiceIntroRelax.setDelay(preDuration);
                                        app.backgroundVoiceList.add(VoiceIntroRelax);
                                    }

                                }
                            }
                        }
                    }

                    /* last voice File */
                    String End_VoicePosition = "";
                    // The end clip is built from mode + "-end-" + level. Ending position 0 gives
                    // beginner, 1 expert, 2 short, 3 long, and any other value sleep, for example
                    // "v03pmr-end-long".
                    if (from.equals("1")) {
                        End_VoicePosition = End_VoicePosition + "pmr";
                    } else if (from.equals("2")) {
                        End_VoicePosition = End_VoicePosition + "sr";
                    } else {
                        End_VoicePosition = End_VoicePosition + "pmr";
                    }
                    End_VoicePosition = End_VoicePosition + "-end-";
                    if (app.settingsData.getEndingposition() == 0) {
                        End_VoicePosition = End_VoicePosition + "beginner";
                    } else if (app.settingsData.getEndingposition() == 1) {
                        End_VoicePosition = End_VoicePosition + "expert";
                    } else if (app.settingsData.getEndingposition() == 2) {
                        End_VoicePosition = End_VoicePosition + "short";
                    } else if (app.settingsData.getEndingposition() == 3) {
                        End_VoicePosition = End_VoicePosition + "long";
                    } else {
                        End_VoicePosition = End_VoicePosition + "sleep";
                    }

                    String intro_start_posi = "";
                    if (voicePosition == 10) {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            intro_start_posi = "v" + voicePosition;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                            intro_start_posi = "v30";
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                            intro_start_posi = "v70";
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                            intro_start_posi = "v50";
                        }
                    } else {
                        if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 1) {
                            intro_start_posi = "v0" + voicePosition;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 2) {
                            intro_start_posi = "v2" + voicePosition;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 3) {
                            intro_start_posi = "v6" + voicePosition;
                        } else if (PrefUtils.getInt("PREF_LANGUAGE_ID") == 4) {
                            intro_start_posi = "v4" + voicePosition;
                        }
                    }
                    intro_start_position = intro_start_posi + End_VoicePosition;

                    VoiceAudio voiceAudio1 = fileUtils.getVoiceFileByName(intro_start_position);
                    voiceAudio1.setTitle(intro_start_position);
                    voiceAudio1.setGroupIndex(-1);
                    voiceAudio1.setUrl(fileUtils.downloadFile(TAG, voiceAudio1.getUrl()));
                    // The end clip is followed by a fixed 5 s wait before onCompletion finds the
                    // list exhausted.
                    voiceAudio1.setDelay(5 * 1000);
                    Log.e("URRRL", fileUtils.downloadFile(TAG, voiceAudio1.getUrl()));
                    app.backgroundVoiceList.add(voiceAudio1);

                    // The repeat setting is 0-based, so a stored 2 plays the full list three
                    // times.
                    repeatcountTotal = app.settingsData.getRepeatposition() + 1;

                    // Same selection as in mode "3": the longer session setting in ms, or 5000
                    // when that value is not positive.
                    if (app.settingsData.getBgmusicsession() > app.settingsData.getBgsoundsession()) {
                        if (app.settingsData.getBgmusicsession() > 0) {
                            extra_time = app.settingsData.getBgmusicsession() * 60 * 1000;
                        } else {
                            // timer...with 5Seconds
                            extra_time = 5000;
                        }

                    } else if (app.settingsData.getBgmusicsession() < app.settingsData.getBgsoundsession()) {
                        if (app.settingsData.getBgsoundsession() > 0) {
                            extra_time = app.settingsData.getBgsoundsession() * 60 * 1000;
                        } else {
                            // timer...with 5Seconds
                            extra_time = 5000;
                        }
                    } else if (app.settingsData.getBgmusicsession() == app.settingsData.getBgsoundsession()) {

                        if (app.settingsData.getBgsoundsession() > 0) {
                            extra_time = app.settingsData.getBgsoundsession() * 60 * 1000;

                        } else {
                            // timer...with 5 Seconds
                            extra_time = 5000;
                        }
                    }

                    Log.e("extra_time", extra_time + "");

                    // set time
                    if (!app.isSessionRunning) {
                        // The measurement runs only for builds; the enclosing guard already
                        // ensures no session was running when the build began.
                        new TimeCalculatorAsync().execute(extra_time, repeatcountTotal);
                    }
                }
                // totalDelay is only logged; the timed total that the app uses comes from
                // TimeCalculatorAsync.
                int totalDelay = 0;
                for (int i = 0; i < app.backgroundVoiceList.size(); i++) {
                    Log.e("DelayCount", app.backgroundVoiceList.get(i).getTitle() + " : " + app.backgroundVoiceList.get(i).getUrl() + " : " + app.backgroundVoiceList.get(i).getDelay());
                    totalDelay += app.backgroundVoiceList.get(i).getDelay();
                    Log.e("DelayTotal", totalDelay + "");
                }

                // Each background music and sound entry is replaced in place with the downloadFile
                // result, so initAudioPlayer later reads those values as data sources.
                for (int i = 0; i < app.backgroundMusicList.size(); i++) {
                    BGMusicAudio backgroundMusic = app.backgroundMusicList.get(i);
                    backgroundMusic.audio = fileUtils.downloadFile(TAG, backgroundMusic.audio);
                    app.backgroundMusicList.set(i, backgroundMusic);
                }

                for (int i = 0; i < app.backgroundSoundList.size(); i++) {
                    BGMusicAudio backgroundSound = app.backgroundSoundList.get(i);
                    backgroundSound.audio = fileUtils.downloadFile(TAG, backgroundSound.audio);
                    app.backgroundSoundList.set(i, backgroundSound);
                }

                LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("loader_stop"));

                Log.w(TAG, "manageDurations :: Complete");

                // Bound to the main looper, so playNext and the MediaPlayer calls inside it run on
                // the main thread. When a session is already running these assignments are
                // skipped, and the handler and runnable from the earlier build stay in use.
                handler = new Handler(Looper.getMainLooper());
                runnable = this::playNext;
            } else {
                LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("loader_stop"));
            }

            // Control reaches this point both after a build and when a session is already running;
            // only isclick1 decides between building new players and resuming the current ones.
            if (isclick1) {
                startAudio();
            } else {
                resumeAudio();
            }
        } catch (Exception e) {
            // Covers JSON errors, bad group ids, failed lookups and a null mode. The loader is
            // closed, and no audio is started.
            e.printStackTrace();
            LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("loader_stop"));
        }

    }

    /**
     * Plays the clip at voicePos - 1 on a new player and tells listeners with "filePlay". The
     * player is prepared asynchronously and started only while app.isSessionRunning is true;
     * otherwise it holds just a data source. When voicePos is beyond the list, or any step throws,
     * the method broadcasts session_end with timer "0" and marks the session stopped.
     */
    public void playNext() {
        try {
            if (voicePos <= app.backgroundVoiceList.size()) {

                VoiceAudio voiceAudio = app.backgroundVoiceList.get(voicePos - 1);
                voiceAudio.setPlayed(true);
                Log.w("Playing", "Playing :: " + voiceAudio.getTitle() + " :==: " + voiceAudio.getUrl() + " :==: " + voicePos);

                mURL = voiceAudio.getUrl();
                // mURL, mDuration and mDelay are refreshed here so that other code reading the
                // statics sees the clip now loading.
                mDuration = fileUtils.getDuration(mURL);
                mDelay = voiceAudio.getDelay();

                // Each call creates a new player. The previous one has already been released in
                // onCompletion, which leaves the field null between clips.
                VoiceListMediaPlayer = new MediaPlayer();
                VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());

                if (app.isSessionRunning) {
                    VoiceListMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });

                    VoiceListMediaPlayer.prepareAsync(); // prepare async to not block main thread
                }

                // Chains playback: when this clip ends, onCompletion picks the next position and
                // schedules this method again.
                VoiceListMediaPlayer.setOnCompletionListener(this);

                LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("filePlay"));

            } else {
                // timer finished
                LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                app.isSessionRunning = false;
            }
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
            app.isSessionRunning = false;
        }
    }

    /**
     * Stops, resets and releases each of the five players that is non-null, then nulls its field.
     * Other code that reads these statics sees null afterwards.
     */
    public void SetPlayerNull() {
        if (VoiceListMediaPlayer != null) {
            VoiceListMediaPlayer.stop();
            VoiceListMediaPlayer.reset();
            VoiceListMediaPlayer.release();
            VoiceListMediaPlayer = null;
        }
        if (MusicListMediaPlayer1 != null) {
            MusicListMediaPlayer1.stop();
            MusicListMediaPlayer1.reset();
            MusicListMediaPlayer1.release();
            MusicListMediaPlayer1 = null;
        }
        if (MusicListMediaPlayer2 != null) {
            MusicListMediaPlayer2.stop();
            MusicListMediaPlayer2.reset();
            MusicListMediaPlayer2.release();
            MusicListMediaPlayer2 = null;
        }

        if (SoundListMediaPlayer != null) {
            SoundListMediaPlayer.stop();
            SoundListMediaPlayer.reset();
            SoundListMediaPlayer.release();
            SoundListMediaPlayer = null;
        }

        if (SoundListMediaPlayer2 != null) {
            SoundListMediaPlayer2.stop();
            SoundListMediaPlayer2.reset();
            SoundListMediaPlayer2.release();
            SoundListMediaPlayer2 = null;
        }


    }

    /**
     * Called when a voice clip ends. With both background sessions at 0, the end of the last clip
     * on the last pass ends the session after 5 s. On the last pass voicePos advances and the next
     * clip is scheduled after the finished clip's delay. If the list is exhausted instead, timers
     * stop the music and sound. On earlier passes the position wraps to 1 at the end of the list,
     * increments repeatcount, and schedules using the delay of the clip about to play.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        // The finished player is released before anything is scheduled, so during the gap
        // VoiceListMediaPlayer is null. pauseAudio uses that null to tell that a pause fell
        // between clips.
        if (VoiceListMediaPlayer != null) {
            VoiceListMediaPlayer.stop();
            VoiceListMediaPlayer.reset();
            VoiceListMediaPlayer.release();
            VoiceListMediaPlayer = null;
        }


        if (app.settingsData.getBgmusicsession() == 0 && app.settingsData.getBgsoundsession() == 0) {
            if (voicePos == app.backgroundVoiceList.size() && repeatcount == repeatcountTotal) {
                // No background session is configured, so a 5 s timer alone ends the session and
                // frees all players. The early return skips the advance logic below.
                new CountDownTimer(5 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                        SetPlayerNull();
                    }
                }.start();
                return;


            }
        }
        if (repeatcount == repeatcountTotal) {
            Log.e("voicePosC", (voicePos - 1) + " new2 =>  " + app.backgroundVoiceList.size());
            if (voicePos - 1 <= app.backgroundVoiceList.size()) {
                Log.e("TimeLog", "VoicePos : " + (voicePos - 1) + " : " + app.backgroundVoiceList.get(voicePos - 1).getTitle() + " : " + app.backgroundVoiceList.get(voicePos - 1).getUrl() + " : " + app.backgroundVoiceList.get(voicePos - 1).getDelay());
                // After the increment, voicePos - 2 is the clip that just finished. For example,
                // finishing clip 3 (voicePos 3) moves voicePos to 4 and waits for clip index 2's
                // delay before playNext plays index 3.
                voicePos += 1;
                isMinus = true;
                if (voicePos <= app.backgroundVoiceList.size()) {
                    Log.e("voicePosC", (voicePos - 2) + "  =>  " + app.backgroundVoiceList.size());
                    startHandler(app.backgroundVoiceList.get(voicePos - 2).getDelay()); // repeat timer
                } else {
                    // The list is done, so the background music is left to play for its session
                    // length, or 5 s when that is 0. The timed branch stops the first non-null
                    // music slot, broadcasts session_end and frees every player. The 5 s branch
                    // releases only slot 1 and sends nothing.
                    int musicSessionMillis = app.settingsData.getBgmusicsession() * 60 * 1000;
                    Log.e("voicePosC", musicSessionMillis + "  =>  ");
                    if (musicSessionMillis > 0) {
                        new CountDownTimer(musicSessionMillis, 1000) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                if (MusicListMediaPlayer1 != null) {
                                    MusicListMediaPlayer1.stop();
                                    destroyMediaPlayer(MusicListMediaPlayer1);
                                } else if (MusicListMediaPlayer2 != null) {
                                    MusicListMediaPlayer2.stop();
                                    destroyMediaPlayer(MusicListMediaPlayer2);
                                }
                                // stop the audio player
                                MusicListMediaPlayer1 = null;
                                MusicListMediaPlayer2 = null;
                                LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));

                                SetPlayerNull();
                            }

                        }.start();
                    } else {
                        // timer...with 5Seconds
                        new CountDownTimer(5 * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                if (MusicListMediaPlayer1 != null) {
                                    MusicListMediaPlayer1.stop();
                                    destroyMediaPlayer(MusicListMediaPlayer1);
                                }
                                MusicListMediaPlayer1 = null;
                            }
                        }.start();
                    }

                    // The same handling for the background sound. When both sessions are positive,
                    // each timer broadcasts session_end on its own finish.
                    int soundSessionMillis = app.settingsData.getBgsoundsession() * 60 * 1000;
                    if (soundSessionMillis > 0) {
                        new CountDownTimer(soundSessionMillis, 1000) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                if (SoundListMediaPlayer != null) {
                                    SoundListMediaPlayer.stop();
                                    destroyMediaPlayer(SoundListMediaPlayer);
                                } else if (SoundListMediaPlayer2 != null) {
                                    SoundListMediaPlayer2.stop();
                                    destroyMediaPlayer(SoundListMediaPlayer2);
                                }
                                // stop the audio player
                                SoundListMediaPlayer = null;
                                SoundListMediaPlayer2 = null;
                                LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));

                                SetPlayerNull();
                            }
                        }.start();
                    } else {
                        // timer...with 5 Seconds
                        new CountDownTimer(5 * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                if (SoundListMediaPlayer != null) {
                                    SoundListMediaPlayer.stop();
                                    destroyMediaPlayer(SoundListMediaPlayer);
                                }
                                SoundListMediaPlayer = null;
                            }
                        }.start();
                    }
                    // The session is marked stopped while the background timers are still running,
                    // so startHandler stops scheduling any further playNext.
                    app.isSessionRunning = false;

                }
            } else {
                LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                app.isSessionRunning = false;
            }
        } else {
            // playsame
            Log.e("voicePosC", " finish =>  ");
            // Earlier pass: at the last clip the position wraps to 1 and the pass count rises.
            // With 10 clips and repeatcount 1 of 2, finishing clip 10 sets voicePos to 1 and
            // repeatcount to 2, and the wait is clip index 0's delay.
            if (voicePos == app.backgroundVoiceList.size()) {
                voicePos = 1;
                repeatcount++;
            } else {
                voicePos += 1;
            }
            startHandler(app.backgroundVoiceList.get(voicePos - 1).getDelay()); // repeat timer
        }
        // Records the gap that is about to run, so that resumeAudio can continue it after a pause.
        // At the first position or the last one the previous value is kept. With voicePos 4,
        // delayMillis becomes the delay of clip index 2.
        if (voicePos > 1 && voicePos < app.backgroundVoiceList.size()) {
            delayMillis = app.backgroundVoiceList.get(voicePos - 2).getDelay();
        }
    }

    /**
     * Replaces any pending playNext with one posted after delay ms, but only while a session is
     * running. Handler treats a negative delay as zero, so an overdue resume plays at once.
     */
    private void startHandler(long delay) {
        if (app.isSessionRunning) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, delay);
        }
    }

    /**
     * Builds the three players only while music slot 1 is empty, so a second call is a no-op. Each
     * player is prepared synchronously. An empty music, sound or voice list throws an index error;
     * that is not an IOException, so it passes through startAudio to the catch in manageDurations.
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

                // Reads the sound file's duration metadata for the log. A file without that key
                // makes Long.parseLong throw, which also reaches manageDurations' catch.
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(app.backgroundSoundList.get(S_POSITION).audio);
                long S_timeint = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                metaRetriever.release();
                Log.e("MTiming", S_timeint + "");

                VoiceListMediaPlayer = new MediaPlayer();
                // This first volume comes from app.main_voice_vol; startAudio overwrites it
                // straight away from PREF_MAIN_VOICE_VOL.
                VoiceListMediaPlayer.setVolume(app.main_voice_vol / 100.0f, app.main_voice_vol / 100.0f);
                VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                // The first clip is loaded while voicePos stays at 1, so its completion advances
                // to position 2 like any other clip.
                app.backgroundVoiceList.get(0).setPlayed(true);
                Log.e("V_POSITION", V_POSITION + "");

                VoiceListMediaPlayer.setDataSource(app.backgroundVoiceList.get(0).getUrl());
                VoiceListMediaPlayer.prepare();
                VoiceListMediaPlayer.setOnCompletionListener(this);
                mURL = app.backgroundVoiceList.get(0).getUrl();
                Log.e("VoiceBSound1", "URL ::  " + app.backgroundVoiceList.get(0).getUrl());
                mDuration = fileUtils.getDuration(app.backgroundVoiceList.get(0).getUrl());
                mDelay = app.backgroundVoiceList.get(0).getDelay();
                Log.e("DelayCcc", mDelay + " ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the players if needed, then applies the saved volumes and starts them. Saved volumes
     * are percentages scaled to 0 to 1, so 80 becomes 0.8f. The session is marked running only
     * when a voice player exists; TimeCalculatorAsync also sets the flag when its total arrives.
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
     * Pauses every background player and saves its position. If a voice clip exists it is paused
     * and its position saved. If none exists, playback is in a gap between clips, so the pause
     * time is noted and the pending playNext is cancelled.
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
            // The flag is only set to true in this branch. A loaded voice clip that is not playing
            // leaves the value from the previous pause unchanged.
            if (VoiceListMediaPlayer.isPlaying()) {
                isMediaPlayingBeforePause = true;
            }
        } else {
            // no voice clip loaded: the pending delay is paused instead
            isMediaPlayingBeforePause = false;
            // The moment of pause is saved so that resumeAudio can subtract how long the pause
            // lasted from delayMillis.
            pauseMillis = System.currentTimeMillis();
            handler.removeCallbacks(runnable);
        }

        if (VoiceListMediaPlayer != null) {
            VoiceListMediaPlayer.pause();
            voicePausedPosition = VoiceListMediaPlayer.getCurrentPosition();
        }

    }

    /**
     * Restarts any background player that is not playing, drops the current voice clip, and moves
     * to a later clip. The target is found through the shared option titles: the search finds the
     * last index carrying a chosen title, and playback starts at the entry after it. Near the end
     * of the list the current or last clip is replayed instead. forward_duration receives the time
     * before the new clip.
     */
    public void forwardAudio() {

        if (MusicListMediaPlayer1 != null && !MusicListMediaPlayer1.isPlaying()) {
            MusicListMediaPlayer1.start();
        }
        if (SoundListMediaPlayer != null && !SoundListMediaPlayer.isPlaying()) {
            SoundListMediaPlayer.start();
        }
        if (MusicListMediaPlayer2 != null && !MusicListMediaPlayer2.isPlaying()) {
            MusicListMediaPlayer2.start();
        }
        if (SoundListMediaPlayer2 != null && !SoundListMediaPlayer2.isPlaying()) {
            SoundListMediaPlayer2.start();
        }
        if (VoiceListMediaPlayer != null) {
            VoiceListMediaPlayer.stop();
            VoiceListMediaPlayer.reset();
            VoiceListMediaPlayer.release();
            VoiceListMediaPlayer = null;
        }
        if (voicePos < app.backgroundVoiceList.size()) {
            skipforward = 0;
            // At the first two positions no title search is done; forward plays index voicePos,
            // which is the clip after the current one.
            if (voicePos == 1) {
                forward();
            } else if (voicePos == 2) {
                forward();
            } else if (voicePos < app.backgroundVoiceList.size() - 4) {
                String voiceTitle = app.backgroundVoiceList.get(voicePos).getTitle();
                // When onCompletion has already advanced voicePos, it is lowered once for each
                // clip that carries the next clip's title, before the target title is read.
                if (isMinus) {
                    for (int i = 0; i < app.backgroundVoiceList.size(); i++) {
                        String getTitle = app.backgroundVoiceList.get(i).getTitle();
                        if (getTitle.equals(voiceTitle)) {
                            voicePos = voicePos - 1;
                        }
                    }
                    isMinus = false;
                }

                // Looks two entries ahead of the next clip and jumps past the last clip with that
                // title. With 20 clips, voicePos 6 and indices 6 to 9 sharing the title at index
                // 8, the search ends at 9. voicePos becomes 10, and forward plays index 10.
                String getnextTitle = app.backgroundVoiceList.get(voicePos + 2).getTitle();

                for (int i = 0; i < app.backgroundVoiceList.size(); i++) {
                    String getTitle = app.backgroundVoiceList.get(i).getTitle();
                    if (getTitle.equals(getnextTitle)) {
                        skipforward = i;
                    }
                }
                voicePos = skipforward + 1;
                forward();
            } else if (app.backgroundVoiceList.size() - voicePos > 1) {

                // Closer to the end, the jump goes past the run of clips titled like index
                // voicePos + 1. With 20 clips, voicePos 17 and indices 18 and 19 sharing a title,
                // voicePos becomes 20. forward then steps back and plays index 19.
                String voiceTitle = app.backgroundVoiceList.get(voicePos + 1).getTitle();
                for (int i = 0; i < app.backgroundVoiceList.size(); i++) {
                    String getTitle = app.backgroundVoiceList.get(i).getTitle();
                    if (getTitle.equals(voiceTitle)) {
                        skipforward = i;
                    }
                }
                voicePos = skipforward + 1;
                forward();

            } else {
                try {
                    // With one clip left after the current one, the current clip (index voicePos -
                    // 1) restarts from the beginning, and voicePos is left unchanged.
                    VoiceAudio voiceAudio = app.backgroundVoiceList.get(voicePos - 1);
                    voiceAudio.setPlayed(true);

                    mURL = voiceAudio.getUrl();
                    mDuration = fileUtils.getDuration(mURL);
                    mDelay = voiceAudio.getDelay();

                    VoiceListMediaPlayer = new MediaPlayer();
                    VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                    VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());
                    VoiceListMediaPlayer.prepare();

                    // Elapsed time before the replayed clip is the sum of the length plus delay of
                    // every earlier clip.
                    int duration = 0;
                    for (int i = 0; i < voicePos - 1; i++) {
                        duration = duration + fileUtils.getDuration(app.backgroundVoiceList.get(i).getUrl()) + app.backgroundVoiceList.get(i).getDelay();
                    }

                    forward_duration = duration;

                    VoiceListMediaPlayer.setOnCompletionListener(this);
                    if (app.isSessionRunning) {
                        VoiceListMediaPlayer.start();
                    }

                } catch (Exception e) {
                    LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                    app.isSessionRunning = false;
                }

            }

        } else {
            // At the last position the last clip is replayed. A voicePos beyond the list only
            // releases the voice player.
            if (voicePos == app.backgroundVoiceList.size()) {
                try {
                    VoiceAudio voiceAudio = app.backgroundVoiceList.get(voicePos - 1);
                    voiceAudio.setPlayed(true);

                    mURL = voiceAudio.getUrl();
                    mDuration = fileUtils.getDuration(mURL);
                    mDelay = voiceAudio.getDelay();

                    VoiceListMediaPlayer = new MediaPlayer();
                    VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                    VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());
                    VoiceListMediaPlayer.prepare();

                    int duration = 0;
                    for (int i = 0; i < voicePos - 1; i++) {
                        duration = duration + fileUtils.getDuration(app.backgroundVoiceList.get(i).getUrl()) + app.backgroundVoiceList.get(i).getDelay();
                    }

                    forward_duration = duration;
                    VoiceListMediaPlayer.setOnCompletionListener(this);
                    if (app.isSessionRunning) {
                        VoiceListMediaPlayer.start();
                    }
                } catch (Exception e) {
                    LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                    app.isSessionRunning = false;
                }

            }

        }
    }

    /**
     * Plays the clip after the current one (0-based index voicePos) and then increments voicePos,
     * so the 1-based position again names the playing clip. At voicePos equal to the list size it
     * first steps back one, so the last clip is replayed and not read past the end.
     */
    private void forward() {
        try {
            if (voicePos <= app.backgroundVoiceList.size()) {
                if (voicePos == app.backgroundVoiceList.size()) {
                    voicePos = voicePos - 1;
                }

                VoiceAudio voiceAudio = app.backgroundVoiceList.get(voicePos);
                voiceAudio.setPlayed(true);
                Log.e("voicePos2", voicePos + "");

                mURL = voiceAudio.getUrl();
                mDuration = fileUtils.getDuration(mURL);
                mDelay = voiceAudio.getDelay();

                VoiceListMediaPlayer = new MediaPlayer();
                VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());
                Log.e("ForwardPlay", voiceAudio.getUrl() + " : " + voiceAudio.getDelay());
                VoiceListMediaPlayer.prepare();

                int duration = 0;
                // Every earlier clip is marked played, and forward_duration becomes their total
                // length plus delays.
                for (int i = 0; i < voicePos; i++) {
                    app.backgroundVoiceList.get(i).setPlayed(true);
                    duration = duration + fileUtils.getDuration(app.backgroundVoiceList.get(i).getUrl()) + app.backgroundVoiceList.get(i).getDelay();
                }
                forward_duration = duration;
                VoiceListMediaPlayer.setOnCompletionListener(this);
                if (app.isSessionRunning) {
                    VoiceListMediaPlayer.start();
                }
                voicePos = voicePos + 1;
            } else {
                LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                app.isSessionRunning = false;
            }
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
            app.isSessionRunning = false;
        }

    }

    /**
     * Restarts any background player that is not playing, drops the current voice clip, and moves
     * back to the first clip that carries an earlier title. Clips before the new position are
     * marked unplayed, and backward_duration receives their total time. A failure while loading
     * ends the session.
     */
    public void backwardAudio() {

        if (MusicListMediaPlayer1 != null && !MusicListMediaPlayer1.isPlaying()) {
            MusicListMediaPlayer1.start();
        }
        if (SoundListMediaPlayer != null && !SoundListMediaPlayer.isPlaying()) {
            SoundListMediaPlayer.start();
        }
        if (MusicListMediaPlayer2 != null && !MusicListMediaPlayer2.isPlaying()) {
            MusicListMediaPlayer2.start();
        }
        if (SoundListMediaPlayer2 != null && !SoundListMediaPlayer2.isPlaying()) {
            SoundListMediaPlayer2.start();
        }
        if (VoiceListMediaPlayer != null) {
            VoiceListMediaPlayer.stop();
            VoiceListMediaPlayer.reset();
            VoiceListMediaPlayer.release();
            VoiceListMediaPlayer = null;
        }

        // Beyond position 5 the target is the title three entries back (index voicePos - 4). When
        // voicePos - 2 is not below the list size, only the voice player has been released.
        if (voicePos > 5) {

            if (voicePos - 2 < app.backgroundVoiceList.size()) {
                String voiceTitle = app.backgroundVoiceList.get(voicePos - 4).getTitle();
                ArrayList<Integer> backArrayList = new ArrayList<>();

                for (int i = 1; i < app.backgroundVoiceList.size(); i++) {
                    String getTitle = app.backgroundVoiceList.get(i).getTitle();
                    if (getTitle.equals(voiceTitle)) {
                        backArrayList.add(i);
                    }
                }
                // The search starts at index 1, so a title shared with index 0 resolves to its
                // next occurrence. With voicePos 9 and indices 4 to 7 sharing index 5's title,
                // voicePos becomes 4, index 4 plays, and voicePos is then 5.
                voicePos = backArrayList.get(0);

                try {
                    VoiceAudio voiceAudio1;
                    if (app.backgroundVoiceList.size() - voicePos > 1) {
                        voiceAudio1 = app.backgroundVoiceList.get(voicePos);
                        voiceAudio1.setPlayed(true);
                        Log.e("voicePos3", voicePos + "");

                        mURL = voiceAudio1.getUrl();
                        mDuration = fileUtils.getDuration(mURL);
                        mDelay = voiceAudio1.getDelay();

                        VoiceListMediaPlayer = new MediaPlayer();
                        VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                        VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                        VoiceListMediaPlayer.setDataSource(voiceAudio1.getUrl());
                        VoiceListMediaPlayer.prepare();

                        int duration = 0;
                        // Clips 0 to voicePos - 1 are marked unplayed, and their lengths plus
                        // delays add up to backward_duration.
                        for (int i = 0; i <= voicePos - 1; i++) {
                            app.backgroundVoiceList.get(i).setPlayed(false);
                            duration = duration + fileUtils.getDuration(app.backgroundVoiceList.get(i).getUrl()) + app.backgroundVoiceList.get(i).getDelay();
                        }
                        backward_duration = duration;
                        VoiceListMediaPlayer.setOnCompletionListener(this);
                        if (app.isSessionRunning) {
                            VoiceListMediaPlayer.start();
                        }
                        voicePos = voicePos + 1;
                    } else {
                        LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                        app.isSessionRunning = false;
                    }

                } catch (Exception e) {
                    LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                    app.isSessionRunning = false;
                }

            }

        } else {
            try {
                VoiceAudio voiceAudio;
                // At positions 1 to 5, with more than one clip after the current one, the current
                // clip's own title is searched. This normally restarts the current option from its
                // first clip.
                if (app.backgroundVoiceList.size() - voicePos > 1) {

                    String voiceTitle = app.backgroundVoiceList.get(voicePos - 1).getTitle();
                    ArrayList<Integer> backArrayList = new ArrayList<>();

                    for (int i = 0; i < app.backgroundVoiceList.size(); i++) {
                        String getTitle = app.backgroundVoiceList.get(i).getTitle();
                        if (getTitle.equals(voiceTitle)) {
                            backArrayList.add(i);
                        }
                    }
                    voicePos = backArrayList.get(0);
                    Log.e("voicePos4", voicePos + "");


                    voiceAudio = app.backgroundVoiceList.get(voicePos);
                    voiceAudio.setPlayed(true);

                    mURL = voiceAudio.getUrl();
                    mDuration = fileUtils.getDuration(mURL);
                    mDelay = voiceAudio.getDelay();

                    VoiceListMediaPlayer = new MediaPlayer();
                    VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                    VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());
                    VoiceListMediaPlayer.prepare();

                    int duration = 0;
                    for (int i = 0; i < voicePos; i++) {
                        duration = duration + fileUtils.getDuration(app.backgroundVoiceList.get(i).getUrl()) + app.backgroundVoiceList.get(i).getDelay();

                    }
                    backward_duration = duration;
                    VoiceListMediaPlayer.setOnCompletionListener(this);
                    if (app.isSessionRunning) {
                        VoiceListMediaPlayer.start();
                    }
                    voicePos = voicePos + 1;
                } else {
                    // Otherwise the method indexes at voicePos itself, which is the clip after the
                    // current one. When voicePos equals the size that index is out of range, and
                    // the catch ends the session.
                    voiceAudio = app.backgroundVoiceList.get(voicePos);
                    voiceAudio.setPlayed(true);

                    mURL = voiceAudio.getUrl();
                    mDuration = fileUtils.getDuration(mURL);
                    mDelay = voiceAudio.getDelay();

                    VoiceListMediaPlayer = new MediaPlayer();
                    VoiceListMediaPlayer.setVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f, PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100.0f);
                    VoiceListMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    VoiceListMediaPlayer.setDataSource(voiceAudio.getUrl());
                    VoiceListMediaPlayer.prepare();

                    int duration = 0;
                    // backward_duration here covers the first three clips whatever the position; a
                    // list shorter than three throws into the catch.
                    for (int i = 0; i < 3; i++) {
                        duration = duration + fileUtils.getDuration(app.backgroundVoiceList.get(i).getUrl()) + app.backgroundVoiceList.get(i).getDelay();

                    }
                    backward_duration = duration;
                    VoiceListMediaPlayer.setOnCompletionListener(this);
                    if (app.isSessionRunning) {
                        VoiceListMediaPlayer.start();
                    }
                }
            } catch (Exception e) {
                LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("session_end").putExtra("session_end", "session_end").putExtra("timer", "0"));
                app.isSessionRunning = false;
            }

        }

    }

    /**
     * Seeks each background player to its saved offset and starts it. Then it either resumes the
     * paused voice clip or, for a pause that fell in a gap, reschedules playNext for the rest of
     * that gap.
     */
    public void resumeAudio() {
        if (MusicListMediaPlayer1 != null) {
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
        // With the flag true a voice player is expected to exist. When the flag is false the gap
        // path runs even if a clip is loaded but idle.
        if (VoiceListMediaPlayer != null || !isMediaPlayingBeforePause) {
            if (isMediaPlayingBeforePause) {
                if (!VoiceListMediaPlayer.isPlaying()) {
                    VoiceListMediaPlayer.seekTo(voicePausedPosition);
                    VoiceListMediaPlayer.start();
                }
            } else {
                // Subtracts how long the pause lasted. For example, delayMillis 5000 and a 1500 ms
                // pause reschedule playNext at 3500. That shorter value is saved so that a second
                // pause continues from it. A pause longer than the gap gives a negative delay and
                // plays at once.
                long resumedMillis = System.currentTimeMillis();
                long millisAlreadyPassed = resumedMillis - pauseMillis;
                //Start new Handler again for remaining time and set delay time based on the total delay time
                startHandler(delayMillis - millisAlreadyPassed);
                delayMillis = delayMillis - millisAlreadyPassed;
            }
        }

    }

    /**
     * Releases all five players, nulls their fields, and cancels any pending playNext. Session
     * flags and voicePos are left as they are.
     */
    public void stopAudio() {
        if (MusicListMediaPlayer1 != null) {
            MusicListMediaPlayer1.stop();
            destroyMediaPlayer(MusicListMediaPlayer1);
        }
        if (MusicListMediaPlayer2 != null) {
            MusicListMediaPlayer2.stop();
            destroyMediaPlayer(MusicListMediaPlayer2);
            MusicListMediaPlayer2 = null;
        }
        MusicListMediaPlayer1 = null;

        if (SoundListMediaPlayer != null) {
            SoundListMediaPlayer.stop();
            destroyMediaPlayer(SoundListMediaPlayer);
        }
        if (SoundListMediaPlayer2 != null) {
            SoundListMediaPlayer2.stop();
            destroyMediaPlayer(SoundListMediaPlayer2);
            SoundListMediaPlayer2 = null;
        }

        SoundListMediaPlayer = null;

        if (VoiceListMediaPlayer != null) {
            VoiceListMediaPlayer.stop();
            destroyMediaPlayer(VoiceListMediaPlayer);
        }
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        VoiceListMediaPlayer = null;
    }

    /**
     * Sets the volume of both music slots to a 0 to 1 value. It does not update the saved
     * preference that startAudio reads.
     */
    public void setMusicVolume(float volume) {
        if (MusicListMediaPlayer1 != null)
            MusicListMediaPlayer1.setVolume(volume, volume);

        if (MusicListMediaPlayer2 != null)
            MusicListMediaPlayer2.setVolume(volume, volume);
    }

    /**
     * The same for both sound slots.
     */
    public void setSoundVolume(float volume) {
        if (SoundListMediaPlayer != null)
            SoundListMediaPlayer.setVolume(volume, volume);

        if (SoundListMediaPlayer2 != null)
            SoundListMediaPlayer2.setVolume(volume, volume);
    }

    /**
     * Applies only while a clip is audible. A clip that is paused or waiting in a gap keeps its
     * old volume, and the next playNext uses PREF_MAIN_VOICE_VOL instead.
     */
    public void setVoiceVolume(float volume) {
        if (VoiceListMediaPlayer != null && VoiceListMediaPlayer.isPlaying())
            VoiceListMediaPlayer.setVolume(volume, volume);
    }

    /**
     * Stops only a playing player, then resets and releases it. Callers null their own fields
     * afterwards, because the player can't be used after release.
     */
    private void destroyMediaPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        mediaPlayer.release();
    }

    /**
     * Hands clients the LocalBinder for direct method calls.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Unbinding tears everything down: all audio, the timer field and the foreground state, where
     * stopForeground(true) also removes its notification. Returning true asks the system to call
     * onRebind for later binds.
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
     * Sums the running time of the voice list off the main thread and publishes it to preferences,
     * to listeners and to the session flag.
     */
    private class TimeCalculatorAsync extends AsyncTask<Integer, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Each clip adds its metadata duration plus its delay, and delays of exactly 1000 ms are
         * added a second time. Clips of 4000 ms with a 1000 ms delay and 3000 ms with a 200 ms
         * delay give 5000 + 3200 + 1000 = "9200". A clip that fails to read stops the loop, and
         * the partial sum is returned.
         */
        @Override
        protected String doInBackground(Integer... integers) {

            long result = 0, oneSecondDelays = 0;

            try {
                for (VoiceAudio voice : app.backgroundVoiceList) {
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    Log.e(TAG, "TimeCalculatorAsync2 :" + voice.getUrl());
                    // Clip URLs were replaced with downloadFile results during the build, so each
                    // one is opened here as a local file.
                    metaRetriever.setDataSource(new File(voice.getUrl()).getAbsolutePath());
                    long timeInmillisec = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    metaRetriever.release();
                    timeInmillisec += voice.getDelay();

                    if (voice.getDelay() == 1000) {
                        oneSecondDelays += voice.getDelay();
                    }

                    result += timeInmillisec;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return String.valueOf(result + oneSecondDelays);
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread. commit writes "totaltime" synchronously before the "timer"
            // broadcast carries the same string.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("totaltime", s);
            editor.commit();
            Log.e(TAG, "TotalTime: " + s);
            LocalBroadcastManager.getInstance(app.getContext()).sendBroadcast(new Intent("timer").putExtra("timer", s));
            // Setting the flag here is what lets playNext prepare clips and startHandler post
            // them, so gaps are not scheduled before the total has arrived.
            app.isSessionRunning = true;
            Log.e("VoiceBSound", "true");
        }
    }

    /**
     * Gives same-process clients the live service instance so that they can call pause, resume,
     * skip and volume methods directly.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }
}
