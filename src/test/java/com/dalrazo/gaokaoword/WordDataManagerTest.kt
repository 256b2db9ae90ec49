/*
 * Tests WordDataManager under Robolectric: the shipped word list and its groups, review scheduling
 * after mistakes, mastery, daily study stats and category progress. setUp calls resetWordData and
 * then fetches the singleton from the test application, so every test works on that same instance.
 * Some tests set up review state by writing straight into data.prefs under "wrong_words_detail"
 * and "wrong_words".
 */
package com.dalrazo.gaokaoword

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WordDataManagerTest {

    private lateinit var data: WordDataManager

    @Before
    fun setUp() {
        resetWordData()
        data = WordDataManager.getInstance(RuntimeEnvironment.getApplication())
    }

    @Test
    fun shippedListLoadsNumberedInGroupsOfTwenty() {
        val words = data.allWords
        assertEquals(210, words.size)
        assertEquals((1..210).toList(), words.map { it.id })
        assertEquals(Word(1, "abandon", "v. 放弃；抛弃", "/əˈbændən/", "v", 1), words[0])
        assertEquals(11, words.last().categoryId)

        val groups = data.getCategories(20)
        assertEquals((1..11).toList(), groups.map { it.id })
        // 210 words in groups of 20 make ten full groups, and the 11th holds the 10 words left
        // over.
        assertEquals(List(10) { 20 } + 10, groups.map { it.total })
        assertEquals("第11组", groups.last().name)
        // subList(200, 210) is the last ten words, ids 201 to 210, which form group 11.
        assertEquals(words.subList(200, 210), data.getWordsByCategory(11))
    }

    @Test
    fun phoneticAndMeaningsFollowTheLoaderRules() {
        fun word(w: String) = data.allWords.first { it.word == w }
        assertEquals("[美] æsk  [英] ɑːsk", word("ask").phonetic)
        assertEquals("[bed]", word("bed").phonetic)
        assertEquals("[ˈkɒfi]", word("coffee").phonetic)
        assertEquals("n. 书；v. 预订", word("book").chinese)
        assertEquals("n", word("book").partOfSpeech)
    }

    @Test
    fun mistakesScheduleReviewsOneHourOneDayThreeDaysThenAWeek() {
        val hour = 3_600_000L
        // These are the intervals expected after the first to fifth mistake: one hour, a day,
        // three days, then a week that repeats once the fifth mistake is reached.
        val expected = listOf(hour, 24 * hour, 72 * hour, 168 * hour, 168 * hour)
        expected.forEachIndexed { i, interval ->
            val before = System.currentTimeMillis()
            data.addWrongWord(4)
            val after = System.currentTimeMillis()
            val info = data.getWrongWords().single()
            assertEquals(i + 1, info.wrongCount)
            // Bracketing the call with before and after allows for the clock moving while
            // addWrongWord runs.
            assertTrue(info.nextReviewTime in before + interval..after + interval)
        }
        // The last mistake was scheduled a week ahead, so nothing is due yet.
        assertEquals(emptyList<WordDataManager.WrongWordInfo>(), data.getReviewWords())
    }

    @Test
    fun reviewWordsAreThoseDueNow() {
        val now = System.currentTimeMillis()
        fun entry(id: Int, next: Long) = JSONObject()
            .put("wordId", id).put("wrongCount", 1).put("lastWrongTime", now).put("nextReviewTime", next)
        // Word 1 came due a second ago and word 2 is due a minute from now, so only word 1 is
        // returned.
        data.prefs.edit().putString(
            "wrong_words_detail", JSONArray().put(entry(1, now - 1000)).put(entry(2, now + 60_000)).toString()
        ).commit()
        assertEquals(listOf(1), data.getReviewWords().map { it.wordId })

        // the plain id set, without the detail, has no schedule: due at once
        data.prefs.edit().remove("wrong_words_detail").putStringSet("wrong_words", setOf("9")).commit()
        assertEquals(listOf(9), data.getReviewWords().map { it.wordId })
    }

    @Test
    fun masteredWithoutRemovalLeavesTheBookOnlyAtTheTenthCompletion() {
        data.addWrongWord(3)
        // Nine completions without removal keep word 3 in the book, and the tenth takes it out.
        repeat(9) { data.markAsMastered(3, false) }
        assertEquals(listOf(3), data.getWrongWords().map { it.wordId })
        assertEquals(9, data.getCompletedCount(3))
        data.markAsMastered(3, false)
        assertEquals(emptyList<Int>(), data.getWrongWords().map { it.wordId })

        data.addWrongWord(8)
        data.markAsMastered(8)
        assertEquals(emptyList<Int>(), data.getWrongWords().map { it.wordId })
        // The total of 2 counts word 3 and word 8.
        assertEquals(2, data.getStudyStats().totalMastered)
    }

    @Test
    fun todaysStudyAddsUpOverTheLastSevenDays() {
        data.recordTodayStudy(3)
        data.recordTodayStudy(4)
        val stats = data.getStudyStats()
        assertEquals(7, stats.todayCount)

        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Lists the dates from six days ago through today, oldest first, which is the order
        // last7Days must follow.
        val days = (6 downTo 0).map { back ->
            format.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -back) }.time)
        }
        assertEquals(days, stats.last7Days.map { it.date })
        // Only today has study recorded, and 3 + 4 gives 7.
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 7), stats.last7Days.map { it.count })
    }

    @Test
    fun categoryProgressPercentageTruncatesAndFallsBackToTheGroupSize() {
        // 7 of 20 is 35; 1 of 3 is 33.3, truncated to 33; 0 of 0 yields 0 instead of failing on
        // division.
        assertEquals(35, WordDataManager.CategoryProgress(7, 20).percentage)
        assertEquals(33, WordDataManager.CategoryProgress(1, 3).percentage)
        assertEquals(0, WordDataManager.CategoryProgress(0, 0).percentage)

        // Group 11 has no stored progress, so its total falls back to the group size of 10.
        assertEquals(WordDataManager.CategoryProgress(0, 10), data.getCategoryProgress(11))
        data.updateProgress(2, 5, 20)
        // 5 out of 20 gives 25 percent.
        assertEquals(25, data.getCategoryProgress(2).percentage)
    }
}
