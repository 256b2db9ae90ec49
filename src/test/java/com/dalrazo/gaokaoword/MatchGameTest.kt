/*
 * Robolectric tests for MatchGameActivity: a 16-card grid of 8 English–Chinese pairs, the combo
 * counter, the half-second unselect after a wrong pair, scoring, best times and the level
 * selector. Best times are stored as a JSON array under "best_times" in the "match_game"
 * preferences. pairs() finds matching cards from their colours and the word list. The completion
 * confetti keeps the main looper busy, so some tests step through tasks one at a time instead of
 * waiting for the looper to go idle.
 */
package com.dalrazo.gaokaoword

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.gridlayout.widget.GridLayout
import org.json.JSONArray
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MatchGameTest {

    /**
     * A getter, so each use reads the current test's Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshData() = resetWordData()

    @Test
    fun aWrongPairResetsTheComboAndIsUnselectedAfterHalfASecond() {
        val game = open()
        assertEquals("第1关", game.text(R.id.levelBadge))
        // 16 cards are 8 pairs, each an English card and a Chinese card.
        assertEquals(16, game.cards().size)
        val pairs = pairs(game)
        game.tap(pairs[0].first)
        game.tap(pairs[0].second)
        assertEquals("1", game.text(R.id.comboText))

        val english = pairs[1].first
        val wrongChinese = pairs[2].second
        game.tap(english)
        game.tap(wrongChinese)
        // A wrong pair resets the combo to 0. The English card keeps its selected colour until the
        // 500 ms delay has passed.
        assertEquals("0", game.text(R.id.comboText))
        assertEquals(app.getColor(R.color.card_english_selected), english.cardBackgroundColor.defaultColor)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(app.getColor(R.color.card_english_normal), english.cardBackgroundColor.defaultColor)
        assertEquals(app.getColor(R.color.card_chinese_normal), wrongChinese.cardBackgroundColor.defaultColor)
        // One matched pair out of 8 leaves 7.
        assertEquals("7", game.text(R.id.remainingPairsText))
    }

    @Test
    fun matchingEveryPairCompletesTheLevelAndKeepsItsBestTime() {
        val game = open()
        val dialog = playLevel(game)
        // 10 + 5 x combo for each of the 8 pairs
        assertEquals("220", dialog.text(R.id.scoreValueText))
        // 220 works out as 8 × 10 plus 5 × (0 + 1 + … + 7). The total equals this one level's
        // score because the data was reset first.
        assertEquals("220", dialog.text(R.id.totalScoreValueText))
        assertEquals("8", dialog.text(R.id.comboValueText))
        val best = JSONArray(app.getSharedPreferences("match_game", 0).getString("best_times", null)).getJSONObject(0)
        assertEquals(1, best.getInt("level"))
        val time = best.getInt("time")
        // playLevel waits 1.1 s of real time, so the stored time is at least 1 second.
        assertTrue(time >= 1)
        // The dialog shows the stored seconds as mm:ss: for example, 75 becomes "01:15".
        assertEquals(String.format("%02d:%02d", time / 60, time % 60), dialog.text(R.id.timeValueText))

        dialog.findViewById<View>(R.id.nextLevelButton)!!.performClick()
        // idle() would not return while the confetti is running, so tasks are run one at a time
        // until the next level's 16 cards are in place.
        runUntil { game.cards().size == 16 }
        assertEquals("第2关", game.text(R.id.levelBadge))
        assertEquals(16, game.cards().size)
    }

    @Test
    fun theConfettiStopsOnceTheCompletionDialogIsClosed() {
        val game = open()
        val dialog = playLevel(game)
        dialog.findViewById<View>(R.id.confirmButton)!!.performClick()
        val looper = shadowOf(Looper.getMainLooper())
        // Once the dialog closes, the looper has no scheduled tasks left, which shows the confetti
        // animation has stopped.
        runUntil { looper.nextScheduledTaskTime == Duration.ZERO }
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun theLevelSelectorShowsBestTimesAndStartsThePickedLevel() {
        // commit() writes synchronously, so the activity sees level 1 with 75 seconds when it
        // opens.
        app.getSharedPreferences("match_game", 0).edit().putString("best_times", """[{"level":1,"time":75}]""").commit()

        val reopened = open()
        // With level 1 already recorded, the game opens on level 2.
        assertEquals("第2关", reopened.text(R.id.levelBadge))
        reopened.findViewById<View>(R.id.titleContainer).performClick()
        val selector = ShadowDialog.getLatestDialog() as AlertDialog
        val levels = selector.findViewById<LinearLayout>(R.id.levelContainer)!!
        val firstRow = levels.getChildAt(0) as LinearLayout
        // 210 words at 8 per level, rounded up, gives (210 + 7) / 8 = 27 level cells across all
        // rows.
        assertEquals((210 + 7) / 8, (0 until levels.childCount).sumOf { (levels.getChildAt(it) as LinearLayout).childCount })
        assertEquals("01:15", firstRow.getChildAt(0).findViewById<TextView>(R.id.timeText).text.toString())
        // Level 2 has no best time, so it shows its not-completed label.
        assertEquals(View.VISIBLE, firstRow.getChildAt(1).findViewById<View>(R.id.notCompletedText).visibility)

        // Tapping the third cell of the first row starts level 3 with a fresh 16-card grid.
        firstRow.getChildAt(2).findViewById<View>(R.id.levelCard).performClick()
        settle()
        assertEquals("第3关", reopened.text(R.id.levelBadge))
        assertEquals(16, reopened.cards().size)
    }

    @Test
    fun swipingRightGoesBack() {
        val game = open()
        swipeRight(game)
        assertTrue(game.isFinishing)
    }

    private fun open(): MatchGameActivity {
        val game = Robolectric.buildActivity(MatchGameActivity::class.java, Intent(app, MatchGameActivity::class.java)).setup().get()
        settle()
        return game
    }

    /** Matches every pair after a second on the clock, and returns the completion dialog. */
    private fun playLevel(game: MatchGameActivity): AlertDialog {
        val pairs = pairs(game)
        // A real sleep, so that more than a second passes before the pairs are matched.
        Thread.sleep(1100)
        settle()
        pairs.forEach { (english, chinese) ->
            game.tap(english)
            // the last match shows the dialog at once, and its confetti spins for ever
            if (chinese == pairs.last().second) chinese.performClick() else game.tap(chinese)
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper's tasks one by one: it is never idle while the confetti spins. */
    private fun runUntil(condition: () -> Boolean) {
        // Runs at most 10,000 tasks, and stops running them once the condition holds.
        repeat(10_000) { if (!condition()) shadowOf(Looper.getMainLooper()).runOneTask() }
    }

    private fun MatchGameActivity.cards() =
        findViewById<GridLayout>(R.id.gameGrid).let { grid -> (0 until grid.childCount).map { grid.getChildAt(it) as CardView } }

    private fun MatchGameActivity.tap(card: CardView) {
        card.performClick()
        settle()
    }

    private fun MatchGameActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Each English card with the card of its word's Chinese, found through the word list. */
    private fun pairs(game: MatchGameActivity): List<Pair<CardView, CardView>> {
        val chineseOf = WordDataManager.getInstance(game).allWords.associate { it.word to it.chinese }
        // Each card's label is the text of its first child TextView.
        val label = game.cards().associateWith { (it.getChildAt(0) as TextView).text.toString() }
        // English cards are found by their normal English background. This only works before any
        // card is selected or recoloured.
        val english = game.cards().filter { it.cardBackgroundColor.defaultColor == app.getColor(R.color.card_english_normal) }
        // first() throws if no card carries the English word's Chinese text.
        return english.map { card -> card to label.entries.first { it.value == chineseOf[label[card]] }.key }
    }
}
