/*
 * Robolectric tests that drive ChallengeActivity through its three steps for each word: show the
 * word, pick its meaning from four options, then spell it. They then check what WordDataManager
 * recorded: mastered words, the wrong-word list, group progress, today's count, and where a
 * reopened group resumes. Each helper clicks or types and then runs the main looper, so posted UI
 * work has finished before the next assertion. Every test drops the shared WordDataManager before
 * taking a new instance, so no state leaks between tests. The pronunciation tests start a
 * DictionaryServer, which the @After method closes, and they poll the looper in real time.
 */
package com.dalrazo.gaokaoword

import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.DictionaryServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChallengeTest {

    private lateinit var data: WordDataManager
    private var dictionary: DictionaryServer? = null

    @Before
    fun setUp() {
        // The reset must come before getInstance, or the instance kept from an earlier test, with
        // its stored progress, would be reused.
        resetWordData()
        data = WordDataManager.getInstance(RuntimeEnvironment.getApplication())
    }

    @After
    fun stopDictionary() {
        dictionary?.close()
    }

    @Test
    fun aWordGoesThroughTheThreeStepsAndIsMastered() {
        val challenge = open(3)
        val word = data.getWordsByCategory(3)[0]
        // Group 3 is the third entry of getCategories(20), at index 2. Its first word is the one
        // the challenge opens on.
        assertEquals(data.getCategories(20)[2].words[0], word)
        assertEquals(word.word, challenge.text(R.id.wordText))
        assertEquals(word.phonetic, challenge.text(R.id.wordPhonetic))
        assertEquals(word.partOfSpeech, challenge.text(R.id.wordPos))
        assertEquals(word.chinese, challenge.text(R.id.wordChinese))
        // The progress text is the word's 1-based position over the group size: the first of 20
        // words reads "1 / 20".
        assertEquals("1 / 20", challenge.text(R.id.progressText))

        challenge.click(R.id.step1NextBtn)
        assertEquals(View.VISIBLE, challenge.findViewById<View>(R.id.step2Layout).visibility)
        assertEquals(4, challenge.options().size)
        // With right = true, pick taps the option labelled with the word's own part of speech and
        // meaning.
        challenge.pick(word, right = true)
        assertEquals("回答正确！", challenge.text(R.id.answerFeedback))
        challenge.click(R.id.step2NextBtn)
        assertEquals(View.VISIBLE, challenge.findViewById<View>(R.id.step3Layout).visibility)

        challenge.spell(word, right = true)
        assertEquals("回答正确！", challenge.text(R.id.spellAnswerFeedback))
        challenge.click(R.id.step3NextBtn)
        // Only a correct pick followed by a correct spelling masters the word. The view then moves
        // to the group's second word, "2 / 20".
        assertEquals(1, data.getStudyStats().totalMastered)
        assertEquals(0, data.getWrongWords().size)
        assertEquals(data.getWordsByCategory(3)[1].word, challenge.text(R.id.wordText))
        assertEquals("2 / 20", challenge.text(R.id.progressText))
    }

    @Test
    fun wrongAnswersGoToTheBookAndBackResumesTheGroup() {
        val words = data.getWordsByCategory(2)
        val challenge = open(2)
        challenge.click(R.id.step1NextBtn)
        // A wrong pick at step 2 skips spelling. The next click records words[0] as wrong and
        // returns to step 1 of words[1].
        challenge.pick(words[0], right = false)
        assertTrue(challenge.text(R.id.answerFeedback).startsWith("回答错误"))
        challenge.click(R.id.step2NextBtn)
        assertEquals(listOf(words[0].id), data.getWrongWords().map { it.wordId })
        assertEquals(words[1].word, challenge.text(R.id.wordText))
        assertTrue(challenge.text(R.id.stepIndicator).contains("步骤 1/3"))

        challenge.click(R.id.step1NextBtn)
        challenge.pick(words[1], right = true)
        challenge.click(R.id.step2NextBtn)
        // A right meaning with a wrong spelling still sends the word to the book. The wrong list
        // keeps the order in which words were added.
        challenge.spell(words[1], right = false)
        assertTrue(challenge.text(R.id.spellAnswerFeedback).startsWith("回答错误"))
        challenge.click(R.id.step3NextBtn)
        assertEquals(listOf(words[0].id, words[1].id), data.getWrongWords().map { it.wordId })
        assertEquals(0, data.getStudyStats().totalMastered)

        challenge.click(R.id.backButton)
        assertTrue(challenge.isFinishing)
        // Reopening the group after two failed words resumes at words[2], "3 / 20". Failed words
        // therefore still advance the saved position.
        val reopened = open(2)
        assertEquals(words[2].word, reopened.text(R.id.wordText))
        assertEquals("3 / 20", reopened.text(R.id.progressText))
    }

    @Test
    fun theLastWordShowsTheCompletionCardAndRecordsTheGroup() {
        val words = data.getWordsByCategory(11)
        val challenge = open(11)
        words.forEachIndexed { i, word ->
            challenge.click(R.id.step1NextBtn)
            // Only word 0 is answered wrong, so its spelling step is skipped. The other 9 words go
            // through all three steps.
            challenge.pick(word, right = i != 0)
            challenge.click(R.id.step2NextBtn)
            if (i != 0) {
                challenge.spell(word, right = true)
                challenge.click(R.id.step3NextBtn)
            }
        }
        val content = challenge.findViewById<ViewGroup>(android.R.id.content)
        // 9 right out of 10 gives the 90% accuracy and the 9 / 10 mastered line on the completion
        // card.
        assertTrue(texts(content).contains("正确率：90%\n已掌握：9 / 10 个单词"))
        assertEquals(WordDataManager.CategoryProgress(9, 10), data.getCategoryProgress(11))
        // Today's count rises once for each mastered word, giving 9 here.
        assertEquals(9, data.getStudyStats().todayCount)
    }

    @Test
    fun leavingAFinishedGroupRestartsItAndLeavingItsLastSpellingResumesThere() {
        val words = data.getWordsByCategory(11)
        val finished = openController(11)
        // All 10 words wrong gives 0% and 0 / 10 mastered.
        words.forEach { finished.get().pickWrongAndGoOn(it) }
        val content = finished.get().findViewById<ViewGroup>(android.R.id.content)
        assertTrue(texts(content).contains("正确率：0%\n已掌握：0 / 10 个单词"))
        button(content, "返回")!!.performClick()
        finished.pause().stop().destroy()

        // After a finished group is left through its back button and destroyed, reopening starts
        // over at the first word, "1 / 10".
        val restarted = openController(11)
        assertEquals(words[0].word, restarted.get().text(R.id.wordText))
        assertEquals("1 / 10", restarted.get().text(R.id.progressText))
        words.dropLast(1).forEach { restarted.get().pickWrongAndGoOn(it) }
        restarted.get().click(R.id.step1NextBtn)
        restarted.get().pick(words.last(), right = true)
        restarted.get().click(R.id.step2NextBtn)
        // The activity is destroyed while the last word's spelling step is showing, after its
        // meaning was picked right.
        restarted.pause().stop().destroy()

        val resumed = open(11)
        assertTrue(resumed.text(R.id.stepIndicator).contains("步骤 3/3"))
        // On resume, the spelling step shows the word's Chinese as its prompt, and the progress
        // stays at "10 / 10".
        assertEquals(words.last().chinese, resumed.text(R.id.spellWordDisplay))
        assertEquals("10 / 10", resumed.text(R.id.progressText))
    }

    @Test
    fun aKnownWordPlaysTheDictionaryAudio() {
        dictionary = startDictionary()
        val word = data.getWordsByCategory(1)[0].word
        // ShadowMediaPlayer only plays sources it has been told about. This registers the word's
        // dictionary audio URL as a 300 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dictionary!!.audioUrl(word)), ShadowMediaPlayer.MediaInfo(300, 0))
        val challenge = open(1)
        val playButton = challenge.findViewById<Button>(R.id.playAudioBtn)
        // the word plays 500 ms after step 1 shows; onStartPlaying disables the button for 1 s
        awaitMain { !playButton.isEnabled }
        // A disabled button shows that playback of the dictionary audio started.
        assertFalse(playButton.isEnabled)
    }

    @Test
    fun anUnknownOrBlankWordFallsBackToTextToSpeech() {
        dictionary = startDictionary()
        val fellBack = mutableListOf<String>()
        PronunciationHelper.play("qwertyuiop", { fellBack += "unknown" })
        PronunciationHelper.play("  ", { fellBack += "blank" })
        awaitMain { fellBack.size == 2 }
        // The assertion requires the blank word's fallback to arrive before the unknown word's,
        // which waits on the dictionary reply.
        assertEquals(listOf("blank", "unknown"), fellBack)
    }

    @Test
    fun swipingRightGoesBack() {
        val challenge = open(1)
        swipeRight(challenge)
        assertTrue(challenge.isFinishing)
    }

    private fun open(group: Int): ChallengeActivity = openController(group).get()

    private fun openController(group: Int): ActivityController<ChallengeActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChallengeActivity::class.java).putExtra("categoryId", group)
        // setup() takes the activity through create, start and resume, with the group id in the
        // same extra that HomeActivity sets.
        return Robolectric.buildActivity(ChallengeActivity::class.java, intent).setup()
    }

    private fun ChallengeActivity.pickWrongAndGoOn(word: Word) {
        click(R.id.step1NextBtn)
        pick(word, right = false)
        click(R.id.step2NextBtn)
    }

    private fun ChallengeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ChallengeActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Running the main looper lets click handlers' posted work finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ChallengeActivity.options() =
        findViewById<LinearLayout>(R.id.optionsLayout).let { layout -> (0 until layout.childCount).map { layout.getChildAt(it) as Button } }

    private fun ChallengeActivity.pick(word: Word, right: Boolean) {
        // right = false taps the first option whose label differs from this text.
        val answer = "${word.partOfSpeech.lowercase()} ${word.chinese}"
        options().first { (it.text.toString() == answer) == right }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types each blanked letter: the word's own, or another one. */
    private fun ChallengeActivity.spell(word: Word, right: Boolean) {
        val rows = findViewById<LinearLayout>(R.id.spellLettersContainer)
        // The letter cells sit in several row layouts. Flattening them makes cell index i line up
        // with letter i of the word.
        val cells = (0 until rows.childCount).flatMap { r ->
            val row = rows.getChildAt(r) as ViewGroup
            (0 until row.childCount).map { row.getChildAt(it) }
        }
        cells.forEachIndexed { i, cell ->
            val letter = word.word[i]
            // Only EditText cells are blanks. A wrong answer types 'x', or 'q' when the letter is
            // itself 'x', so the typed letter always differs from the right one.
            if (cell is EditText) cell.setText((if (right) letter else if (letter == 'x') 'q' else 'x').toString())
        }
        // Advancing the fake clock 400 ms also runs any tasks posted with a delay up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /**
     * Depth-first search that returns the first Button with exactly this label, or null if there
     * is none.
     */
    private fun button(view: View, label: String): Button? = when (view) {
        is Button -> view.takeIf { it.text.toString() == label }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), label) }
        else -> null
    }

    /**
     * The ViewGroup branch is checked first, so a TextView's text is taken only from leaf views,
     * in layout order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Runs the main looper until the condition holds, while the pronunciation thread asks the dictionary. */
    private fun awaitMain(condition: () -> Boolean) {
        // The loop is capped at 10 seconds of real time. If the condition still fails, the
        // caller's assertion reports it.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A real sleep gives the background thread time to get its answer before the looper is
            // advanced again.
            Thread.sleep(20)
        }
    }
}
