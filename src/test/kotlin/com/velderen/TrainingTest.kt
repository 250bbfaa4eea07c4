/*
 * Robolectric tests for the training screens and the sessions saved in Realm. signIn registers a
 * user and stores what the login stores. It also loads the labels and syncs the voice catalogue,
 * so the screens open as they would after a real login. The helpers then follow the app's own
 * path: a dashboard card opens training, beginner's "edit" opens the muscles screen, and that
 * screen opens the settings. Intents are taken from shadowOf(...).nextStartedActivity, and results
 * are read from app's fields, the Realm rows and the latest toast or dialog. The later tests cover
 * id assignment, replacement, per-training lists and locking by plan.
 */
package com.velderen

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.velderen.activity.AddModifySessionActivity
import com.velderen.activity.DashboardActivity
import com.velderen.activity.ModifySessionActivity
import com.velderen.activity.PlayPauseActivity
import com.velderen.activity.SettingActivity
import com.velderen.activity.TrainingActivity
import com.velderen.adapters.AddModifySessionAdapter
import com.velderen.model.SettingsData
import com.velderen.model.User
import com.velderen.utils.FileUtils
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils
import com.velderen.utils.Utils
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrainingTest {
    /**
     * A getter, so the application is looked up each time it is used.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() = Host.start()

    // ---- helpers: the signed-in state the app's login leaves, and the app's own screens in order ----

    private fun register(): Pair<User, String> {
        val email = "train${System.nanoTime()}@example.com"
        // A new email on every call, so each test gets a new account.
        val data = Host.call("api/register", """{"firstname":"Tom","lastname":"Train","email":"$email","password":"secret1"}""")["data"].asJsonObject
        return Gson().fromJson(data["user"], User::class.java) to data["token"].asString
    }

    /** Stores what the login stores (PREF_BASIC as it sets it), the labels, and syncs the voice catalogue. */
    private fun signIn(account: Pair<User, String> = register()): Pair<User, String> {
        val (user, token) = account
        PrefUtils.initPreference(context)
        PrefUtils.addUserInfo(user)
        PrefUtils.putString("PREF_TOKEN", token)
        // Basic means not paid and not on trial. paiduser 0 with istrialuser 0 gives true.
        // paiduser 1, or istrialuser 1, gives false.
        PrefUtils.putBoolean("PREF_BASIC", user.paiduser != 1 && user.istrialuser == 0)
        PrefUtils.putInt("PREF_LANGUAGE_ID", 1)
        var done = false
        // Labels load asynchronously. The flag set in onSuccess is what ends the wait; a failure
        // leaves it false.
        LabelUtils.getLabelsFromWeb(context, object : LabelUtils.OnLanguageRetrieved {
            override fun onSuccess() { done = true }
            override fun onFailed() {}
        })
        Host.waitFor { done }
        // Clearing the voice map makes syncVoiceFiles fetch it again for this user. The flag is
        // reset so the wait below reflects only the sync.
        FileUtils.mapVoiceFiles = null
        done = false
        FileUtils(context).syncVoiceFiles(object : FileUtils.OnSyncComplete {
            override fun onSuccess() { done = true }
            override fun onFailed() {}
        })
        Host.waitFor { done }
        // Each sign-in starts with an empty app.sessionList.
        app.sessionList.clear()
        return account
    }

    private fun label(key: String) = LabelUtils.getLabel(context, key)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The training screen as the dashboard's card starts it; waits for the music catalogue it fetches. */
    private fun training(from: Int): ActivityController<TrainingActivity> {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // from picks the card, using from - 1 as the index. 1 is muscle relaxation, 2 sequential
        // training and 3 total relaxation.
        dashboard.findViewById<CardView>(listOf(R.id.btn_muscle_relaxation, R.id.btn_sequential_training, R.id.btn_total_relaxation)[from - 1]).performClick()
        val training = Robolectric.buildActivity(TrainingActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup()
        // Gives the music catalogue fetch time to land. The controller is returned so that tests
        // can pause and resume the screen.
        Host.settle(500)
        return training
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        // Fails right away if a different screen was started. This also removes the intent from
        // Robolectric's queue.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Beginner checked, its "edit": the muscles screen hands the beginner muscles on to the settings screen. */
    private fun settingsForBeginner(training: TrainingActivity): SettingActivity {
        // Clicks only when the box is unchecked, so calling this twice on one screen does not
        // uncheck beginner.
        training.findViewById<CheckBox>(R.id.checkbox_beginner).apply { if (!isChecked) performClick() }
        training.findViewById<View>(R.id.txt_edit_beginner).performClick()
        // Two hops: training to the muscles screen, then the muscles screen to the settings.
        val settings = next(next(training, AddModifySessionActivity::class.java), SettingActivity::class.java)
        // The settings screen is ready once its sound list shows rows.
        Host.waitFor { settings.findViewById<RecyclerView>(R.id.recycler_view_sound).childCount > 0 }
        return settings
    }

    /** The session-name dialog of save / save as: types [name] and saves. */
    private fun nameDialog(name: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.et_session_name).setText(name)
        dialog.findViewById<View>(R.id.btn_save).performClick()
    }

    private fun saveAs(settings: SettingActivity, name: String) {
        settings.findViewById<View>(R.id.btn_save_as).performClick()
        nameDialog(name)
        // A successful save as closes the settings screen.
        assertTrue(settings.isFinishing)
    }

    /**
     * Every SettingsData row in the default Realm, in the order Realm returns them.
     */
    private fun stored() = Realm.getDefaultInstance().where(SettingsData::class.java).findAll()

    private fun sessions(training: TrainingActivity) = training.findViewById<RecyclerView>(R.id.recycler_view_sessions)

    /** Row [i] of a list, scrolled to as the user would. */
    private fun row(list: RecyclerView, i: Int): View {
        // Scrolls first, because only rows that are laid out have holders. The short settle lets
        // the scroll finish.
        list.scrollToPosition(i)
        Host.settle(50)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun names(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.btn_radio_session).text.toString() }

    private fun spinner(activity: Activity, id: Int) = activity.findViewById<Spinner>(id)

    // ---- the jobs ----

    @Test
    fun trainingScreenPlaysPresetsAndListsSelectsEditsAndDeletesTheUsersSessions() {
        signIn()
        val controller = training(1)
        val training = controller.get()
        saveAs(settingsForBeginner(training), "Morning")
        saveAs(settingsForBeginner(training), "Evening")
        // Pausing and resuming makes the screen reload its saved sessions, so both new rows
        // appear.
        controller.pause().resume()
        Host.settle(200)
        val list = sessions(training)
        assertEquals(listOf("Morning", "Evening"), names(list))

        // With beginner unchecked and no saved session selected, play has nothing to start.
        training.findViewById<CheckBox>(R.id.checkbox_beginner).performClick() // unchecks: nothing selected
        training.findViewById<View>(R.id.img_play).performClick()
        assertEquals(label("please_select_session_type"), toast())
        assertNull(shadowOf(training).nextStartedActivity)

        row(list, 1).findViewById<View>(R.id.btn_radio_session).performClick()
        training.findViewById<View>(R.id.img_play).performClick()
        val play = shadowOf(training).nextStartedActivity
        assertEquals(PlayPauseActivity::class.java.name, play.component!!.className)
        // The selected session is played with the training's from value, and app.settingsData is
        // set to it.
        assertEquals("1", play.getStringExtra("from"))
        assertEquals("Evening", app.settingsData.settingname)
        Host.settle(100)
        row(list, 1).findViewById<View>(R.id.img_edit).performClick()
        val edit = shadowOf(training).nextStartedActivity
        assertEquals(AddModifySessionActivity::class.java.name, edit.component!!.className)
        // Editing a saved session passes its stored muscle JSON on. The second Realm row is
        // Evening, the second row of the list.
        assertEquals(stored()[1].muscleData, edit.getStringExtra("jsondata"))

        row(list, 0).findViewById<View>(R.id.btn_radio_session).performClick()
        Host.settle(100)
        // Deletes row 0, the session selected just before, after confirming with the dialog's
        // positive button.
        row(list, 0).findViewById<View>(R.id.img_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle(100)
        assertEquals(label("user_session_deleted_successfully"), toast())
        assertEquals(listOf("Evening"), names(list))
        assertEquals(listOf("Evening"), stored().map { it.settingname })
        // the deleted session was the selected one: none is selected now
        assertFalse(row(list, 0).findViewById<CompoundButton>(R.id.btn_radio_session).isChecked)
        // Deleting the selected session also resets app.position_selected_training to -1.
        assertEquals(-1, app.position_selected_training)

        training.findViewById<View>(R.id.txt_add_user_defined).performClick()
        val add = shadowOf(training).nextStartedActivity
        assertEquals(AddModifySessionActivity::class.java.name, add.component!!.className)
        // Adding a session opens the muscles screen with isAdd set.
        assertTrue(add.getBooleanExtra("isAdd", false))

        training.findViewById<CheckBox>(R.id.checkbox_advanced).performClick()
        training.findViewById<View>(R.id.img_play).performClick()
        assertEquals(PlayPauseActivity::class.java.name, shadowOf(training).nextStartedActivity.component!!.className)
        assertEquals(label("expert_1"), app.settingsData.settingname)
        // The advanced preset plays as expert_1, with beginingposition 1.
        assertEquals(1, app.settingsData.beginingposition)

        val instant = training(3).get()
        // Total relaxation (from 3) does not show the saved sessions list.
        assertEquals(View.GONE, sessions(instant).visibility)
        instant.findViewById<CheckBox>(R.id.checkbox_advanced).performClick()
        instant.findViewById<View>(R.id.img_play).performClick()
        assertEquals("3", shadowOf(instant).nextStartedActivity.getStringExtra("from"))
        assertEquals(label("expert"), app.settingsData.settingname)
        // Its expert preset is named expert, and app.tir_file_type is set to 1.
        assertEquals(1, app.tir_file_type)

        // No card opens from 4, so the intent is built by hand.
        val four = Robolectric.buildActivity(TrainingActivity::class.java, Intent(context, TrainingActivity::class.java).putExtra("from", "4")).setup().get()
        Host.settle(500)
        four.findViewById<CheckBox>(R.id.checkbox_beginner_two).performClick()
        four.findViewById<View>(R.id.img_play).performClick()
        assertEquals(PlayPauseActivity::class.java.name, shadowOf(four).nextStartedActivity.component!!.className)
        assertEquals(Utils.getContentFromAssets(context, "muscleBeginner1SR.json"), app.settingsData.muscleData) // the second set, as its muscles screen loads it
    }

    @Test
    fun screensOpenedWithoutANetworkOpenAndPlayOnceItIsBack() {
        signIn()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // Removing the active network makes the screens open offline. The old network info is kept
        // so it can be put back later.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val training = training(1).get()
        training.findViewById<CheckBox>(R.id.checkbox_beginner).performClick()
        training.findViewById<View>(R.id.txt_edit_beginner).performClick()
        // no music list stored yet: the settings screen opens without one
        val settings = next(next(training, AddModifySessionActivity::class.java), SettingActivity::class.java)
        assertEquals(label("settings"), settings.findViewById<TextView>(R.id.txt_title).text)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        training.findViewById<View>(R.id.img_play).performClick() // before the music list is there
        // Play refuses while the music list is still missing, shows please_wait and starts
        // nothing. After a settle the fetch has landed and play works.
        assertEquals(label("please_wait"), toast())
        assertNull(shadowOf(training).nextStartedActivity)
        Host.settle(500)
        training.findViewById<View>(R.id.img_play).performClick()
        assertEquals(PlayPauseActivity::class.java.name, shadowOf(training).nextStartedActivity.component!!.className)
    }

    @Test
    fun musclesAreSelectedForANewSession() {
        signIn()
        val training = training(1).get()
        training.findViewById<View>(R.id.txt_add_user_defined).performClick()
        val settings = next(next(training, AddModifySessionActivity::class.java), SettingActivity::class.java)
        // A new session with no muscles chosen cannot start.
        settings.findViewById<View>(R.id.btn_start).performClick()
        assertEquals(label("select_muscles_to_continue"), toast())

        settings.findViewById<View>(R.id.txt_repeat_session).performClick()
        val toModify = shadowOf(settings).nextStartedActivity
        val modify = Robolectric.buildActivity(ModifySessionActivity::class.java, toModify).setup().get()
        val groups = modify.findViewById<RecyclerView>(R.id.recycler_view)
        // Groups form an outer list, and each group holds its own inner list. This gets muscle i
        // of a group, scrolling both lists to reach it.
        fun muscle(group: Int, i: Int) = row(row(groups, group).findViewById(R.id.recycler_view), i) as CheckBox
        assertEquals(label("muscle_group_hands_arms"), row(groups, 0).findViewById<TextView>(R.id.txt_muscle).text)
        assertEquals(label("muscle_right_hand"), muscle(0, 0).text)
        modify.findViewById<View>(R.id.btn_save).performClick()
        // Saving with no muscle checked is refused.
        assertEquals(label("select_at_least_one_muscle_group"), toast())
        muscle(0, 0).performClick()
        muscle(0, 1).performClick()
        muscle(0, 1).performClick() // another muscle of the group on and off again: the group still has one
        // One muscle is still checked, so the group counts as chosen.
        assertTrue((groups.adapter as AddModifySessionAdapter).muscleListArray[0].isAnyCheckboxChecked)
        modify.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(label("select_muscles_to_continue"), toast()) // the legs and feet are on, with none of them chosen
        muscle(4, 2).performClick()
        modify.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(modify.isFinishing)
        val result = shadowOf(modify)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // Robolectric does not pass a result back by itself, so the finished screen's result is
        // handed to the settings screen here.
        shadowOf(settings).receiveResult(toModify, result.resultCode, result.resultIntent)

        settings.findViewById<View>(R.id.btn_start).performClick()
        assertEquals(PlayPauseActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // Captures a muscle's title when it is directly followed by its muscleid and, inside the
        // same object (no '}' between), by "isChecked":true. The muscles come out in their JSON
        // order.
        val chosen = Regex(""""title":"(\w+)","muscleid"[^}]*"isChecked":true""").findAll(app.settingsData.muscleData).map { it.groupValues[1] }
        assertEquals(listOf("muscle_right_hand", "muscle_feet"), chosen.toList())
    }

    @Test
    fun sessionSettingsAreChosenStartedAndSaved() {
        signIn()
        val settings = settingsForBeginner(training(1).get())
        settings.findViewById<View>(R.id.txt_select_voice_selected).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        Host.settle(100)
        val voice = row(sheet.findViewById(R.id.recycler_voices_selection), 2)
        voice.findViewById<View>(R.id.btn_radio).performClick()
        voice.findViewById<View>(R.id.btn_play).performClick()
        val preview = ShadowDialog.getLatestDialog()
        // The preview message appears once the voice file has been downloaded. The file is checked
        // on disk just below.
        Host.waitFor { preview.findViewById<TextView>(R.id.txt_dialog_message).text == label("playing_press_cancel_to_stop") }
        assertTrue(File(context.filesDir, "Sounds/1/v03pmr-relax-expert.wav").exists())
        preview.findViewById<View>(R.id.txt_dialog_yes).performClick()
        val voices = sheet.findViewById<RecyclerView>(R.id.recycler_voices_selection)
        // Tapping the row itself also selects it, which unchecks row 2's button.
        row(voices, 0).findViewById<View>(R.id.cnstrnt_voice_selection).performClick() // the row, not its button
        Host.settle(50)
        assertFalse(row(voices, 2).findViewById<CompoundButton>(R.id.btn_radio).isChecked)
        row(voices, 2).findViewById<View>(R.id.btn_radio).performClick()
        Host.settle(50)
        // a preview cancelled while its file downloads stays silent when the file arrives (a released player refuses calls, as on a device)
        ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        // Starts the row 3 preview and cancels it at once, before its file arrives. The wait and
        // settle let the download finish with the preview already cancelled.
        row(voices, 3).findViewById<View>(R.id.btn_play).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txt_dialog_yes).performClick()
        Host.waitFor { File(context.filesDir, "Sounds/1/v04pmr-relax-expert.wav").exists() }
        Host.settle(100)
        // Confirms the sheet. The settings screen now shows the label of voice row 2.
        sheet.findViewById<View>(R.id.btn_select_dialog).performClick()
        assertEquals(label("remy_de_essed"), settings.findViewById<TextView>(R.id.txt_select_voice_selected).text)

        val music = settings.findViewById<RecyclerView>(R.id.recycler_view_music)
        // Picks music row 2 and then sound row 1, and each name is shown in its slot.
        row(music, 2).findViewById<View>(R.id.layout_music).performClick()
        assertEquals(label("music_three"), settings.findViewById<TextView>(R.id.txt_music1).text)
        row(settings.findViewById(R.id.recycler_view_sound), 1).findViewById<View>(R.id.layout_music).performClick()
        assertEquals(label("sound_waves"), settings.findViewById<TextView>(R.id.txt_music2).text)
        // Plays a music sample. The sample dialog shows the track's name and then the playing
        // message.
        row(music, 2).findViewById<View>(R.id.img_play).performClick()
        val sample = ShadowDialog.getLatestDialog()
        assertEquals(label("music_three"), sample.findViewById<TextView>(R.id.txt_dialog_header).text)
        Host.waitFor { sample.findViewById<TextView>(R.id.txt_dialog_message).text == label("playing_press_cancel_to_stop") }
        sample.findViewById<View>(R.id.txt_dialog_yes).performClick()

        spinner(settings, R.id.spinner_tension_time).setSelection(3)
        spinner(settings, R.id.spinner_relaxation_time).setSelection(5)
        spinner(settings, R.id.spinner_beginner).setSelection(2)
        spinner(settings, R.id.spinner_ending).setSelection(4)
        settings.findViewById<SeekBar>(R.id.seekbar_voice).progress = 40
        settings.findViewById<SeekBar>(R.id.seekbar_music1).progress = 30
        settings.findViewById<SeekBar>(R.id.seekbar_music2).progress = 20

        settings.findViewById<View>(R.id.btn_start).performClick()
        val play = shadowOf(settings).nextStartedActivity
        assertEquals(PlayPauseActivity::class.java.name, play.component!!.className)
        // The start intent carries the chosen list positions: voice 2, music 2 and sound 1.
        assertEquals(listOf(2, 2, 1), listOf("VOICEPOSITION", "MUSICPOSITION", "SOUNDPOSITION").map { play.getIntExtra(it, -1) })

        settings.findViewById<View>(R.id.btn_save).performClick()
        // A name of a single space is refused as empty, and the dialog stays open for the next
        // try.
        nameDialog(" ")
        assertEquals(label("please_enter_session_name"), toast())
        nameDialog("Calm")
        assertEquals(label("session_saved"), toast())
        assertTrue(settings.isFinishing)
        val saved = stored().single()
        assertEquals("Calm", saved.settingname)
        assertEquals("1", saved.from)
        // The first saved session gets settingId 1. Then come the voice, music and sound
        // positions. Then the spinner selections 3, 5, 2 and 4. Last are the volumes 40, 30 and
        // 20, taken exactly from the seek bars.
        assertEquals(listOf(1, 2, 2, 1, 3, 5, 2, 4, 40, 30, 20), with(saved) {
            listOf(settingId, voicePosition, bgMusicposition, bgSoundposition, tensionposition, relaxposition,
                beginingposition, endingposition, voiceVolumeposition, musicVolumeposition, soundVolumeposition)
        })
        assertTrue(saved.isTensionChecked && saved.isRelaxChecked) // the switches start on, as in the presets
    }

    // ---- the rules they rest on ----

    @Test
    fun savedSessionsTakeTheNextIdReplaceByKeyListPerTrainingAndSurviveARestart() {
        signIn()
        val relaxation = training(1)
        // Two trainings run side by side, so saves from each can be told apart.
        val sequential = training(2)
        saveAs(settingsForBeginner(relaxation.get()), "A")
        saveAs(settingsForBeginner(relaxation.get()), "B")
        saveAs(settingsForBeginner(sequential.get()), "C")
        relaxation.pause().resume()
        sequential.pause().resume()
        val list = sessions(relaxation.get())
        // Each training lists only its own saved sessions.
        assertEquals(listOf("A", "B"), names(list))
        assertEquals(listOf("C"), names(sessions(sequential.get())))

        row(list, 1).findViewById<View>(R.id.btn_radio_session).performClick()
        Host.settle(50)
        row(list, 1).findViewById<View>(R.id.img_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After B (id 2) is deleted, ids 1 and 3 remain. The next id is one past the largest, so D
        // gets 4. Counting rows would give 3, and saving under 3 would replace C.
        saveAs(settingsForBeginner(relaxation.get()), "D") // after the largest id, not the count: C stays

        relaxation.pause().resume()
        Host.settle(50)
        row(list, 0).findViewById<View>(R.id.btn_radio_session).performClick()
        relaxation.get().findViewById<View>(R.id.img_setting).performClick()
        val settings = next(relaxation.get(), SettingActivity::class.java)
        settings.findViewById<View>(R.id.txt_repeat_session).performClick()
        val modify = next(settings, ModifySessionActivity::class.java)
        // Saving the muscles unchanged is enough to let the settings be saved.
        modify.findViewById<View>(R.id.btn_save).performClick() // its muscles as saved
        assertTrue(modify.isFinishing)
        spinner(settings, R.id.spinner_voice).setSelection(4)
        // Saving from a saved session's settings replaces that row under its id. A keeps id 1 and
        // now has voicePosition 4.
        settings.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(settings.isFinishing)

        // Realm is set up again, and the rows read back are the ones on disk.
        Realm.init(context) // a restart
        val all = stored().sortedBy { it.settingId }
        assertEquals(listOf("A" to 1, "C" to 3, "D" to 4), all.map { it.settingname to it.settingId })
        // Only A's voice changed. C and D keep position 0.
        assertEquals(listOf(4, 0, 0), all.map { it.voicePosition })
    }

    @Test
    fun whenTheTrialEndsSessionsAndSettingsLockAndAPaidPlanUnlocksThem() {
        val (user, token) = signIn()
        // PREF_BASIC is set to true while the stored user is still on trial. In this state, saving
        // and the second set still work.
        PrefUtils.putBoolean("PREF_BASIC", true) // as the registration leaves it, Basic chosen on the upgrade screen
        val trial = settingsForBeginner(training(1).get())
        trial.findViewById<View>(R.id.btn_save).performClick()
        nameDialog("Mine")
        assertEquals(listOf("Mine"), stored().map { it.settingname })
        val second = training(1).get()
        second.findViewById<CheckBox>(R.id.checkbox_beginner_two).performClick()
        second.findViewById<View>(R.id.txt_edit_beginner_two).performClick()
        val muscles = next(second, AddModifySessionActivity::class.java)
        // From training 1, the second beginner set passes muscleBeginner1MR.json on to the
        // settings screen.
        assertEquals(Utils.getContentFromAssets(context, "muscleBeginner1MR.json"), shadowOf(muscles).nextStartedActivity.getStringExtra("muscledata"))

        // With istrialuser set to 0 and the user not paid, signIn stores PREF_BASIC as true, and
        // the premium features below lock.
        signIn(user.apply { istrialuser = 0 } to token) // the trial has run out: the login stores a basic user
        var training = training(1).get()
        // Selecting a saved session is refused with the premium toast and leaves nothing selected.
        row(sessions(training), 0).findViewById<View>(R.id.btn_radio_session).performClick()
        assertEquals(label("feature_only_available_for_premium_users"), toast())
        assertEquals(-1, app.position_selected_training)
        training.findViewById<View>(R.id.txt_add_user_defined).performClick()
        assertNull(shadowOf(training).nextStartedActivity)
        var settings = settingsForBeginner(training)
        // On the settings screen the tension spinner is disabled, the muscles screen does not
        // open, and voice row 1 cannot be chosen.
        assertFalse(spinner(settings, R.id.spinner_tension_time).isEnabled)
        settings.findViewById<View>(R.id.txt_repeat_session).performClick()
        assertNull(shadowOf(settings).nextStartedActivity)
        settings.findViewById<View>(R.id.txt_select_voice_selected).performClick()
        assertFalse(row(ShadowDialog.getLatestDialog().findViewById(R.id.recycler_voices_selection), 1).findViewById<View>(R.id.btn_radio).isEnabled)
        settings.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(label("feature_only_available_for_premium_users"), toast())
        // The refused save adds nothing, so only "Mine" is stored.
        assertEquals(1, stored().size)

        // A subscription is stored on the server while payments are on. Payments are switched off
        // again even if the call throws.
        Host.server.setPaymentsEnabled(true)
        try {
            Host.call("api/store-subscription", """{"bookingno":"B${System.nanoTime()}","stripeToken":"tok_visa"}""", token)
        } finally {
            Host.server.setPaymentsEnabled(false)
        }
        // The profile fetched after subscribing is stored, which sets PREF_BASIC from that
        // profile.
        signIn(Gson().fromJson(Host.call("api/profile", "{}", token)["data"], User::class.java) to token)
        training = training(1).get()
        row(sessions(training), 0).findViewById<View>(R.id.btn_radio_session).performClick()
        // The saved session can be selected again, and the settings are unlocked.
        assertEquals(0, app.position_selected_training)
        training.findViewById<View>(R.id.img_setting).performClick()
        settings = next(training, SettingActivity::class.java)
        assertTrue(spinner(settings, R.id.spinner_tension_time).isEnabled)
        settings.findViewById<View>(R.id.txt_select_voice_selected).performClick()
        assertTrue(row(ShadowDialog.getLatestDialog().findViewById(R.id.recycler_voices_selection), 1).findViewById<View>(R.id.btn_radio).isEnabled)
    }
}
