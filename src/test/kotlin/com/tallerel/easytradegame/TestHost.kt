package com.tallerel.easytradegame

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.tallerel.easytradegame.data.push.SignalRService
import com.tallerel.easytradegame.ui.view.main.MainActivity
import etgserver.EtgServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Plays the device's part around the app under Robolectric: the stand-in game server, the Play Games package,
 * SignalRService's binder for the app's bindService calls, and the main looper while waiting.
 */
object TestHost {
    val app get() = RuntimeEnvironment.getApplication() as EasyTradeGameApp

    fun startServer() = EtgServer.start()

    private var service: SignalRService? = null

    fun prepareDevice(playGames: Boolean = true): SignalRService {
        startServer()
        service?.onDestroy() // the previous test's app process has ended, and its push connection with it
        ShadowChoreographer.setPaused(true)
        // Each test is a new app process: the handle of a MainActivity that an earlier test left running goes too.
        MainActivity::class.java.getDeclaredField("activityInstance").apply { isAccessible = true }.set(null, null)
        if (playGames) shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = GAMES
            applicationInfo = ApplicationInfo().apply { packageName = GAMES }
        })
        val service = Robolectric.buildService(SignalRService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SignalRService::class.java), service.onBind(null))
        return service.also { this.service = it }
    }

    /**
     * Lets the main looper run for one frame. The host's clock moves on frame by frame, with the frames posted
     * rather than run at once (prepareDevice pauses the choreographer), so a looping animation can't hold it.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

    fun waitUntil(what: String, timeoutMs: Long = 45000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private const val GAMES = "com.google.android.play.games"
}

/**
 * Robolectric as the app's host, with what a device has before Application.onCreate: the stand-in game server
 * runs, and the content providers of the manifest (WorkManager's initializer) are installed. Each sandbox (a test in
 * another graphics mode runs in its own) has its own server, so the one on the port stops when another sandbox runs.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        if (sandbox !== serving) serving?.robolectricClassLoader?.loadClass("etgserver.EtgServer")?.getMethod("stop")?.invoke(null)
        serving = sandbox
        sandbox.robolectricClassLoader.loadClass("com.tallerel.easytradegame.TestHost").let { it.getMethod("startServer").invoke(it.getField("INSTANCE").get(null)) }
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private companion object {
        var serving: Sandbox? = null
    }
}
