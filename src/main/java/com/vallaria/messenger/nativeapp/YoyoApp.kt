/*
 * Builds the app-wide services once, when the process starts, and supplies Coil's image loader.
 * AppViewModel reads these services rather than building its own. onCreate builds them in
 * dependency order: the session first, then the API client on it, E2EE on both, then the socket,
 * WebRTC, the audio router and the database. After that it registers the notification channels.
 * Reading any lateinit property before onCreate has run throws.
 */
package com.vallaria.messenger.nativeapp

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.key.Keyer
import coil.memory.MemoryCache

import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.E2eeManager
import com.vallaria.messenger.nativeapp.data.MediaUrl
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.db.AppDatabase
import com.vallaria.messenger.nativeapp.push.YoyoNotificationHelper
import com.vallaria.messenger.nativeapp.socket.SocketService
import com.vallaria.messenger.nativeapp.webrtc.AudioRouter
import com.vallaria.messenger.nativeapp.webrtc.WebRTCManager

import java.io.File

import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class YoyoApp : Application(), ImageLoaderFactory {

    companion object {
        /**
         * Set first in onCreate, before any service is built, so code that those constructors call
         * can already read it.
         */
        lateinit var instance: YoyoApp
            private set

        const val CHANNEL_CALLS = "yoyo_calls"
        const val CHANNEL_MESSAGES = "yoyo_messages"
    }

    lateinit var session: SessionStore
        private set
    lateinit var api: ApiClient
        private set
    lateinit var e2ee: E2eeManager
        private set
    lateinit var socket: SocketService
        private set
    lateinit var webrtc: WebRTCManager
        private set
    lateinit var audio: AudioRouter
        private set
    lateinit var db: AppDatabase
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        // ApiClient takes the session and E2eeManager takes the API client, so these three lines
        // must keep this order.
        session = SessionStore(this)
        api = ApiClient(session)
        e2ee = E2eeManager(this, api)
        socket = SocketService()
        webrtc = WebRTCManager(this)
        audio = AudioRouter(this)
        db = AppDatabase.getInstance(this)
        createNotificationChannels()
        YoyoNotificationHelper.ensureChannels(this)
    }

    // Image loader with a memory cache and a disk cache under the app cache dir.
    override fun newImageLoader(): ImageLoader {
        // The local name shadows the Application's cacheDir. The right-hand side still reads the
        // context's directory, because the local is not in scope until after its own initializer.
        val cacheDir = File(cacheDir, "coil_image_cache")
        return ImageLoader.Builder(this)
            .okHttpClient { OkHttpClient.Builder().build() }
            .memoryCache {
                MemoryCache.Builder(this@YoyoApp)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir)
                    .maxSizeBytes(250L * 1024 * 1024) // 250 MiB
                    .build()
            }
            .components(
                ComponentRegistry.Builder().apply {
                    // String data is keyed by MediaUrl.cacheKey, and by the raw string when that
                    // returns null.
                    add(Keyer<String> { data, _ -> MediaUrl.cacheKey(data) ?: data }, String::class.java)
                    // HttpUrl data is keyed without its query and fragment, so a.jpg?t=1 and
                    // a.jpg?t=2 share one cache entry.
                    add(Keyer<HttpUrl> { data, _ -> data.newBuilder().query(null).fragment(null).build().toString() }, HttpUrl::class.java)
                }.build()
            )
            .crossfade(true)
            .build()
    }

    private fun createNotificationChannels() {
        // Without a NotificationManager no channels are created here, and onCreate still goes on
        // to the helper's channels.
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // The call channel bypasses Do Not Disturb.
        val calls = NotificationChannel(
            CHANNEL_CALLS,
            getString(R.string.channel_calls),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "YOYO incoming calls"
            setBypassDnd(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
        // Messages use default importance and, unlike calls, keep the system's Do Not Disturb
        // rules.
        val messages = NotificationChannel(
            CHANNEL_MESSAGES,
            getString(R.string.channel_messages),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        nm.createNotificationChannel(calls)
        nm.createNotificationChannel(messages)
    }
}
