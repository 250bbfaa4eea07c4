/*
 * Shows the dashboard screen: it adds a DashboardFragment to the container and starts
 * DownloadService unless `app` reports that a download is running or finished. It may then open
 * two dialogs. The download dialog reads the "totalFile" and "totalDownloadFile" counters from the
 * "MySharedPref" preferences, and a CountDownTimer polls them every second to refresh the progress
 * text and dismiss the dialog when done. The free-trial dialog appears only when the launching
 * intent asks for it and the persisted PREF_FREE_TRIAL_DIALOG flag is still false. onCreate
 * initialises PrefUtils and sharedPreferences before either dialog reads them.
 */
package com.velderen.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.velderen.DownloadService
import com.velderen.R
import com.velderen.app
import com.velderen.fragments.DashboardFragment
import com.velderen.fragments.MenuFragment
import com.velderen.utils.FileUtils
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils

class DashboardActivity : AppCompatActivity() {

    private lateinit var fileUtils: FileUtils
    /**
     * Taken from the launching intent's "showfreetrialdialog" extra; true means the caller asks
     * for the free-trial dialog.
     */
    private var freeTrialShowDialog: Boolean = false
    /**
     * Copy of the persisted PREF_FREE_TRIAL_DIALOG flag; once it is true, the free-trial dialog is
     * not shown again.
     */
    private var showFreeTrialDialog: Boolean = false
    /**
     * Assigned in onCreate; showDownloadingDialog dereferences it with !!, so calling that method
     * before onCreate throws.
     */
    var sharedPreferences: SharedPreferences? = null
    /**
     * Kept so onDestroy can stop the polling; each call to showDownloadingDialog replaces it.
     */
    private var downloadTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_dashboard)
        fileUtils = FileUtils(this)
        PrefUtils.initPreference(this)
        sharedPreferences = getSharedPreferences("MySharedPref", MODE_PRIVATE)
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        supportFragmentManager.beginTransaction().add(R.id.container_dashboard, DashboardFragment()).commitAllowingStateLoss()
        if (!app.isDownloading && !app.isDownloaded)
            startService(Intent(this, DownloadService::class.java))

        // PREF_SHOW_MESSAGE becomes true only when the user closes the download dialog, so the
        // dialog reappears on every launch until then.
        if (!PrefUtils.getBoolean("PREF_SHOW_MESSAGE"))
            showDownloadingDialog("Downloading...")

        freeTrialShowDialog = intent.getBooleanExtra("showfreetrialdialog", false)

        showFreeTrialDialog = PrefUtils.getBoolean("PREF_FREE_TRIAL_DIALOG")
        setLabel()
        clicks()

    }

    private fun setLabel() {
        // Example: the extra is true and the stored flag is false, so the flag is written and the
        // dialog shows; on the next such launch the stored flag is true and the dialog is skipped.
        if (freeTrialShowDialog && !showFreeTrialDialog) {
            PrefUtils.putBoolean("PREF_FREE_TRIAL_DIALOG", true)
            val dialogTitle = LabelUtils.getLabel(this, "free_trial")
            val dialogDesc = LabelUtils.getLabel(this, "advanced_desc_1")

            showFreeTrialDialog(dialogTitle, dialogDesc)
        }

        findViewById<AppCompatTextView>(R.id.txt_title).text = LabelUtils.getLabel(this, "velderen_muscle_training")
    }

    private fun clicks() {
        // Opens MenuFragment as a dialog fragment through show(transaction, tag).
        findViewById<AppCompatImageView>(R.id.img_menu).setOnClickListener {
            supportFragmentManager.beginTransaction()
            val fragment = MenuFragment()
            fragment.show(supportFragmentManager.beginTransaction(), "DashboardFragment")
        }
    }

    private fun showFreeTrialDialog(title: String, desc: String)
    {
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(desc)
                .setNegativeButton(LabelUtils.getLabel(this, "close"), DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                }).show()
    }

    fun showDownloadingDialog(title: String) {

        // Both counters default to 0 when they are absent.
        val total = sharedPreferences!!.getInt("totalFile",0)
        val totalDownload = sharedPreferences!!.getInt("totalDownloadFile",0)
        // The dialog is built only while downloaded ≤ total: 3/10 shows it, 11/10 skips it, and
        // 0/0 still shows it.
        if(totalDownload <= total) {

            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
            // A total of 0 means no count is known yet, so the message leaves out the progress
            // line.
            if(total != 0)
            builder.setMessage(LabelUtils.getLabel(this, "to_improve_smooth_music_playing_experience")+"\n\nFile Downloaded : "+sharedPreferences!!.getInt("totalDownloadFile",0)+"/"+total)
            else
                builder.setMessage(LabelUtils.getLabel(this, "to_improve_smooth_music_playing_experience") + "\n")

            builder.setPositiveButton(LabelUtils.getLabel(this, "close")) { dialog, which ->
                dialog.dismiss()
                // Persisting this stops onCreate from showing the dialog on later launches.
                PrefUtils.putBoolean("PREF_SHOW_MESSAGE", true)
            }

            val alert: AlertDialog = builder.create()
            // Neither an outside touch nor back dismisses the dialog; only the button or the timer
            // does.
            alert.setCanceledOnTouchOutside(false)
            alert.setCancelable(false)
            alert.show()
            // getButton returns the button only after show(), so this call must come after it.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false)

            // Refreshes the download progress every second until all files are downloaded
            downloadTimer = object : CountDownTimer(Long.MAX_VALUE, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Re-reads the counters on every tick. Example: 4/10 updates the text; 10/10
                    // dismisses the dialog and stops the timer; while total is 0 nothing changes
                    // and ticking continues.
                    val total = sharedPreferences!!.getInt("totalFile",0)
                    val totalDownload = sharedPreferences!!.getInt("totalDownloadFile",0)
                    if(totalDownload < total) {
                        alert.setMessage(LabelUtils.getLabel(this@DashboardActivity, "to_improve_smooth_music_playing_experience")+"\n\nFile Downloaded : "+sharedPreferences!!.getInt("totalDownloadFile",0)+"/"+total)
                    }else if (total != 0) {
                        alert.dismiss()
                        cancel()
                    }
                }
                // With a duration of Long.MAX_VALUE this is effectively never reached; polling
                // ends through cancel() in onTick or in onDestroy.
                override fun onFinish() {

                }
            }.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks once the activity is gone, so they no longer touch its dialog.
        downloadTimer?.cancel()
    }

    /**
     * Slides the message text up, hides it again after 5000 ms, and sets PREF_SHOW_MESSAGE so
     * onCreate stops showing the download dialog.
     */
    private fun showSnakebar() {
        findViewById<AppCompatTextView>(R.id.txt_message).text = LabelUtils.getLabel(this, "to_improve_smooth_music_playing_experience")

        findViewById<AppCompatTextView>(R.id.txt_message).setAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_up))
        findViewById<AppCompatTextView>(R.id.txt_message).visibility = View.VISIBLE

        Handler(Looper.getMainLooper()).postDelayed({
            findViewById<AppCompatTextView>(R.id.txt_message).setAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_down))
            findViewById<AppCompatTextView>(R.id.txt_message).visibility = View.GONE
        }, 5000)

        PrefUtils.putBoolean("PREF_SHOW_MESSAGE", true)
    }
}
