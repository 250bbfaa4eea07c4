/*
 * Syncs the voice file list through FileUtils, then downloads every voice file on a pool of
 * fifteen threads, and can be both started and bound. onStartCommand runs the sync; on success
 * downloadNow queues one DownloadingThread per file, and on failure only a toast is shown. A
 * main-thread check every second stops the service once the pool has terminated and
 * app.isServiceRunningDownload is false, a flag that onUnbind clears. onCreate and onDestroy set
 * app.isDownloading and app.isDownloaded around the service's lifetime.
 */
package com.velderen

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.velderen.utils.FileUtils
import com.velderen.utils.LabelUtils

import java.util.Calendar
import java.util.concurrent.Executors

class DownloadService : Service() {
    private lateinit var fileUtils: FileUtils


    /**
     * On API 26 and later this id is also used as the channel's visible name.
     */
    private val NOTIFICATION_CHANNEL_ID = "my_notification_progress_channel"

    /**
     * Makes displayNotification run once per service instance, so the channel and foreground
     * notification are set up only on the first call.
     */
    private var isDownloadServiceRunning = false
    private val mBinder = LocalBinder()
    private lateinit var notificationCompatBuilder: NotificationCompat.Builder
    private lateinit var notificationManager: NotificationManager
    var status = 0
    var sharedPreferences: SharedPreferences? = null
    private val TAG = "DownloadService"


    override fun onCreate() {
        super.onCreate()
        fileUtils = FileUtils(this@DownloadService)

        // Stays true from creation until onDestroy, even when the sync fails and no download is
        // queued.
        app.isDownloading = true
        sharedPreferences = getSharedPreferences("MySharedPref", Context.MODE_PRIVATE)

    }

    override fun onBind(intent: Intent?): IBinder? {
        return mBinder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        fileUtils.writeLog("${TAG} :: Downloading Started in Service")


        // Downloads start only from the success callback, so nothing is fetched until the file
        // list has been synced.
        fileUtils.syncVoiceFiles(object : FileUtils.OnSyncComplete {
            override fun onSuccess() {
                downloadNow()

            }

            override fun onFailed() {

                Toast.makeText(
                    this@DownloadService,
                    LabelUtils.getLabel(this@DownloadService, "please_check_your_internet_connection"),
                    Toast.LENGTH_LONG
                ).show()

            }
        })

        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again, repeating the sync.
        return START_STICKY

    }


    fun downloadNow() {

        fileUtils.writeLog("${TAG} :: downloadNow Called")

        val voiceFiles = fileUtils.allVoiceFiles
        // At most fifteen downloads run at once; with forty files, twenty-five wait in the pool's
        // queue.
        val fixedThreadPool = Executors.newFixedThreadPool(15)



        for (voiceFile in voiceFiles) {
            // Each entry's key is looked up again to get the record that carries the download url.
            val voiceFileData = fileUtils.getVoiceFileByName(voiceFile.key)
            fixedThreadPool.execute(
                DownloadingThread(
                    TAG,
                    fileUtils,
                    voiceFileData.url
                )
            )

        }

        // Queued tasks still run after shutdown, and isTerminated turns true only after the last
        // one has finished.
        fixedThreadPool.shutdown()
        // the downloads go on after the pool has handed them over: stop once FileUtils reports them all done
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                // If the pool finishes while the flag is still true, this check repeats every 1000
                // ms until onUnbind clears the flag.
                if (fixedThreadPool.isTerminated && !app.isServiceRunningDownload) stopSelf() else handler.postDelayed(this, 1000)
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        app.isDownloading = false
        app.isDownloaded = true
        fileUtils.writeLog("${TAG} :: onDestroy Called")
        stopSelf()
    }


    fun displayNotification() {
        if (isDownloadServiceRunning) {
            return
        }
        isDownloadServiceRunning = true
        val appName = resources.getString(R.string.app_name)
        val largeIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        val currentTimeMillis = Calendar.getInstance().timeInMillis
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.setVibrationPattern(null)
            notificationChannel.setSound(null, null)
            notificationChannel.description = appName
            notificationManager.createNotificationChannel(notificationChannel)
        }
        notificationCompatBuilder =
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setOngoing(true)
                .setAutoCancel(true).setTicker(appName).setContentTitle(appName).setContentText(appName)
                .setWhen(currentTimeMillis).setVibrate(null)
                .setColor(resources.getColor(R.color.colorPrimary)).setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon)
        // The id is the current time in milliseconds cut down to an Int, so it can be negative.
        startForeground(System.currentTimeMillis().toInt(), notificationCompatBuilder.build())
    }


    /**
     * Lets a client bound in the same process call the service's methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DownloadService {
            return this@DownloadService
        }
    }


    override fun onUnbind(intent: Intent?): Boolean {
        // Clearing the flag lets the polling loop in downloadNow stop the service; returning true
        // makes later binds call onRebind.
        app.isServiceRunningDownload = false
        return true
    }

}
