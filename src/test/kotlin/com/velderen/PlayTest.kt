package com.velderen

import android.app.AlertDialog
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.content.IntentFilter
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.velderen.activity.ChangeLanguageActivity
import com.velderen.activity.LoginRegistrationActivity
import com.velderen.activity.PlayPauseActivity
import com.velderen.activity.TrainingActivity
import com.velderen.model.SettingsData
import com.velderen.model.User
import com.velderen.model.VoiceAudio
import com.velderen.utils.FileUtils
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils
import com.velderen.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    /**
     * A getter, so each test reads the application Robolectric created for it.
     */
    private val context: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var music: ServiceController<MusicService>
    private lateinit var screen: ActivityController<PlayPauseActivity>
    /**
     * Empty until signIn runs, so session() in a test without signIn asks with an empty token.
     */
    private var token = ""

    @Before
    fun host() = Host.start()

    @After
    fun closePlayer() {
        // the player's receivers sit in LocalBroadcastManager's static instance: close the screen as the system would
        if (::screen.isInitialized && !screen.get().isDestroyed) screen.pause().stop().destroy()
    }

    @Test
    fun voiceFilesDownloadInTheBackgroundWithProgress() {
        // The flags are cleared so the language screen starts a fresh download instead of skipping
        // it.
        app.isDownloading = false; app.isDownloaded = false; app.isServiceRunningDownload = false
        // Null makes the app fetch the voice catalogue again.
        FileUtils.mapVoiceFiles = null
        val language = Robolectric.buildActivity(ChangeLanguageActivity::class.java,
            Intent(context, ChangeLanguageActivity::class.java).putExtra("fromWhere", "Splash")).setup().get()
        // The list is filled from the server, so the save button waits until both languages are
        // listed.
        Host.waitFor { (language.findViewById<RecyclerView>(R.id.recycler_languages).adapter?.itemCount ?: 0) >= 2 }
        language.findViewById<View>(R.id.btn_save_changes).performClick()
        Host.waitFor { shadowOf(language).peekNextStartedActivity() != null }
        val download = shadowOf(context).nextStartedService
        assertEquals(DownloadService::class.java.name, download.component!!.className)
        // The login screen, built from the intent the language screen sent, shows the progress
        // dialog.
        Robolectric.buildActivity(LoginRegistrationActivity::class.java, shadowOf(language).nextStartedActivity).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The expected set is language 1's voice catalogue, matched by file name.
        val names = Host.call("api/all-music-audio", """{"language_id":1}""").getAsJsonArray("data").map { it.asJsonObject["url"].asString.substringAfterLast('/') }
        assertEquals(LabelUtils.getLabel(context, "downloading"), shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.endsWith("File downloaded : 0/${names.size}"))
        // the host runs the service the language screen started
        val service = Robolectric.buildService(DownloadService::class.java, download).create().startCommand(0, 1)
        // the downloads have only begun: the service runs on and says so
        assertTrue(app.isDownloading && !app.isDownloaded && !shadowOf(service.get()).isStoppedBySelf)
        val dir = File(context.filesDir, "Sounds/1")
        // the dialog follows the count of files in the folder and closes when all are there
        Host.waitFor(90000) { !dialog.isShowing && dir.list()!!.count { !it.endsWith(".temp") } == names.size }
        assertEquals(names.sorted(), dir.list()!!.sorted())
        // signIn writes files of this same size to reproduce this state.
        assertTrue(dir.listFiles()!!.all { it.length() == 8044L })
        assertFalse(app.isServiceRunningDownload)
        // then it stops itself; once the system has destroyed it, the flags say downloaded
        Host.waitFor { shadowOf(service.get()).isStoppedBySelf }
        // The service is destroyed by hand, as the system would do after stopSelf.
        service.destroy()
        assertTrue(app.isDownloaded && !app.isDownloading)
        Host.settle()
        // Duration.ZERO means no task is left on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime) // its refresh timer stopped with it
    }

    @Test
    fun filesKeepTheirUrlUntilDownloadedAndFailuresAreTold() {
        PrefUtils.initPreference(context)
        PrefUtils.putInt("PREF_LANGUAGE_ID", 1)
        val files = FileUtils(context)
        // a download that fails ends the running-download flag the player waits on
        app.isServiceRunningDownload = false
        // The stub has no such file. The flag is set as soon as the download starts and cleared
        // when it fails.
        files.downloadFile("test", Host.server.base() + "files/none.wav")
        assertTrue(app.isServiceRunningDownload)
        Host.waitFor { !app.isServiceRunningDownload }
        // a file not downloaded yet keeps its url until it is there
        val url = Host.server.base() + "files/v01pmr-intro-beginner.wav"
        val voices = files.downloadMultipleFiles("test", arrayListOf(VoiceAudio().apply { this.url = url }))
        assertEquals(url, voices[0].url)
        val local = File(context.filesDir, "Sounds/1/v01pmr-intro-beginner.wav")
        Host.waitFor { local.exists() }
        // Called again with the returned list once the file exists, each entry now carries the
        // local path.
        assertEquals(local.path, files.downloadMultipleFiles("test", voices)[0].url)
        // a sample whose file cannot be written (the language's sound folder is taken by a file) is told it failed
        PrefUtils.putInt("PREF_LANGUAGE_ID", 2)
        // A plain file named Sounds/2 keeps the language folder from being created.
        File(context.filesDir, "Sounds/2").createNewFile()
        var failed: String? = null
        FileUtils(context).getSingleMusicFile(url, object : FileUtils.OnDownloadComplete {
            override fun onSuccess(localPath: String) {}
            override fun onFailed(filePath: String) { failed = filePath }
        })
        Host.waitFor { failed != null }
        assertEquals(url, failed)
        // Cleared so the flag does not hold back a later test.
        app.isServiceRunningDownload = false
    }

    @Test
    fun playsASessionWithPauseAndVolumesAndRecordsIt() {
        val player = openPlayer(R.id.checkbox_beginner_two)
        assertEquals(LabelUtils.getLabel(context, "muscle_relaxation_training"), player.text(R.id.txt_title))
        assertEquals("Beginner 2", player.text(R.id.txt_level))
        // 02:03 is 123 s; the stop test measures time played against it.
        assertEquals("02:03", player.text(R.id.txt_total_duration))
        // When the player opens, the session is recorded with status 2 and no muscles worked. A
        // full play ends with status 1 and all 8 worked.
        assertSession("Beginner 2", 8, 2, "0")
        click(player, R.id.img_play_pause)
        assertTrue(MusicService.VoiceListMediaPlayer.isPlaying && MusicService.MusicListMediaPlayer1.isPlaying && MusicService.SoundListMediaPlayer.isPlaying)
        assertEquals(R.drawable.ic_pause, shadowOf(player.findViewById<ImageView>(R.id.img_play_pause).drawable).createdFromResId)
        player.findViewById<SeekBar>(R.id.seek_main_voice).progress = 30
        player.findViewById<SeekBar>(R.id.seek_back_music).progress = 40
        // Seek bar progress 30 of 100 gives a volume of 0.3.
        assertEquals(0.3f, shadowOf(MusicService.VoiceListMediaPlayer).leftVolume, 0.001f)
        assertEquals(0.4f, shadowOf(MusicService.MusicListMediaPlayer1).leftVolume, 0.001f)
        idle(1) // the button takes a click every 750 ms
        click(player, R.id.img_play_pause)
        assertFalse(MusicService.VoiceListMediaPlayer.isPlaying || MusicService.MusicListMediaPlayer1.isPlaying)
        assertEquals(R.drawable.ic_play_footer, shadowOf(player.findViewById<ImageView>(R.id.img_play_pause).drawable).createdFromResId)
        idle(1)
        click(player, R.id.img_play_pause)
        assertTrue(MusicService.VoiceListMediaPlayer.isPlaying && MusicService.MusicListMediaPlayer1.isPlaying)
        screen.pause().stop().restart().start().resume() // the user leaves the app and comes back: the screen still hears the session's end
        // 140 one-second steps cover the 123 s session. The loop stops stepping once the screen
        // finishes.
        repeat(140) { if (!player.isFinishing) idle(1) }
        Host.waitFor { player.isFinishing }
        assertSession("Beginner 2", 8, 1, "8")
    }

    @Test
    fun playlistFollowsLanguageVoiceBeginningEndingAndDelays() {
        signIn(2)
        // advanced settings the way SettingActivity's start button sets them: voice 10, expert beginning, long ending
        val muscles = Utils.getContentFromAssets(context, "muscleBeginner1MR.json")
        app.settingsData = SettingsData().apply {
            // Positions are zero-based, so 9 selects the tenth voice.
            voicePosition = 9; beginingposition = 1; endingposition = 3; tensionposition = 5; relaxposition = 1
            muscleData = muscles; setTensionChecked(true); setRelaxChecked(false)
        }
        music = Robolectric.buildService(MusicService::class.java).create()
        start("1")
        val playlist = app.backgroundVoiceList.map { it.url.substringAfterLast('/').removeSuffix(".wav") + " " + it.delay }
        // Each muscle adds three entries: a cue with a 200 ms delay, a tension clip with 3000, and
        // a relax clip with 2000.
        val muscle = "v30pmr-right-hand 200, v30ptn\\d\\d 3000, v30prc[1-6] 2000"
        assertTrue(playlist.toString(), playlist.joinToString().matches(Regex(
            "v30pmr-intro-expert 0, v30pmr-relax-expert 0, $muscle, .*, v30pmr-end-long 5000")))
        // 27 entries: intro and relax, three for each of the 8 muscles, and the ending.
        assertEquals(2 + 8 * 3 + 1, playlist.size)
        // sequential relaxation: one file a muscle, relaxation pause after each; first voice, short beginning, sleep ending
        app.settingsData = SettingsData().apply {
            voicePosition = 0; beginingposition = 2; endingposition = 4; relaxposition = 4; muscleData = muscles
        }
        // The same service is started again with type 2; the playlist is rebuilt from the new
        // settings.
        start("2")
        assertEquals(listOf("v21sr-intro-short 0", "v21sr-relax-short 0", "v21sr-right-hand 5000", "v21sr-left-hand 5000",
            "v21sr-forehead 5000", "v21sr-jaw 5000", "v21sr-shoulders 5000", "v21sr-stomach 5000", "v21sr-right-leg 5000",
            "v21sr-left-leg 5000", "v21sr-end-sleep 5000"),
            app.backgroundVoiceList.map { it.url.substringAfterLast('/').removeSuffix(".wav") + " " + it.delay })
    }

    @Test
    fun forwardAndBackwardMoveBetweenMuscles() {
        val player = openPlayer(R.id.checkbox_beginner_two)
        click(player, R.id.img_play_pause)
        // backward on the first clip starts it again
        click(player, R.id.img_fast_backward)
        assertEquals("v01pmr-intro-beginner.wav", MusicService.mURL.substringAfterLast('/'))
        assertTrue(MusicService.VoiceListMediaPlayer?.isPlaying == true)
        click(player, R.id.img_fast_forward)
        assertEquals("v01pmr-relax-beginner.wav", MusicService.mURL.substringAfterLast('/'))
        // in the pause after the first muscle's tension cue: forward goes to the next muscle, the time left follows
        while (MusicService.voicePos < 5) idle(1)
        click(player, R.id.img_fast_forward)
        assertEquals("v01pmr-left-hand.wav", MusicService.mURL.substringAfterLast('/'))
        // After the jump, the first six entries count as done.
        assertEquals(timeLeft(6), player.text(R.id.txt_start_duration))
        idle(3)
        click(player, R.id.img_fast_backward)
        assertEquals("v01pmr-right-hand.wav", MusicService.mURL.substringAfterLast('/'))
        assertEquals(timeLeft(2), player.text(R.id.txt_start_duration))
    }

    @Test
    fun stoppingOrPausingBetweenFilesKeepsTheSessionAndItsHistory() {
        val player = openPlayer(R.id.checkbox_beginner_two)
        click(player, R.id.img_play_pause)
        // pause during the pause after a file, resume: the session goes on
        while (MusicService.voicePos < 5) idle(1)
        // No voice player exists while the pause between files runs.
        assertEquals(null, MusicService.VoiceListMediaPlayer)
        click(player, R.id.img_play_pause)
        idle(10)
        // While paused, ten seconds go by without the position moving.
        assertEquals(5, MusicService.voicePos)
        click(player, R.id.img_play_pause)
        idle(10)
        assertTrue(MusicService.voicePos > 5)
        // stop after two muscles: an unfinished session with the two muscles worked
        while (MusicService.voicePos < 11) idle(1)
        // The time left is parsed from mm:ss into seconds.
        val left = player.text(R.id.txt_start_duration).split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        click(player, R.id.img_stop)
        Host.waitFor { session()["status"].asInt == 0 }
        assertSession("Beginner 2", 8, 0, "2")
        // The recorded duration is m:s without padding. For example, 63 s left gives 60 s played,
        // recorded as "1:0".
        assertEquals("${(123 - left) / 60}:${(123 - left) % 60}", session()["duration"].asString) // the time played of 02:03
        // Seven seconds outlast the longest pause the stop could have fallen in.
        idle(7) // the pause the stop fell in (up to 6 s) has run out: no clip comes after the stop
        assertEquals(null, MusicService.VoiceListMediaPlayer)
        player.onBackPressed()
        Host.waitFor { player.isFinishing }
        assertSession("Beginner 2", 8, 0, "2")
    }

    @Test
    fun closingThePlayerMidSessionStopsItsTimersAndUnbinds() {
        val player = openPlayer(R.id.checkbox_beginner_two)
        click(player, R.id.img_play_pause)
        idle(2)
        screen.pause().stop().destroy()
        // Captured after destroy. If any timer still ran, these texts would change during the idle
        // below.
        val shown = player.text(R.id.txt_start_duration) to player.text(R.id.txt_csession_name)
        idle(3)
        assertEquals(shown, player.text(R.id.txt_start_duration) to player.text(R.id.txt_csession_name))
        // The connection is a static of the activity, so the shadow's list of unbound connections
        // can be checked for it.
        assertTrue(PlayPauseActivity.mConnection in shadowOf(context).unboundServiceConnections)
    }

    @Test
    fun forwardNearTheEndPlaysTheEndingAndARepeatPlaysTheSessionAgain() {
        val player = openPlayer(R.id.checkbox_beginner_two) { repeatposition = 1 }
        click(player, R.id.img_play_pause)
        val size = app.backgroundVoiceList.size
        // Stepping stops at the entry two before the end.
        while (MusicService.voicePos < size - 2) idle(1)
        assertEquals(size - 2, MusicService.voicePos)
        click(player, R.id.img_fast_forward)
        assertEquals("v01pmr-end-beginner.wav", MusicService.mURL.substringAfterLast('/'))
        assertTrue(MusicService.VoiceListMediaPlayer?.isPlaying == true)
        // the ending done, the second round begins with the first clip
        Host.waitFor { MusicService.mURL.endsWith("v01pmr-intro-beginner.wav") }
        // With repeat on, the second round starts again at position 1.
        assertTrue(MusicService.voicePos == 1 && MusicService.VoiceListMediaPlayer?.isPlaying == true)
    }

    @Test
    fun theOlderTwinMovesPausesStopsAndRepeatsAsThePlayerDoes() {
        val original = startOriginal { repeatposition = 1 }
        fun voice() = MusicService_Original.mURL.substringAfterLast('/')
        // the screen pauses, then moves; the clip that was playing is released
        fun move(forward: Boolean) {
            val old = MusicService_Original.VoiceListMediaPlayer
            original.pauseAudio()
            if (forward) original.forwardAudio() else original.backwardAudio()
            // END means the player that had been playing was released.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).state)
            assertTrue(MusicService_Original.VoiceListMediaPlayer?.isPlaying == true)
        }
        move(forward = false)
        assertEquals("v01pmr-intro-beginner.wav", voice())
        move(forward = true)
        // pause and resume in the pause between two clips: the next clip still comes
        Host.waitFor { MusicService_Original.VoiceListMediaPlayer == null }
        original.pauseAudio()
        idle(3)
        original.resumeAudio()
        Host.waitFor { MusicService_Original.VoiceListMediaPlayer != null }
        // forward two before the end plays the ending; then the repeat begins with the first clip
        val size = app.backgroundVoiceList.size
        while (MusicService_Original.voicePos < size - 2) idle(1)
        assertEquals(size - 2, MusicService_Original.voicePos)
        move(forward = true)
        assertEquals("v01pmr-end-beginner.wav", voice())
        Host.waitFor { voice() == "v01pmr-intro-beginner.wav" }
        // stop in the pause after a clip: no clip comes after the stop
        Host.waitFor { MusicService_Original.voicePos > 2 && MusicService_Original.VoiceListMediaPlayer == null }
        app.isSessionRunning = false
        original.stopAudio()
        idle(7)
        assertEquals(null, MusicService_Original.VoiceListMediaPlayer)
    }

    @Test
    fun theOlderTwinStopsTheLoaderWhenThePlaylistCannotBeBuilt() {
        var stops = 0
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) { stops++ }
        }
        // The receiver is registered before the service starts, so the one broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter("loader_stop"))
        // the voice catalogue lacks the session's first file
        startOriginal(play = false) { FileUtils.mapVoiceFiles.remove("v01pmr-intro-beginner") }
        Host.settle()
        // LocalBroadcastManager's instance is static, so the receiver must not stay registered for
        // later tests.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        // The loader is told to stop exactly once.
        assertEquals(1, stops)
    }

    /** Time left (mm:ss) once the playlist's first [files] files are done (the timer counts its first second at once). */
    private fun timeLeft(files: Int): String {
        val list = app.backgroundVoiceList
        // Each entry lasts DURATION plus its delay. Both sums are floored to seconds, and 1 is
        // subtracted for the timer's first tick. Example: a total of 124.0 s with 5.2 s done gives
        // 124 - 5 - 1 = 118, shown as "01:58".
        val left = list.sumOf { Host.DURATION + it.delay } / 1000 - list.take(files).sumOf { Host.DURATION + it.delay } / 1000 - 1
        return "%02d:%02d".format(left / 60, left % 60)
    }

    /** A signed-in user of [language] whose voice files are downloaded; the player's static state reset. */
    private fun signIn(language: Int) {
        // nanoTime gives every registration a new email on the shared stub server.
        val email = "play${System.nanoTime()}@example.com"
        val data = Host.call("api/register", """{"firstname":"Pia","lastname":"Lay","email":"$email","password":"secret1","language_id":$language}""").getAsJsonObject("data")
        PrefUtils.initPreference(context)
        PrefUtils.addUserInfo(Gson().fromJson(data["user"], User::class.java))
        token = data["token"].asString
        PrefUtils.putString("PREF_TOKEN", token)
        PrefUtils.putInt("PREF_LANGUAGE_ID", language)
        // Labels and catalogue sync each report once; the wait below needs both to succeed.
        var done = 0
        LabelUtils.getLabelsFromWeb(context, object : LabelUtils.OnLanguageRetrieved {
            override fun onSuccess() { done++ }
            override fun onFailed() {}
        })
        // the state a finished download leaves (see the first test): the catalogue synced, its files in Sounds/<language>
        app.isServiceRunningDownload = false
        FileUtils.mapVoiceFiles = null
        FileUtils(context).syncVoiceFiles(object : FileUtils.OnSyncComplete {
            override fun onSuccess() { done++ }
            override fun onFailed() {}
        })
        Host.waitFor { done == 2 }
        val dir = File(context.filesDir, "Sounds/$language").apply { mkdirs() }
        // One 8044-byte file for each catalogue entry, the size the download test finds on disk.
        FileUtils.mapVoiceFiles.values.forEach { File(dir, it.url.substringAfterLast('/')).writeBytes(ByteArray(8044)) }
        // The player keeps its state in statics that outlive a test, so they are reset here.
        app.isSessionRunning = false; MusicService.isclick1 = false; MusicService.voicePos = 1
        MusicService.VoiceListMediaPlayer = null; MusicService.MusicListMediaPlayer1 = null; MusicService.SoundListMediaPlayer = null
        MusicService.MusicListMediaPlayer2 = null; MusicService.SoundListMediaPlayer2 = null
    }

    /** Signed in, files downloaded; training screen (from 1): tick [box], play; its session then changed by [settings]. */
    private fun pickTraining(box: Int, settings: SettingsData.() -> Unit): TrainingActivity {
        signIn(1)
        val training = Robolectric.buildActivity(TrainingActivity::class.java,
            Intent(context, TrainingActivity::class.java).putExtra("from", "1")).setup().get()
        // backgroundSoundList is private, so reflection is used to see when the music and sounds
        // have loaded.
        val sounds = TrainingActivity::class.java.getDeclaredField("backgroundSoundList").apply { isAccessible = true }
        Host.waitFor { (sounds.get(training) as List<*>).isNotEmpty() } // its music and sounds loaded
        training.findViewById<CheckBox>(box).isChecked = true
        training.findViewById<View>(R.id.img_play).performClick()
        // The settings are changed after the click, so they alter the session the player is about
        // to read.
        app.settingsData.settings()
        return training
    }

    /** [pickTraining]; the player opens with the intent it got. */
    private fun openPlayer(box: Int, settings: SettingsData.() -> Unit = {}): PlayPauseActivity {
        val training = pickTraining(box, settings)
        // the system's part: the running MusicService is what the screen binds to
        music = Robolectric.buildService(MusicService::class.java).create()
        // The system's part of binding: bindService now hands the screen this service's binder.
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, MusicService::class.java), music.get().onBind(null))
        screen = Robolectric.buildActivity(PlayPauseActivity::class.java, shadowOf(training).nextStartedActivity).setup()
        val player = screen.get()
        runStarted()
        // The wait holds until the total duration is shown and the server has recorded the
        // session.
        Host.waitFor { player.text(R.id.txt_total_duration).isNotEmpty() && session().has("status") }
        idle(1)
        return player
    }

    /** MusicService_Original, MusicService's older twin (no screen binds it), started on Beginner 2 as the player starts MusicService. */
    private fun startOriginal(play: Boolean = true, settings: SettingsData.() -> Unit): MusicService_Original {
        pickTraining(R.id.checkbox_beginner_two, settings)
        // MusicService_Original keeps its own statics, so they are reset apart from
        // MusicService's.
        MusicService_Original.voicePos = 1; MusicService_Original.isclick1 = true; MusicService_Original.mURL = null
        MusicService_Original.MusicListMediaPlayer1 = null; MusicService_Original.SoundListMediaPlayer = null; MusicService_Original.VoiceListMediaPlayer = null
        val original = Robolectric.buildService(MusicService_Original::class.java).create().get()
        original.onStartCommand(Intent(context, MusicService_Original::class.java).putExtra("type", "1"), 0, 1)
        if (play) Host.waitFor { MusicService_Original.VoiceListMediaPlayer?.isPlaying == true && app.isSessionRunning }
        return original
    }

    /** The system's part: hands the start commands the screen sent to the running MusicService. */
    private fun runStarted() {
        while (true) {
            // Each pass takes one intent off the started list, so the loop ends when the list is
            // empty.
            val intent = shadowOf(context).nextStartedService ?: break
            // bindService is listed too; only start commands carry extras
            if (intent.component?.className == MusicService::class.java.name && intent.extras != null) {
                music.get().onStartCommand(intent, 0, 1)
            }
        }
    }

    private fun start(type: String) {
        app.isSessionRunning = false
        music.get().onStartCommand(Intent(context, MusicService::class.java).putExtra("type", type), 0, 1)
    }

    private fun click(player: PlayPauseActivity, id: Int) {
        player.findViewById<View>(id).performClick()
        runStarted()
        // Runs the tasks the click posted, without moving the clock.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun idle(seconds: Int) = repeat(seconds) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(5)
    }

    private fun PlayPauseActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun session(): JsonObject =
        Host.call("api/get-user-session", "{}", token).getAsJsonArray("data").firstOrNull()?.asJsonObject ?: JsonObject()

    private fun assertSession(name: String, muscles: Int, status: Int, worked: String) {
        val session = session()
        assertEquals(listOf(name, muscles, status, worked), listOf(session["sessionname"].asString, session["noofmuscle"].asInt,
            session["status"].asInt, session["ActualMuscleWorkByUser"].asString))
    }
}
