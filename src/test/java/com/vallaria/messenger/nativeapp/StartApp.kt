package com.vallaria.messenger.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the program as Android would, with Robolectric in Android's place: the stand-in server
 * starts on a loopback port and yoyo.baseUrl points the app at it, then Robolectric creates
 * YoyoApp from the manifest and launches MainActivity. What the screen then shows is saved to
 * target/start-screen.png. Not a test: surefire runs it only when asked for
 * (`mvn -B -q test -Dtest=StartApp`, see README.md).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        StandInServer.server
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        val screen = activity.window.decorView
        screen.measure(
            View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY),
        )
        screen.layout(0, 0, WIDTH, HEIGHT)
        val picture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        val out = File("target/start-screen.png")
        out.parentFile?.mkdirs()
        out.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: the screen is saved to ${out.absolutePath}")
    }

    private companion object {
        const val WIDTH = 480
        const val HEIGHT = 800
    }
}
