package com.velderen

import android.app.ActivityManager
import android.media.MediaMetadataRetriever
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer
import java.time.Duration

/** The host's part: stubs/server on loopback, api.base pointing at it, media info for the shadows. */
object Host {
    /**
     * Port 0 lets the system pick a free port. The lazy start runs once per JVM and sets api.base
     * before anything reads it.
     */
    val server: StubServer by lazy { StubServer.start(0).also { System.setProperty("api.base", it.base()) } }

    /** Every audio url of the catalogues: voices in languages 1 and 2, music and sounds. */
    private val urls: List<String> by lazy {
        val urls = mutableListOf<String>()
        for (language in 1..2) {
            // Only languages 1 and 2 are gathered, so a voice file of any other language gets no
            // media info.
            call("api/all-music-audio", """{"language_id":$language}""").getAsJsonArray("data")
                .forEach { urls += it.asJsonObject["url"].asString }
        }
        // This catalogue is read without a body, so call sends a GET; its entries nest the files
        // under get_music_audios.
        call("api/music-audio", null).getAsJsonArray("data").forEach { type ->
            type.asJsonObject.getAsJsonArray("get_music_audios").forEach { urls += it.asJsonObject["audio"].asString }
        }
        urls
    }

    /** Starts the server (once) and registers every audio file of the catalogues with the media shadows. */
    fun start() {
        // Touching the lazy value starts the server and sets api.base before the app reads it.
        server
        // Retrofit picks its Android platform (answers on the main thread) by the VM's name, as on a device
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        // Loading the class runs its static setup while the name reads Dalvik. The real name is
        // restored at once, so only Retrofit's choice sees the change. If Platform was already
        // loaded, the trick does nothing.
        Class.forName("retrofit2.Platform")
        System.setProperty("java.vm.name", vm)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(DURATION, 0) }
        val application = RuntimeEnvironment.getApplication()
        // a device with 4 GB of memory (the login screen warns below 2 GB)
        shadowOf(application.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30 })
        val sounds = application.filesDir.path + "/Sounds/"
        for (url in urls) {
            val name = url.substringAfterLast('/')
            // background music and sounds last minutes, as on a device; voices a second
            val duration = if (name.startsWith("music_") || name.startsWith("sound_")) 600000 else DURATION
            // Each file is registered under its remote url and its local copy in both language
            // folders, so playback from either source gets the same duration.
            for (path in listOf(url, sounds + "1/" + name, sounds + "2/" + name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(duration, 0))
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration.toString())
            }
        }
    }

    /** Runs the main looper (its clock 100 ms a step) until [done] holds: answers arrive on OkHttp's threads. */
    fun waitFor(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // The deadline is checked before each step, so a wait that never holds fails with
            // IllegalStateException instead of hanging.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep gives OkHttp's threads time to post their answers to the looper.
            Thread.sleep(10)
        }
    }

    /** Idles the main looper for a while, for work that ends with nothing to wait for. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Blocks until the response arrives. A null body sends a GET. Any answer that is not a JSON
     * object throws.
     */
    fun call(path: String, body: String?, token: String? = null): JsonObject {
        val request = Request.Builder().url(server.base() + path)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }
            .build()
        OkHttpClient().newCall(request).execute().use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /**
     * Every voice clip lasts one second; timeLeft and the session lengths in the tests depend on
     * it.
     */
    const val DURATION = 1000
}
