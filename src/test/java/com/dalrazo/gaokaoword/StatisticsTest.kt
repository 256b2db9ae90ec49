/*
 * Robolectric tests for StatisticsActivity. Before each test the data is reset and then seeded:
 * word 1 mastered, word 2 wrong, 5 words studied today, and group 2 at 5 of 20. The tests check
 * the four counters, the seven-day chart, the paged group list, clearing after confirmation, and
 * the JSON export shared through a chooser.
 */
package com.dalrazo.gaokaoword

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {

    private lateinit var data: WordDataManager

    @Before
    fun studySome() {
        resetWordData()
        data = WordDataManager.getInstance(RuntimeEnvironment.getApplication())
        data.markAsMastered(1)
        data.addWrongWord(2)
        data.recordTodayStudy(5)
        // Group 2's progress is set to 5 of 20. clearingAfterConfirmationKeepsTheGroupsProgress
        // checks that this survives a clear.
        data.updateProgress(2, 5, 20)
    }

    @Test
    fun showsTheCountsTheWeekAndPagedGroups() {
        val stats = open()
        // In order: mastered, wrong, today's count, and the 210 words in total.
        assertEquals(listOf("1", "1", "5", "210"), counts(stats))
        val chart = stats.findViewById<LinearLayout>(R.id.chartContainer)
        assertEquals(7, chart.childCount)
        // The last of the seven bars, index 6, holds today's 5. The first bar shows 0.
        assertEquals("5", chart.getChildAt(6).findViewById<TextView>(R.id.valueLabel).text.toString())
        assertEquals("0", chart.getChildAt(0).findViewById<TextView>(R.id.valueLabel).text.toString())

        val rows = stats.findViewById<LinearLayout>(R.id.progressContainer)
        // 11 groups at 10 per page make 2 pages. Page 2 holds only group 11.
        assertEquals("1/2", stats.findViewById<TextView>(R.id.pageInfoText).text.toString())
        assertEquals(10, rows.childCount)
        // Row 1 of page 1 is group 2, showing the seeded 5 / 20.
        assertEquals("5 / 20", rows.getChildAt(1).findViewById<TextView>(R.id.progressText).text.toString())
        stats.findViewById<View>(R.id.nextPageBtn).performClick()
        assertEquals("2/2", stats.findViewById<TextView>(R.id.pageInfoText).text.toString())
        assertEquals(1, rows.childCount)
        assertEquals("第11组", rows.getChildAt(0).findViewById<TextView>(R.id.nameText).text.toString())
    }

    @Test
    fun clearingAfterConfirmationKeepsTheGroupsProgress() {
        val stats = open()
        stats.findViewById<View>(R.id.clearDataBtn).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The counters stay unchanged until the positive button is pressed.
        assertEquals(listOf("1", "1", "5", "210"), counts(stats))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Mastered, wrong and today's counts drop to 0, while the word total of 210 remains.
        assertEquals(listOf("0", "0", "0", "210"), counts(stats))
        assertEquals(emptyList<WordDataManager.WrongWordInfo>(), data.getWrongWords())
        assertEquals(WordDataManager.CategoryProgress(5, 20), data.getCategoryProgress(2))
    }

    @Test
    fun exportWritesTheDataAndSharesIt() {
        val stats = open()
        stats.findViewById<View>(R.id.exportDataBtn).performClick()
        // Export opens a chooser that wraps an ACTION_SEND intent. Its stream is a content URI
        // under the app's FileProvider authority.
        val chooser = shadowOf(stats).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.dalrazo.gaokaoword.fileprovider", uri.authority)

        // single() fails unless exactly one .json file was written to the external files
        // directory.
        val file = stats.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.endsWith(".json") }
        val json = JSONObject(file.readText())
        assertEquals(1, json.getJSONObject("stats").getInt("totalMastered"))
        assertEquals(5, json.getJSONObject("stats").getInt("todayCount"))
        // Index 1 of the progress array is group 2, with its 5 completed words.
        assertEquals(5, json.getJSONArray("progress").getJSONObject(1).getInt("completed"))
        assertEquals(2, json.getJSONArray("wrongWords").getJSONObject(0).getInt("wordId"))
        assertEquals(1, json.getJSONArray("masteredWords").getInt(0))
    }

    @Test
    fun swipingRightGoesBack() {
        val stats = open()
        swipeRight(stats)
        assertTrue(stats.isFinishing)
    }

    private fun open() = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()

    private fun counts(stats: StatisticsActivity) =
        listOf(R.id.totalMasteredText, R.id.totalWrongText, R.id.todayCountText, R.id.totalWordsText)
            .map { stats.findViewById<TextView>(it).text.toString() }
}
