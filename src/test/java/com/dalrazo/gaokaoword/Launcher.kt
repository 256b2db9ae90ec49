package com.dalrazo.gaokaoword

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start, not part of the test run (README: `mvn -q test -Dtest=Launcher`): opens the app from
 * MainActivity under Robolectric, with the dictionary stand-in serving, lets the splash pass and
 * prints the screen that opened with its cards.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        startDictionary().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            println("splash: " + main.findViewById<TextView>(R.id.splashText).text)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            val opened = Robolectric.buildActivity(screen, intent).setup().get()
            println("opened: ${screen.simpleName} (MainActivity finished: ${main.isFinishing})")
            val cards = opened.findViewById<RecyclerView>(R.id.recyclerView)
            for (i in 0 until cards.adapter!!.itemCount) {
                val card = cards.findViewHolderForAdapterPosition(i)!!.itemView
                val text = listOf(R.id.iconText, R.id.titleText, R.id.descText).map { card.findViewById<TextView>(it).text }
                println("  card $i: ${text.joinToString("  ")}")
            }
        }
    }
}
