package com.tallerel.easytradegame

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tallerel.easytradegame.ui.view.launcher.LauncherActivity
import com.tallerel.easytradegame.ui.view.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its host would (README: `mvn -B -q test -Dtest=StartApp`): the stand-in game server, then the
 * real app from LauncherActivity on a device that has Play Games. It lets the app sign in and open the main screen
 * with the charts, prints the screen it reached and the texts it shows, and saves the screen as target/app-screen.png.
 * No clicks and no assertions: it is a run, not a test.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        TestHost.prepareDevice()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        var screen: android.app.Activity = launcher
        runCatching {
            TestHost.waitUntil("the main screen", 60000) { shadowOf(launcher).peekNextStartedActivity() != null }
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup()
            screen = main.get()
            TestHost.waitUntil("live prices", 60000) { text(screen, R.id.tvRate).isNotBlank() }
            TestHost.waitUntil("the tab strip", 20000) { text(screen, R.id.llTabs).isNotBlank() }
        }.onFailure { println("Stopped waiting: ${it.message}") }
        println("Screen: ${screen.javaClass.simpleName}")
        for ((name, id) in listOf("Balance" to R.id.tvBalancePositive, "Balance (negative)" to R.id.tvBalanceNegative,
                "Profit/Loss" to R.id.tvProfitLossPositive, "Profit/Loss (negative)" to R.id.tvProfitLossNegative,
                "Product" to R.id.tvProductButton, "Risk" to R.id.tvRiskButton, "Rate" to R.id.tvRate, "Tabs" to R.id.llTabs)) {
            println("$name: ${text(screen, id)}")
        }
        val root = screen.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/app-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
    }

    private fun text(activity: android.app.Activity, id: Int): String = activity.findViewById<View>(id)?.let(::texts).orEmpty()

    private fun texts(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is TextView -> view.text.toString()
        view is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" | ")
        else -> ""
    }
}
