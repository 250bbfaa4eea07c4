/*
 * Runs the playback screen for a session played by MusicService. It binds through the shared
 * mConnection, sends start intents with the chosen mode and the voice, music and sound positions,
 * and reacts to local broadcasts that toggle the loading dialog, deliver the session length and
 * end the session. A one-second timer counts counter down from totaltime for the progress bar,
 * while a second one from showPopUpDialog polls the service's static background players to start
 * overlapping loops. The first "timer" broadcast creates a server session record whose id lands in
 * iduserSession; stop, home, back and session_end then edit that record.
 */
package com.velderen.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.velderen.MusicService
import com.velderen.R
import com.velderen.ServiceUtil
import com.velderen.api.ApiCall
import com.velderen.api.OnApiResponse
import com.velderen.app
import com.velderen.fragments.MenuFragment
import com.velderen.model.MusclesGroup
import com.velderen.model.SettingsData
import com.velderen.model.User
import com.velderen.model.VoiceAudio
import com.velderen.utils.CountDownTimerExt
import com.velderen.utils.FileUtils
import com.velderen.utils.LabelUtils
import com.velderen.utils.LoadingDialog
import com.velderen.utils.PrefUtils

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.abs

class PlayPauseActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Backed by the "MySharedPref" file. The fast forward and backward handlers read its
     * "totaltime" key as a string of milliseconds and parse it with toInt.
     */
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Session length in whole seconds, taken from the "timer" broadcast as milliseconds divided by
     * 1000. It is the start value of counter and the base for the durations sent to the server.
     */
    private var totaltime = 0
    /**
     * Raw "totaltime" string last read from sharedPreferences by a fast forward or backward press.
     */
    private var totaltimeFinal: String = ""
    private var isPause: Boolean = false
    private var startReceiver: BroadcastReceiver? = null
    private var filePlay: BroadcastReceiver? = null
    private var endReceiver: BroadcastReceiver? = null
    /**
     * Index into voicesList for the shown voice name. It comes from the VOICEPOSITION extra,
     * defaults to 0 and is passed back to the service in every start intent.
     */
    private var positionOfV = 0
    /**
     * Index into app.backgroundMusicList for the label and for the file that repeatBGPlayer loops.
     * It comes from MUSICPOSITION and defaults to 0.
     */
    private var positionOfM = 0
    /**
     * Index into app.backgroundSoundList for the label and for the file that repeatBGPlayer2
     * loops. It comes from SOUNDPOSITION and defaults to 0.
     */
    private var positionofS = 0
    /**
     * Remaining seconds shown in txt_start_duration. Every timer tick lowers it by one while it is
     * above 0, and the progress bar shows the amount consumed against the current maximum.
     */
    private var counter = 0
    /**
     * Per-second countdown that drives the progress bar. It is replaced by startTimer and by the
     * fast forward and backward handlers, and cancelled on pause, stop, back and destroy.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Background-loop polling timer created by showPopUpDialog. Play resumes it, pause pauses it,
     * and stop and back restart it.
     */
    private var countDownTimer1: CountDownTimerExt? = null
    /**
     * Play state as toggled by the play/pause button. Fast forward and backward act only while it
     * is true, and stop clears it.
     */
    private var isMusicPlay = false
    private var user: User? = null
    private var from: String? = null
    /**
     * Forwarded to the service as the "isclick" extra of every start intent. Stop resets it to
     * false.
     */
    var isclick: Boolean = false
    /**
     * Becomes true on the first addUpdateHistory call of any kind. After that, later "timer"
     * broadcasts no longer create another server record.
     */
    private var isApiHit: Boolean = false
    var voicesList: MutableList<String> = java.util.ArrayList<String>()
    private var fileUtils: FileUtils? = null
    private var pDialog: LoadingDialog? = null
    private var loaderStart: BroadcastReceiver? = null
    private var loaderStop: BroadcastReceiver? = null
    /**
     * True while a 750 ms alpha reset of the play/pause icon is pending, so at most one reset is
     * queued at a time.
     */
    private var isTimerRunning: Boolean = false
    /**
     * Set by pause and cleared by stop. It decides whether startTimer keeps the current counter or
     * resets it to totaltime.
     */
    private var isstop: Boolean = false
    /**
     * Main-thread handler used by the fetchdata retry loop and the delayed dialog dismissals.
     * Pressing play and onDestroy clear all of its callbacks, which also ends a running fetchdata
     * loop.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Number of checked options inside checked muscle groups of the saved settings, counted once
     * in onCreate. It stays 0 in mode "3".
     */
    private var noOfMuscles = 0
    /**
     * Number of voice groups whose files have all been played. It is recomputed from scratch by
     * stopNow and onBackPressed before each edit.
     */
    private var noOfWMuscles = 0
    /**
     * Server id of the session record, filled from the createUserSession response. It stays empty
     * until that response arrives, and every EDIT call sends it.
     */
    private var iduserSession: String = ""
    /**
     * The call order matters. setVoiceList must run before setLabel because setLabel indexes
     * voicesList, and getArgs must run before setLabel and getNoOfMusicFile, which read the
     * positions and from.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_pause)
        PrefUtils.initPreference(this)
        MusicService.isclick1 = false
        fileUtils = FileUtils(this)
        pDialog = LoadingDialog(this)
        setPreferences()
        getArgs()
        setClickListener()
        changeViews(intent.getStringExtra("from"))
        // Binding is asynchronous, so ServiceUtil's musicService may still be null when
        // setDefaultVolume runs a few calls later.
        ServiceUtil.getInstance().bindAudioService(this, mConnection)
        loadBroadCast()
        setVoiceList()
        setLabel()
        getNoOfMusicFile()
        // The fast forward and backward row is shown only in mode "1".
        findViewById<LinearLayoutCompat>(R.id.layout_ff_fr).visibility =
            if (from == "1") View.VISIBLE else View.GONE
        // Runs after setLabel, so app.settingName replaces the beginner or expert label that
        // setLabel wrote into txt_level.
        findViewById<AppCompatTextView>(R.id.txt_level).text = app.settingName


        // If no download is running, the service is started now behind the loading dialog.
        // Otherwise fetchdata retries every 5 s until the download flag clears and then starts it.
        if (!app.isServiceRunningDownload) {

            if (pDialog != null) {
                if (!pDialog!!.isShowing) pDialog!!.show()
            }
            startService()
        } else {
            fetchdata()
        }

        // Attaches one listener per volume seek bar: voice, background music and background sound.
        setSeekBarChangeListener()

        setDefaultVolume()

    }

    private fun setSeekBarChangeListener() {

        findViewById<AppCompatSeekBar>(R.id.seek_main_voice).setOnSeekBarChangeListener(
            VoiceVolumeSeekBarListener()
        )

        findViewById<AppCompatSeekBar>(R.id.seek_back_music).setOnSeekBarChangeListener(
            MusicVolumeSeekBarListener()
        )

        findViewById<AppCompatSeekBar>(R.id.seek_back_sound).setOnSeekBarChangeListener(
            SoundVolumeSeekBarListener()
        )
    }

    /**
     * Restores the three volume bars from saved percentages. For example, a stored 40 shows 40 on
     * the bar and is sent to the service as 0.4f. Without a saved value the bar takes the app
     * default, and the service volume is left untouched. The service is also skipped when it is
     * not yet bound.
     */
    private fun setDefaultVolume() {
        if (PrefUtils.contains("PREF_MAIN_VOICE_VOL")) {
            findViewById<AppCompatSeekBar>(R.id.seek_main_voice).progress =
                PrefUtils.getInt("PREF_MAIN_VOICE_VOL")
            if (ServiceUtil.getInstance().musicService != null)
                ServiceUtil.getInstance().musicService.setVoiceVolume(PrefUtils.getInt("PREF_MAIN_VOICE_VOL") / 100f)
        } else
            findViewById<AppCompatSeekBar>(R.id.seek_main_voice).progress =
                app.main_voice_vol

        if (PrefUtils.contains("PREF_BACK_MUSIC_VOL")) {
            findViewById<AppCompatSeekBar>(R.id.seek_back_music).progress =
                PrefUtils.getInt("PREF_BACK_MUSIC_VOL")
            if (ServiceUtil.getInstance().musicService != null)
                ServiceUtil.getInstance().musicService.setMusicVolume(PrefUtils.getInt("PREF_BACK_MUSIC_VOL") / 100f)
        } else
            findViewById<AppCompatSeekBar>(R.id.seek_back_music).progress =
                app.back_music_vol


        if (PrefUtils.contains("PREF_BACK_SOUND_VOL")) {
            findViewById<AppCompatSeekBar>(R.id.seek_back_sound).progress =
                PrefUtils.getInt("PREF_BACK_SOUND_VOL")

            if (ServiceUtil.getInstance().musicService != null)
                ServiceUtil.getInstance().musicService.setSoundVolume(PrefUtils.getInt("PREF_BACK_SOUND_VOL") / 100f)
        } else
            findViewById<AppCompatSeekBar>(R.id.seek_back_sound).progress =
                app.back_sound_vol


    }


    /**
     * Parses the settings' muscle JSON array into MusclesGroup objects with Gson and counts the
     * checked options of checked groups only. For example, group A checked with 2 of 3 options
     * checked and group B unchecked with 4 checked gives 2. The count adds onto the field, which
     * is called once per activity.
     */
    private fun getNoOfMusicFile() {
        var musclesListData: ArrayList<MusclesGroup?>?
        val mSavedSettings: SettingsData = app.settingsData
        if (from != "3") {
            // A null or empty muscle string leaves noOfMuscles at 0.
            if (mSavedSettings.getMuscleData() != null) {
                val muscleData = mSavedSettings.getMuscleData()
                if (muscleData.length > 0) {
                    val jsonArray = JSONArray(mSavedSettings.getMuscleData())

                    musclesListData = ArrayList()
                    for (i in 0 until jsonArray.length()) {
                        val groupJson = jsonArray.getJSONObject(i)
                        val sectData: MusclesGroup =
                            Gson().fromJson(groupJson.toString(), MusclesGroup::class.java)
                        musclesListData.add(sectData)
                    }

                    for (i in musclesListData.indices) {
                        val options: ArrayList<MusclesGroup.GroupOptions> =
                            musclesListData.get(i)!!.getGroupoptions()
                        if (musclesListData.get(i)!!.isChecked()) {
                            for (j in options.indices) {
                                if (options.get(j).isChecked()) {
                                    Log.e("sectData", options.get(j).getTitle())
                                    noOfMuscles++
                                }
                            }
                        }
                    }
                }
            }
            Log.e("noOfMuscles", noOfMuscles.toString())
        }
    }

    /**
     * Retry loop. While app.isServiceRunningDownload is true it keeps the dialog up and reposts
     * itself on handler every 5000 ms. Once the flag is false it starts the service and stops
     * reposting. Clearing the handler's callbacks also ends the loop.
     */
    private fun fetchdata() {
        if (!app.isServiceRunningDownload) {
            if (pDialog != null) {
                if (!pDialog!!.isShowing) pDialog!!.show()
            }
            startService()
        } else {
            if (pDialog != null) {
                if (!pDialog!!.isShowing) pDialog!!.show()
            }
            handler.postDelayed({
                fetchdata()
            }, 5000)
        }
    }

    /**
     * Writes totaltime as mm:ss into the end, duration and total labels, then starts an endless
     * one-second countdown. For example, 125 s is shown as "02:05" and becomes the progress bar's
     * max.
     */
    private fun startTimer(isStop: Boolean) {
        var mins = totaltime / 60
        var secs = totaltime % 60
        var min = if (mins < 10) "0$mins" else mins.toString() + ""
        var sec = if (secs < 10) "0$secs" else secs.toString() + ""
        findViewById<AppCompatTextView>(R.id.end_duration).text = "$min:$sec"
        findViewById<AppCompatTextView>(R.id.txt_duration).text = "$min:$sec"
        findViewById<AppCompatTextView>(R.id.txt_total_duration).text = "$min:$sec"
        findViewById<ContentLoadingProgressBar>(R.id.progressBar_duration).max =
            totaltime
        // The field isstop decides the start value, not the argument. After a pause it is true, so
        // counter keeps the remaining seconds and play resumes from there. Otherwise counter
        // restarts at totaltime.
        if (isstop)
            counter =
                counter
        else
            counter =
                totaltime
        // A Long.MAX_VALUE length means this timer never finishes on its own; it ticks until
        // something cancels it. Once counter hits 0 the ticks change nothing. For example, with
        // totaltime 300, ten ticks leave counter 290, progress 10 and text "04:50".
        countDownTimer = object : CountDownTimer(Long.MAX_VALUE, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (counter > 0) {
                    counter--
                    findViewById<ContentLoadingProgressBar>(R.id.progressBar_duration).progress =
                        (totaltime) - counter
                    val minutes = counter / 60
                    val seconds = counter % 60
                    var min = if (minutes < 10) "0$minutes" else minutes.toString() + ""
                    var sec = if (seconds < 10) "0$seconds" else seconds.toString() + ""
                    findViewById<AppCompatTextView>(R.id.txt_start_duration).text = "$min:$sec"
                }
            }

            override fun onFinish() {
            }
        }.start()
    }

    /**
     * Fills the session, music, sound, voice and level labels. An out-of-range position throws and
     * is caught here, leaving every label after the failing one unchanged.
     */
    private fun setLabel() {
        try {
            findViewById<AppCompatTextView>(R.id.txt_session_name).text =
                LabelUtils.getLabel(this, "user_defined_session")
            findViewById<AppCompatTextView>(R.id.txt_back_music).text = LabelUtils.getLabel(
                this,
                app.backgroundMusicList.get(positionOfM).name_key
            )
            findViewById<AppCompatTextView>(R.id.txt_back_sound).text = LabelUtils.getLabel(
                this,
                app.backgroundSoundList.get(positionofS).name_key
            )
            findViewById<AppCompatTextView>(R.id.txt_main_voice).text =
                voicesList.get(positionOfV)
            if (app.settingsData.isBeginner()) {
                findViewById<AppCompatTextView>(R.id.txt_level).text =
                    LabelUtils.getLabel(this, "beginner")
            } else {
                findViewById<AppCompatTextView>(R.id.txt_level).text =
                    LabelUtils.getLabel(this, "expert")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the ten voice labels. positionOfV indexes this list, so the order of these entries
     * decides which name appears for a given VOICEPOSITION.
     */
    private fun setVoiceList() {
        voicesList = ArrayList()
        voicesList.add(LabelUtils.getLabel(this, "remy_us"))
        voicesList.add(LabelUtils.getLabel(this, "duke_us"))
        voicesList.add(LabelUtils.getLabel(this, "remy_de_essed"))
        voicesList.add(LabelUtils.getLabel(this, "matthew_us"))
        voicesList.add(LabelUtils.getLabel(this, "joanna_us"))
        voicesList.add(LabelUtils.getLabel(this, "brian_uk"))
        voicesList.add(LabelUtils.getLabel(this, "aditi_indian"))
        voicesList.add(LabelUtils.getLabel(this, "russell_aus"))
        voicesList.add(LabelUtils.getLabel(this, "nicole_aus"))
        voicesList.add(LabelUtils.getLabel(this, "ivy_child"))
    }

    /**
     * The stale "totaltime" entry is removed synchronously with commit. The fast forward and
     * backward handlers then depend on the key being written again before they parse it, because
     * an empty string would not parse as a number.
     */
    private fun setPreferences() {
        sharedPreferences = getSharedPreferences("MySharedPref", MODE_PRIVATE)
        sharedPreferences.edit().remove("totaltime").commit()
        user = PrefUtils.getUserInfo()
    }

    /**
     * Builds five local broadcast receivers and registers them under their action names. onDestroy
     * unregisters the same five, so any receiver added here also needs an unregister call there.
     */
    private fun loadBroadCast() {
        loaderStart = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                runOnUiThread {
                    try {
                        if (pDialog != null) {
                            if (!pDialog!!.isShowing) pDialog!!.show()
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // Hides the dialog 2.5 s after "loader_stop". The delay runs through handler, so a later
        // clear of its callbacks can cancel a pending dismissal.
        loaderStop = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                runOnUiThread {
                    try {
                        handler.postDelayed({
                            if (pDialog != null) {
                                if (pDialog!!.isShowing) pDialog!!.dismiss()
                            }
                        }, 2500)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        startReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The "timer" extra is a millisecond count in string form; for example "185000"
                // gives 185 s. A broadcast without the extra throws here because of the non-null
                // assertion.
                totaltime = intent?.getStringExtra("timer")?.toInt()!! / 1000
                Log.e("onReceive() TotalTime: ", totaltime.toString())
                Log.e("onReceive() ExtraTime: ", MusicService.extra_time.toString())
                // Only the first broadcast creates the server record, with status "2" and no
                // finish or navigation. isApiHit blocks the later ones.
                if (!isApiHit) {
                    addUpdateHistory(
                        "2",
                        "ADD",
                        iduserSession,
                        false,
                        false
                    )
                }
                // Shows the new total as mm:ss; for example, 185 s is shown as "03:05".
                // txt_duration is left as it was.
                val mins = totaltime / 60
                val secs = totaltime % 60

                val min = if (mins < 10) "0$mins" else mins.toString() + ""
                val sec = if (secs < 10) "0$secs" else secs.toString() + ""
                findViewById<AppCompatTextView>(R.id.end_duration).text =
                    "$min:$sec"
                findViewById<AppCompatTextView>(R.id.txt_total_duration).text =
                    "$min:$sec"


                handler.postDelayed({
                    if (pDialog != null) {
                        if (pDialog!!.isShowing) pDialog!!.dismiss()
                    }
                }, 2500)
            }
        }
        // "session_end" takes the same path as the back button: count the played groups, edit the
        // server record, then finish from the API callback.
        endReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                onBackPressed()
            }
        }
        filePlay = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(
            loaderStart as BroadcastReceiver,
            IntentFilter("loader_start")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            loaderStop as BroadcastReceiver,
            IntentFilter("loader_stop")
        )
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(startReceiver as BroadcastReceiver, IntentFilter("timer"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(endReceiver as BroadcastReceiver, IntentFilter("session_end"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(filePlay as BroadcastReceiver, IntentFilter("filePlay"))
    }

    /**
     * Reads the mode and the three list positions from the launching intent. Each missing position
     * defaults to 0.
     */
    private fun getArgs() {
        from = intent.getStringExtra("from")
        positionOfV = intent.getIntExtra("VOICEPOSITION", 0)
        positionOfM = intent.getIntExtra("MUSICPOSITION", 0)
        positionofS = intent.getIntExtra("SOUNDPOSITION", 0)
    }

    /**
     * Routes all eight image buttons to onClick, which dispatches on the view id.
     */
    private fun setClickListener() {
        findViewById<AppCompatImageView>(R.id.img_play_pause).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_stop).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_fast_backward).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_fast_forward).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_back).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_menu).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_home).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_setting).setOnClickListener(this)
    }

    /**
     * Time of the last accepted fast forward press. Presses less than 1000 ms after it are
     * dropped.
     */
    private var mLastClickTime: Long = 0

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.img_back -> {
                onBackPressed()
            }

            // Acts only when the service's voicePos is at least 1 and playback is on. It locks
            // both seek buttons, shows the spinner, pauses audio, cancels the countdown and asks
            // the service to move forward, then rebuilds the countdown from the stored total.
            R.id.img_fast_forward -> {
                if (MusicService.voicePos >= 1) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()
                    if (isMusicPlay) {
                        findViewById<AppCompatImageView>(R.id.img_fast_forward).setEnabled(false)
                        findViewById<AppCompatImageView>(R.id.img_fast_forward).setClickable(false)
                        findViewById<AppCompatImageView>(R.id.img_fast_backward).setEnabled(false)
                        findViewById<AppCompatImageView>(R.id.img_fast_backward).setClickable(
                            false
                        )
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                        ServiceUtil.getInstance().musicService.pauseAudio()
                        if (countDownTimer != null) {
                            countDownTimer!!.cancel()
                            // This reset is overwritten a few lines below, where counter is
                            // recomputed from the stored total.
                            counter = 0
                        }
                        ServiceUtil.getInstance().musicService.forwardAudio()

                        totaltimeFinal = sharedPreferences.getString("totaltime", "").toString()
                        val totalSeconds = totaltimeFinal.toInt() / 1000

                        // Remaining seconds after the jump. For example, a stored "300000" gives
                        // 300 s, and a forward_duration of 60000 gives counter 240.
                        counter = totalSeconds - (MusicService.forward_duration / 1000)

                        findViewById<ContentLoadingProgressBar>(R.id.progressBar_duration).max =
                            totalSeconds

                        // Unlike startTimer, this countdown has a finite length of totalSeconds
                        // seconds. Because counter starts at or below that value, the shown time
                        // reaches 0 no earlier than the timer ends.
                        countDownTimer = object : CountDownTimer(
                            (1000 * totalSeconds).toLong(), 1000
                        ) {
                            override fun onTick(millisUntilFinished: Long) {

                                // The first tick hides the spinner. Every tick posts a re-enable
                                // of both seek buttons 3 s later, so the buttons come back about 3
                                // s after ticking resumes.
                                if (counter > 0) {
                                    findViewById<ProgressBar>(R.id.progressBar).visibility =
                                        View.GONE
                                    counter--
                                    findViewById<ContentLoadingProgressBar>(R.id.progressBar_duration).progress =
                                        totalSeconds - counter
                                    val minutes = counter / 60
                                    val seconds = counter % 60
                                    val min =
                                        if (minutes < 10) "0$minutes" else minutes.toString() + ""
                                    val sec =
                                        if (seconds < 10) "0$seconds" else seconds.toString() + ""
                                    findViewById<AppCompatTextView>(R.id.txt_start_duration).text =
                                        "$min:$sec"

                                    Handler(Looper.getMainLooper()).postDelayed(
                                        {
                                            findViewById<AppCompatImageView>(R.id.img_fast_forward).setEnabled(
                                                true
                                            )
                                            findViewById<AppCompatImageView>(R.id.img_fast_forward).setClickable(
                                                true
                                            )
                                            findViewById<AppCompatImageView>(R.id.img_fast_backward).setEnabled(
                                                true
                                            )
                                            findViewById<AppCompatImageView>(R.id.img_fast_backward).setClickable(
                                                true
                                            )

                                        },
                                        3000
                                    )
                                }
                            }

                            override fun onFinish() {

                            }
                        }.start()
                    }
                }
            }

            // Mirror of fast forward, but without the 1000 ms press filter. It relies only on
            // disabling both buttons until the new countdown ticks.
            R.id.img_fast_backward -> {
                if (MusicService.voicePos >= 1 && isMusicPlay) {
                    findViewById<AppCompatImageView>(R.id.img_fast_backward).setEnabled(false)
                    findViewById<AppCompatImageView>(R.id.img_fast_backward).setClickable(false)
                    findViewById<AppCompatImageView>(R.id.img_fast_forward).setEnabled(false)
                    findViewById<AppCompatImageView>(R.id.img_fast_forward).setClickable(false)
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    ServiceUtil.getInstance().musicService.pauseAudio()
                    if (countDownTimer != null) {
                        countDownTimer!!.cancel()
                        counter = 0
                    }
                    ServiceUtil.getInstance().musicService.backwardAudio()

                    totaltimeFinal = sharedPreferences.getString("totaltime", "").toString()
                    val totalSeconds = totaltimeFinal.toInt() / 1000

                    // For example, a total of 300 s with a backward_duration of 30000 gives
                    // counter 270.
                    counter = totalSeconds - (MusicService.backward_duration / 1000)

                    findViewById<ContentLoadingProgressBar>(R.id.progressBar_duration).max =
                        totalSeconds

                    countDownTimer = object : CountDownTimer(
                        (1000 * totalSeconds).toLong(), 1000
                    ) {
                        override fun onTick(millisUntilFinished: Long) {

                            if (counter > 0) {
                                findViewById<ProgressBar>(R.id.progressBar).visibility =
                                    View.GONE
                                counter--
                                findViewById<ContentLoadingProgressBar>(R.id.progressBar_duration).progress =
                                    totalSeconds - counter
                                val minutes = counter / 60
                                val seconds = counter % 60
                                val min =
                                    if (minutes < 10) "0$minutes" else minutes.toString() + ""
                                val sec =
                                    if (seconds < 10) "0$seconds" else seconds.toString() + ""
                                findViewById<AppCompatTextView>(R.id.txt_start_duration).text =
                                    "$min:$sec"
                                Handler(Looper.getMainLooper()).postDelayed(
                                    {
                                        findViewById<AppCompatImageView>(R.id.img_fast_backward).setEnabled(
                                            true
                                        )
                                        findViewById<AppCompatImageView>(R.id.img_fast_backward).setClickable(
                                            true
                                        )
                                        findViewById<AppCompatImageView>(R.id.img_fast_forward).setEnabled(
                                            true
                                        )
                                        findViewById<AppCompatImageView>(R.id.img_fast_forward).setClickable(
                                            true
                                        )

                                    },
                                    3000
                                )

                            }
                        }

                        override fun onFinish() {

                        }
                    }.start()
                }


            }

            // Edits the record with status "0" and both flags set. When the update call answers,
            // the dashboard opens and this activity finishes.
            R.id.img_home -> {
                addUpdateHistory("0", "EDIT", iduserSession, true, true)

            }

            // Shows the menu bottom sheet under the tag "TrainingActivity".
            R.id.img_menu -> {
                val menuBottomSheet = MenuFragment()
                menuBottomSheet.show(supportFragmentManager, "TrainingActivity")
            }

            // Ignored entirely while a download is running. Otherwise the icon's alpha acts as a
            // lock. At exactly 1f the press is handled and alpha drops to 0.99f or 0.7f, and a
            // single delayed reset restores 1f after 750 ms, so presses inside that window fall to
            // the else branch.
            R.id.img_play_pause -> {
                if (!app.isServiceRunningDownload) {
                    if (pDialog != null) {
                        if (pDialog!!.isShowing) pDialog!!.dismiss()
                    }

                    // Clears pending fetchdata retries and delayed dialog dismissals before
                    // playback changes.
                    handler.removeCallbacksAndMessages(null)
                    if (view.alpha == 1f) {
                        findViewById<AppCompatImageView>(R.id.img_play_pause).alpha = 0.99f
                        isMusicPlay = !isMusicPlay
                        if (ServiceUtil.getInstance().musicService != null) {
                            if (isMusicPlay) {
                                // MusicService.isclick1 picks the branch. When false it is set
                                // true, the service restarts and showPopUpDialog creates the
                                // background-loop timer. When true it is cleared and only the
                                // service restarts. Every call to startService sends a new intent
                                // with a higher "counter".
                                if (MusicService.isclick1) {
                                    MusicService.isclick1 = false
                                    startService()
                                } else {
                                    MusicService.isclick1 = true
                                    startService()
                                    showPopUpDialog()
                                }
                                if (countDownTimer1 != null) countDownTimer1!!.start()
                                findViewById<AppCompatImageView>(R.id.img_play_pause).setImageResource(
                                    R.drawable.ic_pause
                                )
                                // Because isstop is true after a pause, the countdown resumes from
                                // the remaining seconds instead of the full total.
                                startTimer(true)
                            } else {
                                // Pausing marks isstop so the next play keeps counter. Both timers
                                // are then stopped, and the loop timer is paused so play can
                                // resume it.
                                isPause = true
                                isstop = true

                                findViewById<AppCompatImageView>(R.id.img_play_pause).setImageResource(
                                    R.drawable.ic_play_footer
                                )
                                ServiceUtil.getInstance().musicService.pauseAudio()
                                Handler(Looper.getMainLooper()).postDelayed(
                                    {

                                    },
                                    1000
                                )

                                if (countDownTimer != null) countDownTimer!!.cancel()
                                if (countDownTimer1 != null) countDownTimer1!!.pause()

                            }
                        } else {
                            // Without a bound service, only the icon dims to 0.7f until the
                            // pending reset restores it.
                            findViewById<AppCompatImageView>(R.id.img_play_pause).alpha = 0.7f
                        }

                        if (!isTimerRunning) {
                            isTimerRunning = true
                            Handler(Looper.getMainLooper()).postDelayed(
                                {
                                    findViewById<AppCompatImageView>(R.id.img_play_pause).alpha = 1f
                                    isTimerRunning = false
                                },
                                750
                            )

                        }
                    } else {
                        // A press during the lock window is not handled, but it schedules a reset
                        // when none is pending, so the icon cannot stay locked.
                        if (!isTimerRunning) {
                            isTimerRunning = true
                            Handler(Looper.getMainLooper()).postDelayed(
                                {
                                    findViewById<AppCompatImageView>(R.id.img_play_pause).alpha = 1f
                                    isTimerRunning = false

                                },
                                750
                            )
                        }
                    }
                }
            }

            R.id.img_setting -> {
                onBackPressed()
            }

            // Resets the local play state and the service's static positions, including voicePos 1
            // and isclick1 false, so the next play takes the showPopUpDialog branch again. counter
            // returns to totaltime and the service stops its audio.
            R.id.img_stop -> {
                isMusicPlay = false
                this@PlayPauseActivity.isclick = false
                this.isstop = false
                MusicService.isclick1 = false
                findViewById<ContentLoadingProgressBar>(R.id.progressBar_duration).progress = 0
                counter = totaltime
                MusicService.voicePausedPosition = 0
                MusicService.voicePos = 1
                findViewById<AppCompatImageView>(R.id.img_play_pause).setImageResource(R.drawable.ic_play_footer)
                if (countDownTimer != null) countDownTimer!!.cancel()
                if (countDownTimer1 != null) countDownTimer1!!.restart()

                app.isSessionRunning = false
                ServiceUtil.getInstance().musicService.stopAudio()
                findViewById<AppCompatTextView>(R.id.txt_csession_name).text = ""
                // The server edit through stopNow runs only when the stop icon is not dimmed to
                // 0.7f.
                if (findViewById<AppCompatImageView>(R.id.img_stop).alpha != 0.7f) stopNow()
            }
        }
    }

    /**
     * Builds the duration text and sends either a create (ADD) or an edit. The local totaltime
     * shadows the field and starts as the field formatted as mm:ss. For status "0" it becomes the
     * remaining time shown on screen. Every call sets isApiHit.
     */
    private fun addUpdateHistory(
        status: String,
        action: String,
        idusersession: String,
        isfinish: Boolean,
        isHome: Boolean) {

        isApiHit = true
        var mins = totaltime / 60
        var secs = totaltime % 60
        var totaltime =
            (if (mins < 10) "0$mins" else mins.toString() + "") + ":" + (if (secs < 10) "0$secs" else secs.toString() + "")

        if (status == "0") {
            totaltime = findViewById<AppCompatTextView>(R.id.txt_start_duration).text.toString()
        }
        if (action == "ADD") {
            addHistory(
                totaltime,
                noOfMuscles.toString(),
                noOfWMuscles.toString(),
                status,
                app.settingName, isfinish, isHome
            )
        } else {
            // A remaining time of "00:00" is sent as it is. Any other text is turned into elapsed
            // time, meaning total minus remaining.
            if (totaltime == "00:00")
                updateHistory(
                    totaltime,
                    noOfMuscles.toString(),
                    noOfWMuscles.toString(),
                    idusersession,
                    status,
                    app.settingName, isfinish, isHome
                )
            else {
                // Text that does not split into two numbers throws and is swallowed here, so no
                // edit is sent and neither finish nor navigation happens.
                try {
                    val arr = totaltime.split(":")
                    var minV = arr[0].toInt()
                    var secV = arr[1].toInt()

                    // Elapsed minutes with a borrow. For example, a total of 300 s (5:00) with
                    // "03:20" remaining gives min 5−3−1 = 1 and sec 0−20+60 = 40, sent as "1:40"
                    // without padding.
                    var min = if (minV.toString() == "00:00") {
                        minV.toString()
                    } else {
                        (mins.minus(minV) - if (secs < secV) 1 else 0).toString()
                    }
                    var sec = (secs.minus(secV) + if (secs < secV) 60 else 0).toString()
                    // Zero elapsed time sends the compared value instead. For status "1" the
                    // compared value is the full total, so for 300 s the result is "5:0".
                    if (min == "0" && sec == "0") {
                        min = minV.toString()
                        sec = secV.toString()
                    }
                    val updatedTime =
                        min + ":" + abs(sec.toInt())
                    updateHistory(
                        updatedTime,
                        noOfMuscles.toString(),
                        noOfWMuscles.toString(),
                        idusersession,
                        status,
                        app.settingName, isfinish, isHome
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Clears the session flag and the service reference, stops both timers and all handler
     * callbacks, unbinds and unregisters the five receivers registered in loadBroadCast.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.w("Destroyed", "PlayPauseActivity")
        app.isSessionRunning = false
        ServiceUtil.getInstance().musicService = null
        if (countDownTimer != null) countDownTimer!!.cancel()
        if (countDownTimer1 != null) countDownTimer1!!.pause()
        handler.removeCallbacksAndMessages(null)
        ServiceUtil.getInstance().unBindAudioService(this, mConnection)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startReceiver as BroadcastReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(endReceiver as BroadcastReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loaderStart as BroadcastReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loaderStop as BroadcastReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(filePlay as BroadcastReceiver)
    }

    companion object {
        /**
         * Bound service instance, held statically and shared by every instance of this activity.
         */
        private var service: MusicService? = null

        /**
         * A single static connection object is used for every bind and unbind call made here.
         * onServiceConnected expects MusicService's LocalBinder; any other binder type throws on
         * the cast.
         */
        val mConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
                val binder: MusicService.LocalBinder = iBinder as MusicService.LocalBinder
                service = binder.getService()
                // Other code reaches the service through ServiceUtil.getInstance().musicService,
                // which is filled here.
                ServiceUtil.getInstance().initMusicService(binder.getService())
                Log.w("PlayPauseActivity", "Service Bounded")
            }

            override fun onServiceDisconnected(componentName: ComponentName?) {
            }
        }
    }

    /**
     * Pre-incremented per start intent, so the first intent carries 2 and the next carries 3.
     */
    private var startCount = 1

    /**
     * Each call sends one more start intent carrying the mode as "type", the three positions and
     * isclick.
     */
    private fun startService() {
        val serviceIntent = Intent(this, MusicService::class.java)
        serviceIntent.putExtra("inputExtra", "Foreground Service Example in Android")
        serviceIntent.putExtra("type", from)
        serviceIntent.putExtra("counter", ++startCount)
        serviceIntent.putExtra("VOICEPOSITION", positionOfV)
        serviceIntent.putExtra("MUSICPOSITION", positionOfM)
        serviceIntent.putExtra("SOUNDPOSITION", positionofS)
        serviceIntent.putExtra("isclick", isclick)
        startService(serviceIntent)
    }

    /**
     * Groups app.backgroundVoiceList entries with a non-negative group index by title, keeping
     * first-seen order, and sets noOfWMuscles for the edit. For example, group A with both files
     * played and group B with one unplayed file gives 1. In mode "3" the count stays 0. The edit
     * sends status "0" and neither finishes nor navigates.
     */
    private fun stopNow() {
        val voicesByGroup: MutableMap<String, ArrayList<VoiceAudio>> =
            LinkedHashMap<String, java.util.ArrayList<VoiceAudio>>()
        for (p in app.backgroundVoiceList) {
            if (p.getGroupIndex() >= 0) {
                if (!voicesByGroup.containsKey(p.getTitle())) {
                    voicesByGroup[p.getTitle()] = ArrayList<VoiceAudio>()
                }
                voicesByGroup[p.getTitle()]!!.add(p)
            }
        }
        // A group counts once all of its voice files have been played
        noOfWMuscles = 0
        for ((_, value) in voicesByGroup) {
            var isPlayed = true
            for (p in value) {
                if (!p.isPlayed()) {
                    isPlayed = false
                    break
                }
            }
            if (from != "3") {
                if (isPlayed) {
                    noOfWMuscles++
                }
            }
        }
        addUpdateHistory("0", "EDIT", iduserSession, false, false)
    }


    /**
     * Recomputes the played-group count the same way as stopNow. Status is "1" when it equals
     * noOfMuscles and "0" otherwise; in mode "3" both counts are 0, so the status is "1". The
     * framework's back handling is not called; the activity finishes only from the API callback.
     */
    override fun onBackPressed() {
        val voicesByGroup: MutableMap<String, ArrayList<VoiceAudio>> =
            LinkedHashMap<String, ArrayList<VoiceAudio>>()
        for (p in app.backgroundVoiceList) {
            if (p.getGroupIndex() >= 0) {
                if (!voicesByGroup.containsKey(p.getTitle())) {
                    voicesByGroup[p.getTitle()] = ArrayList<VoiceAudio>()
                }
                voicesByGroup[p.getTitle()]!!.add(p)
            }
        }
        noOfWMuscles = 0
        for ((_, value) in voicesByGroup) {
            var isPlayed = true
            for (p in value) {
                if (!p.isPlayed()) {
                    isPlayed = false
                    break
                }
            }

            if (from != "3") {
                if (isPlayed) {
                    noOfWMuscles++

                }
            }
        }

        if (noOfMuscles == noOfWMuscles) {
            addUpdateHistory("1", "EDIT", iduserSession, true, false)
        } else {
            addUpdateHistory("0", "EDIT", iduserSession, true, false)
        }


        // These resets run at once, before the server answers.
        app.isSessionRunning = false
        ServiceUtil.getInstance().musicService = null
        if (countDownTimer != null) countDownTimer!!.cancel()
        if (countDownTimer1 != null) countDownTimer1!!.restart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Creates the server record. On success the returned id becomes iduserSession. Note that
     * noofWmuscle is passed after sessionName in the call below. Its only caller is the "timer"
     * receiver, with status "2" and both flags false, so an unsuccessful response there leaves the
     * binding and the screen as they are.
     */
    private fun addHistory(
        duration: String,
        noofmuscle: String,
        noofWmuscle: String,
        status: String,
        sessionName: String,
        isfinish: Boolean,
        isHome: Boolean
    ) {
        ApiCall(this).createUserSession(
            duration,
            noofmuscle,
            status,
            sessionName,
            noofWmuscle,
            object : OnApiResponse {
                override fun onSuccess(response: String) {
                    val jResponse = JSONObject(response)
                    val isSuccess: Boolean = jResponse.getBoolean("success")
                    if (isSuccess) {
                        val session = jResponse.getJSONObject("data")
                        iduserSession = session.getInt("id").toString()
                    } else {
                        if (status == "0" || status == "1") {
                            ServiceUtil.getInstance().unBindAudioService(this@PlayPauseActivity, mConnection)
                        }
                        if (isHome)
                            startActivity(
                                Intent(
                                    this@PlayPauseActivity,
                                    DashboardActivity::class.java
                                ).putExtra("showfreetrialdialog", false)
                            )
                        if (isfinish)
                            finish()
                    }
                }

                // A transport failure only unbinds; iduserSession stays empty for later edits.
                override fun onFailed(response: String) {
                    ServiceUtil.getInstance().unBindAudioService(this@PlayPauseActivity, mConnection)
                }
            }
        )
    }

    /**
     * Edits the record with iduserSession. Both branches of onSuccess and onFailed apply the same
     * isHome and isfinish handling, so the screen leaves whether or not the server accepted the
     * edit. Only a successful reply also resets the remaining time to "00:00".
     */
    private fun updateHistory(
        duration: String,
        noofmuscle: String,
        noofWmuscle: String,
        user_session_id: String,
        status: String,
        sessionName: String,
        isfinish: Boolean,
        isHome: Boolean
    ) {
        ApiCall(this).updateUserSession(
            user_session_id,
            duration,
            noofmuscle,
            status,
            sessionName,
            noofWmuscle,
            object : OnApiResponse {
                override fun onSuccess(response: String) {
                    val jResponse = JSONObject(response)
                    val isSuccess: Boolean = jResponse.getBoolean("success")

                    if (isSuccess) {
                        findViewById<AppCompatTextView>(R.id.txt_start_duration).text = "00:00"
                        // Status "0" and "1" unbind the audio service. Every edit path in this
                        // class uses one of these two statuses.
                        if (status == "0" || status == "1") {
                            ServiceUtil.getInstance().unBindAudioService(this@PlayPauseActivity, mConnection)
                        }
                        if (isHome)
                            startActivity(
                                Intent(
                                    this@PlayPauseActivity,
                                    DashboardActivity::class.java
                                ).putExtra("showfreetrialdialog", false)
                            )
                        if (isfinish)
                            finish()
                    } else {
                        if (status == "0" || status == "1") {
                            ServiceUtil.getInstance().unBindAudioService(this@PlayPauseActivity, mConnection)
                        }
                        if (isHome)
                            startActivity(
                                Intent(
                                    this@PlayPauseActivity,
                                    DashboardActivity::class.java
                                ).putExtra("showfreetrialdialog", false)
                            )
                        if (isfinish)
                            finish()
                    }
                }

                // A failed call unbinds whatever the status.
                override fun onFailed(response: String) {
                    ServiceUtil.getInstance().unBindAudioService(this@PlayPauseActivity, mConnection)
                    if (isHome)
                        startActivity(
                            Intent(
                                this@PlayPauseActivity,
                                DashboardActivity::class.java
                            ).putExtra("showfreetrialdialog", false)
                        )
                    if (isfinish)
                        finish()
                }
            }
        )
    }

    /**
     * Sets the title for modes "1" to "4". Any other value keeps the layout's default title.
     */
    private fun changeViews(from: String?) {
        when (from) {
            "1" -> {
                findViewById<AppCompatTextView>(R.id.txt_title).text =
                    LabelUtils.getLabel(this, "muscle_relaxation_training")
            }

            "2" -> {
                findViewById<AppCompatTextView>(R.id.txt_title).text =
                    LabelUtils.getLabel(this, "sequential_relaxation")
            }

            "3" -> {
                findViewById<AppCompatTextView>(R.id.txt_title).text =
                    LabelUtils.getLabel(this, "total_instant_relaxation")
            }

            "4" -> {
                findViewById<AppCompatTextView>(R.id.txt_title).text =
                    LabelUtils.getLabel(this, "velderen_muscle_relaxation")
            }
        }
    }

    /**
     * Hides the info line and starts an endless one-second loop timer. Each tick runs both
     * background-loop checks and writes the service's current URL, the ticks since creation, the
     * file length in seconds and voicePos into that line. A new call replaces countDownTimer1 with
     * a new timer.
     */
    private fun showPopUpDialog() {
        var duration = 0
        findViewById<AppCompatTextView>(R.id.txt_csession_name).visibility =
            View.GONE
        countDownTimer1 = object : CountDownTimerExt(Long.MAX_VALUE, 1000) {
            override fun onTimerTick(timeLeft: Long) {
                Log.e("PlayPauseActivity", "CurrentFileLength: " + MusicService.mDuration)
                // The service's mDuration is in milliseconds; for example, 95000 gives 95 s, shown
                // as 1 min 35 s.
                val totalSecs = MusicService.mDuration / 1000
                Log.e("PlayPauseActivity", "CurrentFileLength Seconds: $totalSecs")
                val minutes = totalSecs / 60
                val seconds = totalSecs % 60

                repeatBGPlayer()
                repeatBGPlayer2()

                val fileInfo = MusicService.mURL +
                        " , \n duration :  " + duration++ + "Sec --- " + totalSecs + "Sec, File No : " +
                        MusicService.voicePos
                findViewById<AppCompatTextView>(R.id.txt_csession_name).text = fileInfo
            }

            override fun onTimerFinish() {
                Log.d("MainActivity", "onTimerFinish")
            }
        }.also { it.start() }
    }

    /**
     * Starts a second, overlapping copy of the background music 30 s before the playing copy ends.
     * The file length comes from metadata on every tick. For example, a 240000 ms file gives a
     * target of 210 s, or "03:30". When the playing copy reaches 03:30, the free slot gets a new
     * player that starts 0.5 s in.
     */
    fun repeatBGPlayer() {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(
            app.backgroundMusicList
                .get(positionOfM).audio
        )
        val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        retriever.release()
        // A file without duration metadata makes the non-null assertion throw here.
        val file_duration = durationStr!!.toLong()
        Log.e("MTiming", "" + file_duration)

        val file_duration2 = (file_duration - 30000) / 1000

        val minutesM = file_duration2 / 60
        val secondsM = file_duration2 % 60
        var minM = if (minutesM < 10) "0$minutesM" else minutesM.toString() + ""
        var secM = if (secondsM < 10) "0$secondsM" else secondsM.toString() + ""

        Log.e("asasa", "" + minM + ":" + secM)

        // Player 1's position is used when it exists, otherwise player 2's, otherwise 0. After a
        // finished player 1 nulls itself, the check therefore follows player 2.
        var mediaPos2: Int =
            if (MusicService.MusicListMediaPlayer1 != null) {
                MusicService.MusicListMediaPlayer1!!.currentPosition / 1000
            } else {
                if (MusicService.MusicListMediaPlayer2 != null) {
                    MusicService.MusicListMediaPlayer2!!.currentPosition / 1000
                } else {
                    0
                }
            }

        val minutes = mediaPos2 / 60
        val seconds = mediaPos2 % 60
        var min = if (minutes < 10) "0$minutes" else minutes.toString() + ""
        var sec = if (seconds < 10) "0$seconds" else seconds.toString() + ""

        Log.e("mPos", "$min:$sec")

        // Set on every tick, so whichever player sits in each slot stops, releases and frees its
        // slot when it completes, and the slot can be filled again on the next handoff.
        if (MusicService.MusicListMediaPlayer1 != null) {
            MusicService.MusicListMediaPlayer1!!.setOnCompletionListener {
                MusicService.MusicListMediaPlayer1!!.stop()
                MusicService.MusicListMediaPlayer1!!.reset()
                MusicService.MusicListMediaPlayer1!!.release()
                MusicService.MusicListMediaPlayer1 = null
                Log.e("ISFinish", "1")
            }
        }

        if (MusicService.MusicListMediaPlayer2 != null) {
            MusicService.MusicListMediaPlayer2!!.setOnCompletionListener {
                MusicService.MusicListMediaPlayer2!!.stop()
                MusicService.MusicListMediaPlayer2!!.reset()
                MusicService.MusicListMediaPlayer2!!.release()
                MusicService.MusicListMediaPlayer2 = null
                Log.e("ISFinish", "11")
            }
        }

        // Both sides are whole-second mm:ss strings, compared once per tick, so the handoff fires
        // only during the one second that matches.
        if (("$min:$sec" == "$minM:$secM")) {

            if (MusicService.MusicListMediaPlayer1 == null) {
                MusicService.MusicListMediaPlayer1 = MediaPlayer()
                MusicService.MusicListMediaPlayer1!!.setAudioAttributes(
                    AudioAttributes
                        .Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                MusicService.MusicListMediaPlayer1!!.setDataSource(
                    app.backgroundMusicList.get(positionOfM).audio
                )
                MusicService.MusicListMediaPlayer1!!.prepare()
                // The volume comes from the saved background-music percentage; for example, 40
                // gives 0.4f on both channels.
                MusicService.MusicListMediaPlayer1!!.setVolume(
                    PrefUtils.getInt("PREF_BACK_MUSIC_VOL") / 100f,
                    PrefUtils.getInt("PREF_BACK_MUSIC_VOL") / 100f
                )

                MusicService.MusicListMediaPlayer1!!.seekTo(500)
                if (!MusicService.MusicListMediaPlayer1!!.isPlaying)
                    MusicService.MusicListMediaPlayer1?.start()
            } else if (MusicService.MusicListMediaPlayer2 == null) {
                MusicService.MusicListMediaPlayer2 = MediaPlayer()
                MusicService.MusicListMediaPlayer2!!.setAudioAttributes(
                    AudioAttributes
                        .Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                MusicService.MusicListMediaPlayer2!!.setDataSource(
                    app.backgroundMusicList.get(positionOfM).audio
                )
                MusicService.MusicListMediaPlayer2!!.prepare()
                MusicService.MusicListMediaPlayer2!!.setVolume(
                    PrefUtils.getInt("PREF_BACK_MUSIC_VOL") / 100f,
                    PrefUtils.getInt("PREF_BACK_MUSIC_VOL") / 100f
                )
                MusicService.MusicListMediaPlayer2!!.seekTo(500)
                if (!MusicService.MusicListMediaPlayer2!!.isPlaying)
                    MusicService.MusicListMediaPlayer2?.start()
            }

        }
    }

    /**
     * Same handoff as repeatBGPlayer, applied to the background sound with the two SoundList
     * players and a 20 s lead. For example, a 60000 ms file gives a target of 40 s, or "00:40", at
     * which point the free slot starts a new copy 0.5 s in.
     */
    fun repeatBGPlayer2() {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(
            app.backgroundSoundList
                .get(positionofS).audio
        )
        val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        retriever.release()
        val file_duration = durationStr!!.toLong()
        Log.e("MTiming", "" + file_duration)

        val file_duration2 = (file_duration - 20000) / 1000

        val minutesM = file_duration2 / 60
        val secondsM = file_duration2 % 60
        var minM = if (minutesM < 10) "0$minutesM" else minutesM.toString() + ""
        var secM = if (secondsM < 10) "0$secondsM" else secondsM.toString() + ""

        Log.e("asasa", "" + minM + ":" + secM)

        var mediaPos2: Int =
            if (MusicService.SoundListMediaPlayer != null) {
                MusicService.SoundListMediaPlayer!!.currentPosition / 1000
            } else {
                if (MusicService.SoundListMediaPlayer2 != null) {
                    MusicService.SoundListMediaPlayer2!!.currentPosition / 1000
                } else {
                    0
                }
            }

        val minutes = mediaPos2 / 60
        val seconds = mediaPos2 % 60
        var min = if (minutes < 10) "0$minutes" else minutes.toString() + ""
        var sec = if (seconds < 10) "0$seconds" else seconds.toString() + ""

        Log.e("fff", "$min:$sec")

        // Set on every tick so a completed sound player releases itself and frees its slot for the
        // next handoff.
        if (MusicService.SoundListMediaPlayer != null) {
            MusicService.SoundListMediaPlayer!!.setOnCompletionListener {
                MusicService.SoundListMediaPlayer!!.stop()
                MusicService.SoundListMediaPlayer!!.reset()
                MusicService.SoundListMediaPlayer!!.release()
                MusicService.SoundListMediaPlayer = null
                Log.e("ISFinish", "1")
            }
        }

        if (MusicService.SoundListMediaPlayer2 != null) {
            MusicService.SoundListMediaPlayer2!!.setOnCompletionListener {
                MusicService.SoundListMediaPlayer2!!.stop()
                MusicService.SoundListMediaPlayer2!!.reset()
                MusicService.SoundListMediaPlayer2!!.release()
                MusicService.SoundListMediaPlayer2 = null
                Log.e("ISFinish", "11")
            }
        }

        if (("$min:$sec" == "$minM:$secM")) {

            if (MusicService.SoundListMediaPlayer == null) {
                MusicService.SoundListMediaPlayer = MediaPlayer()
                MusicService.SoundListMediaPlayer!!.setAudioAttributes(
                    AudioAttributes
                        .Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                MusicService.SoundListMediaPlayer!!.setDataSource(
                    app.backgroundSoundList.get(positionofS).audio
                )
                MusicService.SoundListMediaPlayer!!.prepare()
                // The volume comes from the saved background-sound percentage divided by 100.
                MusicService.SoundListMediaPlayer!!.setVolume(
                    PrefUtils.getInt("PREF_BACK_SOUND_VOL") / 100f,
                    PrefUtils.getInt("PREF_BACK_SOUND_VOL") / 100f
                )

                MusicService.SoundListMediaPlayer!!.seekTo(500)
                if (!MusicService.SoundListMediaPlayer!!.isPlaying)
                    MusicService.SoundListMediaPlayer?.start()
            } else if (MusicService.SoundListMediaPlayer2 == null) {
                MusicService.SoundListMediaPlayer2 = MediaPlayer()
                MusicService.SoundListMediaPlayer2!!.setAudioAttributes(
                    AudioAttributes
                        .Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                MusicService.SoundListMediaPlayer2!!.setDataSource(
                    app.backgroundSoundList.get(positionofS).audio
                )
                MusicService.SoundListMediaPlayer2!!.prepare()
                MusicService.SoundListMediaPlayer2!!.setVolume(
                    PrefUtils.getInt("PREF_BACK_SOUND_VOL") / 100f,
                    PrefUtils.getInt("PREF_BACK_SOUND_VOL") / 100f
                )
                MusicService.SoundListMediaPlayer2!!.seekTo(500)
                if (!MusicService.SoundListMediaPlayer2!!.isPlaying)
                    MusicService.SoundListMediaPlayer2?.start()
            }

        }
    }
}
