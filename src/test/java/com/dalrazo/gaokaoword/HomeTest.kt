/*
 * Robolectric tests for the splash-to-home handoff and the home screen: card titles, the
 * wrong-word badge, a description hidden when empty, each card's target, and the wrong-word book.
 * Every test first drops the shared WordDataManager, so data added in one test never shows in
 * another. card() relies on the RecyclerView having laid out the item at the asked position.
 */
package com.dalrazo.gaokaoword

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun freshData() = resetWordData()

    @Test
    fun splashOpensHomeAfterOneAndHalfSecondsAndFinishes() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // No activity has started at 1400 ms. By 1600 ms HomeActivity has been started, and after
        // another 300 ms the splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertEquals(null, app.nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(HomeActivity::class.java.name, app.nextStartedActivity.component!!.className)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(main.isFinishing)
    }

    @Test
    fun homeShowsFourCardsAndBadgesWrongWords() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals(listOf("单词闯关", "连连看", "错词本", "学习统计"), cardTitles(controller.get()))
        // With no wrong words, the badge on card 2 stays hidden.
        assertEquals(android.view.View.GONE, card(controller.get(), 2).findViewById<TextView>(R.id.badgeText).visibility)

        WordDataManager.getInstance(controller.get()).addWrongWord(5)
        // Pausing and resuming runs onResume, which reads the new wrong-word count of 1 into the
        // badge.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val badge = card(controller.get(), 2).findViewById<TextView>(R.id.badgeText)
        assertEquals("1", badge.text.toString())
    }

    @Test
    fun aCardWithoutDescriptionKeepsItHiddenOnceLaidOut() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Swapping in an adapter whose first card has an empty description checks that the hidden
        // state survives layout.
        home.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            HomeCardAdapter(listOf(HomeActivity.CardData("📖", "单词闯关", ""), HomeActivity.CardData("🧩", "连连看", "配对")), false) {}
        shadowOf(Looper.getMainLooper()).idle()
        // A positive width shows the card has really been laid out before its visibility is
        // checked.
        assertTrue(card(home, 0).width > 0)
        assertEquals(android.view.View.GONE, card(home, 0).findViewById<TextView>(R.id.descText).visibility)
        assertEquals(android.view.View.VISIBLE, card(home, 1).findViewById<TextView>(R.id.descText).visibility)
    }

    @Test
    fun cardsOpenTheirScreens() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val app = shadowOf(home)

        card(home, 0).performClick()
        val groups = ShadowDialog.getLatestDialog() as AlertDialog
        // The group dialog lists 11 groups. Item 2 is group 3, labelled with its name, two spaces,
        // then completed / total of 0 / 20.
        assertEquals(11, groups.listView.adapter.count)
        assertEquals("第3组  0 / 20", groups.listView.adapter.getItem(2))
        groups.listView.performItemClick(null, 2, 0)
        val challenge = app.nextStartedActivity
        assertEquals(ChallengeActivity::class.java.name, challenge.component!!.className)
        // Tapping item 2 starts the challenge with categoryId 3.
        assertEquals(3, challenge.getIntExtra("categoryId", 0))

        card(home, 1).performClick()
        val match = app.nextStartedActivity
        assertEquals(MatchGameActivity::class.java.name, match.component!!.className)
        // The match game opens without any "level" extra.
        assertTrue(!match.hasExtra("level"))

        card(home, 3).performClick()
        assertEquals(StatisticsActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongWordBookListsWordsAndMarkingOneMasteredRemovesIt() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        card(home, 2).performClick()
        assertEquals("错词本是空的", ShadowToast.getTextOfLatestToast())

        val data = WordDataManager.getInstance(home)
        // Word 2 is added twice and word 7 once. That gives two entries, the first with a wrong
        // count of 2.
        data.addWrongWord(2)
        data.addWrongWord(2)
        data.addWrongWord(7)
        card(home, 2).performClick()
        val book = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, book.listView.adapter.count)
        assertEquals("ability  n. 能力；才能  (错2次)", book.listView.adapter.getItem(0))

        book.listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // Marking entry 0 as mastered removes word 2, leaving only 7, and the badge drops to 1 at
        // once.
        assertEquals(listOf(7), data.getWrongWords().map { it.wordId })
        assertEquals("1", card(home, 2).findViewById<TextView>(R.id.badgeText).text.toString())
    }

    /**
     * The !! fails the test if the item at that position has not been laid out.
     */
    private fun card(home: HomeActivity, position: Int) =
        home.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    private fun cardTitles(home: HomeActivity) =
        (0 until 4).map { card(home, it).findViewById<TextView>(R.id.titleText).text.toString() }
}
