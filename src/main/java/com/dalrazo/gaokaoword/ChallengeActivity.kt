/*
 * Runs one group's word challenge in three steps per word: read the word with its meaning and
 * pronunciation, pick its meaning from up to four options, then spell it by filling one or two
 * hidden letters. onCreate loads the group's words from WordDataManager and restores the saved
 * index and step from its prefs; setupCurrentWord then builds the options, and updateStepDisplay
 * shows the current step. The step buttons move on through nextStep, nextWord and finally
 * completeChallenge. A wrong choice in step two skips spelling and records a wrong word, while a
 * correct spelling marks the word mastered. Progress is written to the prefs when moving on, on
 * back, on pause and on destroy, until completion resets it and shows an overlay result panel.
 */
package com.dalrazo.gaokaoword

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.util.Locale

import kotlin.math.abs

/**
 * Also serves as its own gesture listener, so dispatchTouchEvent can turn a rightward fling
 * anywhere on screen into a back action.
 */
class ChallengeActivity : AppCompatActivity(), GestureDetector.OnGestureListener {

    private lateinit var toolbar: View
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var progressText: TextView
    private lateinit var stepIndicator: TextView
    
    // 步骤容器
    private lateinit var stepContent: LinearLayout
    private lateinit var step1Layout: LinearLayout
    private lateinit var step2Layout: LinearLayout
    private lateinit var step3Layout: LinearLayout
    
    // 步骤1：认词
    private lateinit var wordText: TextView
    private lateinit var wordPhonetic: TextView
    private lateinit var wordPos: TextView
    private lateinit var wordChinese: TextView
    private lateinit var playAudioBtn: Button
    private lateinit var step1NextBtn: Button
    
    // 步骤2：选词
    private lateinit var questionTitle: TextView
    private lateinit var wordDisplaySmall: TextView  // 步骤2的小单词显示
    private lateinit var optionsLayout: LinearLayout
    private lateinit var answerFeedbackCard: CardView
    private lateinit var answerFeedback: TextView
    private lateinit var step2NextBtn: Button
    
    // 步骤3：拼词
    private lateinit var spellQuestionTitle: TextView
    private lateinit var spellWordDisplay: TextView
    private lateinit var spellHint: TextView
    private lateinit var spellLettersContainer: LinearLayout  // 字母方块容器
    /**
     * EditTexts for the hidden letters, in the same order as letterIndices, so the n-th box
     * answers the n-th hidden position; createLetterBoxes rebuilds the list for each spelling
     * step.
     */
    internal val letterBoxes: MutableList<EditText> = mutableListOf()  // 字母方块列表
    /**
     * Ascending character positions in the current word that have an input box; for "apple" with
     * index 2 hidden this is [2].
     */
    private val letterIndices: MutableList<Int> = mutableListOf()  // 挖空位置的索引
    private lateinit var spellAnswerFeedbackCard: CardView
    private lateinit var spellAnswerFeedback: TextView
    private lateinit var step3NextBtn: Button

    /**
     * Singleton obtained in initData; its prefs hold this activity's saved position, and it
     * records wrong, mastered and study data.
     */
    private lateinit var wordDataManager: WordDataManager
    private lateinit var words: List<Word>
    /**
     * Position in words; it is saved and restored per group, and it equals words.size - 1 on the
     * last word.
     */
    private var currentIndex: Int = 0
    /**
     * Indexes the step name and emoji arrays in updateStepDisplay, so it is expected to be 0, 1 or
     * 2.
     */
    private var currentStep: Int = 0 // 0: 步骤1, 1: 步骤2, 2: 步骤3
    private lateinit var currentWord: Word
    private var categoryId: Int = 1
    
    // 步骤2的数据
    private lateinit var options: List<String> // 包含一个正确答案和多个干扰项
    /**
     * -1 means no option has been chosen yet for the current word; selectOption sets it and
     * updateOptions compares it with each button index.
     */
    private var selectedOptionIndex: Int = -1
    /**
     * Result of the choice step; handleSelectNext uses it to either continue to spelling or skip
     * to the next word.
     */
    private var isCorrect: Boolean = false
    /**
     * Once true, selectOption ignores further taps and updateOptions draws disabled, coloured
     * buttons.
     */
    private var showAnswer: Boolean = false
    
    // 步骤3的数据
    private var spellAnswer: String = ""  // 用户拼写的答案（从字母方块组成）
    /**
     * Underscore pattern written by generateSpellWord, e.g. "ap_le" when index 2 of "apple" is
     * chosen.
     */
    private var spellWord: String = ""  // 显示的部分字母单词
    /**
     * Result of the last submitted spelling; handleSpellNext reads it to decide whether the word
     * is mastered.
     */
    private var isSpellCorrect: Boolean = false
    /**
     * Guards the spelling step: after a submission it becomes true, which stops further
     * submissions, automatic moves between boxes and focus border changes.
     */
    private var showSpellAnswer: Boolean = false
    
    // 统计数据
    private var correctCount: Int = 0
    /**
     * Counts correct spellings in this session only; completeChallenge derives the accuracy from
     * it, and saveProgress stores it when it exceeds the current index.
     */
    private var masteredCount: Int = 0
    
    // TextToSpeech
    private var textToSpeech: TextToSpeech? = null
    /**
     * Set from the asynchronous TextToSpeech init callback; until it is true, playAudioViaTts
     * returns without speaking.
     */
    private var isTtsReady: Boolean = false  // TTS是否已初始化完成
    
    // 是否从保存的进度恢复
    private var isRestored: Boolean = false

    // 关卡是否已完成（completeChallenge 已保存重置后的进度）
    private var isChallengeCompleted: Boolean = false
    
    // 对话框引用
    private var completionDialog: AlertDialog? = null
    private var exitDialog: AlertDialog? = null

    private lateinit var gestureDetector: GestureDetector

    /**
     * The init calls run in this order because initData ends in updateProgress, which writes to
     * progressBar, and setupCurrentWord needs words. If the group is empty, initData calls finish;
     * setupCurrentWord then sees index 0 >= size 0 and posts completeChallenge, which returns
     * because isFinishing is true.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        gestureDetector = GestureDetector(this, this)
        
        try {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = getColor(R.color.colorPrimary)
            window.navigationBarColor = getColor(R.color.colorPrimary)
            // Clearing the light-status-bar flag keeps the status bar icons light against the
            // primary colour background.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and 
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

            setContentView(R.layout.activity_challenge)

            // Defaults to group 1 when the launching intent carries no categoryId; the value is
            // part of every prefs key this activity reads and writes.
            categoryId = intent.getIntExtra("categoryId", 1)

            initViews()
            initToolbar()
            initTextToSpeech()
            initData()
            setupCurrentWord()
        } catch (e: Exception) {
            // Any exception during setup, including a missing view id, shows a toast and closes
            // the screen instead of leaving it half built.
            Log.e("ChallengeActivity", "初始化失败", e)
            e.printStackTrace()
            Toast.makeText(this, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Looks up every view from activity_challenge and wires the buttons; the three step buttons
     * only dispatch, so the step logic lives in nextStep, handleSelectNext and handleSpellNext.
     */
    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        progressText = findViewById(R.id.progressText)
        stepIndicator = findViewById(R.id.stepIndicator)
        
        // 步骤容器
        stepContent = findViewById(R.id.stepContent)
        step1Layout = findViewById(R.id.step1Layout)
        step2Layout = findViewById(R.id.step2Layout)
        step3Layout = findViewById(R.id.step3Layout)
        
        // 步骤1：认词
        wordText = findViewById(R.id.wordText)
        wordPhonetic = findViewById(R.id.wordPhonetic)
        wordPos = findViewById(R.id.wordPos)
        wordChinese = findViewById(R.id.wordChinese)
        playAudioBtn = findViewById(R.id.playAudioBtn)
        step1NextBtn = findViewById(R.id.step1NextBtn)
        
        // 步骤2：选词
        questionTitle = findViewById(R.id.questionTitle)
        wordDisplaySmall = findViewById(R.id.wordDisplaySmall)
        optionsLayout = findViewById(R.id.optionsLayout)
        answerFeedbackCard = findViewById(R.id.answerFeedbackCard)
        answerFeedback = findViewById(R.id.answerFeedback)
        step2NextBtn = findViewById(R.id.step2NextBtn)
        
        // 步骤3：拼词
        spellQuestionTitle = findViewById(R.id.spellQuestionTitle)
        spellWordDisplay = findViewById(R.id.spellWordDisplay)
        spellHint = findViewById(R.id.spellHint)
        spellLettersContainer = findViewById(R.id.spellLettersContainer)
        
        spellAnswerFeedbackCard = findViewById(R.id.spellAnswerFeedbackCard)
        spellAnswerFeedback = findViewById(R.id.spellAnswerFeedback)
        step3NextBtn = findViewById(R.id.step3NextBtn)

        // 设置点击事件
        playAudioBtn.setOnClickListener { playAudio() }
        step1NextBtn.setOnClickListener { nextStep() }
        step2NextBtn.setOnClickListener { handleSelectNext() }
        step3NextBtn.setOnClickListener { handleSpellNext() }
    }

    /**
     * Builds the title from categoryId, so group 3 reads 第3组 - 高考词汇闯关, and routes the toolbar back
     * button through handleBack so that progress is saved before finishing.
     */
    private fun initToolbar() {
        val toolbarView = findViewById<View>(R.id.toolbar)
        val backButton = toolbarView.findViewById<View>(R.id.backButton)
        val titleText = toolbarView.findViewById<TextView>(R.id.titleText)
        
        titleText.text = "第${categoryId}组 - 高考词汇闯关"
        backButton.setOnClickListener { 
            handleBack()
        }
    }
    

    /**
     * The callback runs later, once the engine has bound, so isTtsReady stays false in the
     * meantime. British English is tried first and American English second; if neither has data or
     * support, isTtsReady stays false. The slower 0.8 rate is set only after a language was
     * accepted.
     */
    private fun initTextToSpeech() {
        isTtsReady = false
        textToSpeech = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val result = textToSpeech?.setLanguage(Locale.UK)
                if (result == TextToSpeech.LANG_MISSING_DATA || 
                    result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.d("ChallengeActivity", "UK英语不支持，尝试US英语")
                    // 如果不支持，尝试美式英语
                    val usResult = textToSpeech?.setLanguage(Locale.US)
                    if (usResult == TextToSpeech.LANG_MISSING_DATA || 
                        usResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.w("ChallengeActivity", "TTS语言不支持")
                        isTtsReady = false
                        // The labelled return leaves only the init lambda, skipping the rate and
                        // pitch setup.
                        return@TextToSpeech
                    }
                }
                
                textToSpeech?.setSpeechRate(0.8f)  // 稍慢的语速
                textToSpeech?.setPitch(1.0f)
                
                isTtsReady = true
                Log.d("ChallengeActivity", "TTS初始化成功")
            } else {
                Log.w("ChallengeActivity", "TTS初始化失败: $status")
                isTtsReady = false
            }
        }
    }

    /**
     * Loads the group's words, then restores the saved position; on an empty list the early return
     * leaves currentIndex at 0 and skips restoreProgress and updateProgress.
     */
    private fun initData() {
        wordDataManager = WordDataManager.getInstance(this)
        words = wordDataManager.getWordsByCategory(categoryId)
        
        if (words.isEmpty()) {
            Toast.makeText(this, "该关卡暂无单词", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        // 恢复保存的进度
        restoreProgress()
        
        updateProgress()
    }
    
    /**
     * Reads three keys per group from the shared prefs. A completed flag restarts at the first
     * word, because completeChallenge sets that flag only when the group is finished. Otherwise
     * the saved index is kept if it still fits the list; a saved 25 with a 20-word list falls back
     * to 0. The saved step is used as stored, and isRestored tells setupCurrentWord to keep it
     * once.
     */
    private fun restoreProgress() {
        try {
            val prefs = wordDataManager.prefs
            val isCompleted = prefs.getBoolean("category_${categoryId}_completed", false)
            val savedIndex = prefs.getInt("category_${categoryId}_current_index", 0)
            val savedStep = prefs.getInt("category_${categoryId}_current_step", 0)
            
            // 如果已完成关卡，从第一个单词开始；否则从上次位置继续
            if (isCompleted) {
                currentIndex = 0
                currentStep = 0
                isRestored = false
                Log.d("ChallengeActivity", "关卡已完成，从第一个单词开始")
            } else {
                // 确保索引在有效范围内
                if (savedIndex < words.size) {
                    currentIndex = savedIndex
                    currentStep = savedStep
                    isRestored = true
                    Log.d("ChallengeActivity", "恢复进度: index=$savedIndex, step=$savedStep")
                } else {
                    // 如果保存的索引超出范围，重置为0
                    currentIndex = 0
                    currentStep = 0
                    isRestored = false
                    Log.d("ChallengeActivity", "保存的索引超出范围，从第一个单词开始")
                }
            }
        } catch (e: Exception) {
            Log.e("ChallengeActivity", "恢复进度失败", e)
            // 出错时重置为初始状态
            currentIndex = 0
            currentStep = 0
            isRestored = false
        }
    }
    
    private fun isRestoredFromProgress(): Boolean {
        return isRestored
    }

    /**
     * Prepares the word at currentIndex. A restored step is kept only for the first word shown
     * after restoreProgress; isRestored is then cleared, so every later word starts at step 0.
     * Answer state for both quiz steps is reset before the options are generated and the step is
     * displayed. Past the end of the list, completion is posted to the decor view's queue instead
     * of running inline.
     */
    private fun setupCurrentWord() {
        if (currentIndex >= words.size) {
            // 所有单词已完成，延后到界面线程中完成关卡
            window.decorView.post {
                // The posted block can run after the activity has begun finishing, so completion
                // is skipped in that case.
                if (!isFinishing && !isDestroyed) {
                    completeChallenge()
                }
            }
            return
        }

        currentWord = words[currentIndex]
        if (!isRestoredFromProgress()) {
            currentStep = 0
        }
        isRestored = false
        selectedOptionIndex = -1
        showAnswer = false
        spellAnswer = ""
        showSpellAnswer = false
        
        // 生成步骤2的选项
        generateOptions()
        
        // 显示当前步骤
        updateStepDisplay()
        
        updateProgress()
    }
    
    /**
     * Hides all three step layouts, then shows only the one for currentStep; with currentStep 1
     * the indicator reads "🎯 步骤 2/3: 选词" and showStep2 runs.
     */
    private fun updateStepDisplay() {
        // 隐藏所有步骤
        step1Layout.visibility = View.GONE
        step2Layout.visibility = View.GONE
        step3Layout.visibility = View.GONE
        
        // 更新步骤指示器
        val stepNames = arrayOf("认词", "选词", "拼写")
        val stepEmojis = arrayOf("📖", "🎯", "✍️")
        stepIndicator.text = "${stepEmojis[currentStep]} 步骤 ${currentStep + 1}/3: ${stepNames[currentStep]}"
        
        // 显示当前步骤内容
        when (currentStep) {
            0 -> showStep1()
            1 -> showStep2()
            2 -> showStep3()
        }
    }
    
    /**
     * Fills the read step and schedules pronunciation 500 ms after the slide-in starts; playAudio
     * reads currentWord when that delay ends.
     */
    private fun showStep1() {
        step1Layout.visibility = View.VISIBLE
        
        // 显示单词
        wordText.text = currentWord.word
        
        // 根据单词长度调整字体大小
        val wordLength = currentWord.word.length
        // The font shrinks as the word grows: "international" has 13 letters, more than 10 but not
        // more than 15, so it gets 28sp.
        wordText.textSize = when {
            wordLength > 15 -> 22f
            wordLength > 10 -> 28f
            wordLength > 7 -> 34f
            else -> 42f
        }
        
        // 显示音标
        wordPhonetic.text = currentWord.phonetic

        // 显示词性
        val pos = currentWord.partOfSpeech.lowercase()
        // The part of speech is lowercased for display, and its view is removed from the layout
        // when the word has none.
        if (pos.isEmpty()) {
            wordPos.visibility = View.GONE
        } else {
            wordPos.visibility = View.VISIBLE
            wordPos.text = pos
        }
        // 显示中文释义
        wordChinese.text = currentWord.chinese
        
        // 添加动画效果
        animateStepTransition(step1Layout)
        
        // 自动播放音频
        step1Layout.postDelayed({ playAudio() }, 500)
    }
    
    /**
     * Shows the word on its own, larger size scale for the choice step (a 6-letter word gets
     * 48sp), then rebuilds the option buttons from options.
     */
    private fun showStep2() {
        step2Layout.visibility = View.VISIBLE
        
        // 步骤2：显示单词和选项
        wordDisplaySmall.text = currentWord.word
        
        // 根据单词长度调整字体大小
        val wordLength = currentWord.word.length
        wordDisplaySmall.textSize = when {
            wordLength > 15 -> 24f
            wordLength > 10 -> 32f
            wordLength > 7 -> 40f
            else -> 48f
        }
        
        // 更新选项按钮显示
        updateOptions()
        
        // 添加动画效果
        animateStepTransition(step2Layout)
    }
    
    /**
     * The prompt shows the Chinese meaning, not the word; the learner hears the word when the step
     * starts and on tapping the hint, then fills the hidden letters. The next button stays
     * disabled until checkSpellFromBoxes accepts a full answer. Focus and the soft keyboard go to
     * the first box after 300 ms, and the click listener on spellHint is set again each time this
     * step is shown.
     */
    private fun showStep3() {
        Log.d("ChallengeActivity", "showStep3: 开始，单词=${currentWord.word}")
        try {
            step3Layout.visibility = View.VISIBLE
            
            spellWordDisplay.text = currentWord.chinese
            spellAnswerFeedbackCard.visibility = View.GONE
            showSpellAnswer = false
            step3NextBtn.isEnabled = false  // 初始禁用下一步按钮
            
            // 生成拼词选项（字母方块）
            Log.d("ChallengeActivity", "showStep3: 准备创建字母方块")
            createLetterBoxes()
            Log.d("ChallengeActivity", "showStep3: 字母方块创建完成")
            
            // 添加动画效果
            animateStepTransition(step3Layout)
            
            // 为提示添加点击事件
            spellHint.setOnClickListener {
                playAudio()
            }
            
            // 自动播放单词发音
            step3Layout.postDelayed({ playAudio() }, 500)
            
            // 让第一个字母方块获得焦点并弹出键盘
            if (letterBoxes.isNotEmpty()) {
                step3Layout.postDelayed({
                    letterBoxes[0].requestFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(letterBoxes[0], InputMethodManager.SHOW_IMPLICIT)
                }, 300)
            }
        } catch (e: Exception) {
            Log.e("ChallengeActivity", "showStep3 异常", e)
            e.printStackTrace()
        }
    }
    
    /**
     * Rebuilds the spelling area for the current word. The positions to hide are chosen first;
     * then one view is added per character, an EditText for a hidden position and a TextView for a
     * shown one, wrapped into as many horizontal rows as needed. letterIndices and letterBoxes are
     * filled together in character order, which checkSpellFromBoxes and
     * updateLetterBoxesAfterAnswer rely on.
     */
    private fun createLetterBoxes() {
        Log.d("ChallengeActivity", "createLetterBoxes: 开始")
        try {
            spellLettersContainer.removeAllViews()
            letterBoxes.clear()
            letterIndices.clear()
            
            val word = currentWord.word
            Log.d("ChallengeActivity", "createLetterBoxes: 单词='$word', 长度=${word.length}")
            // 随机选择1-2个位置挖空
            val maskedPositions = mutableSetOf<Int>()
            
            // 找出所有字母位置（排除标点符号等）
            val letterPositions = mutableListOf<Int>()
            for (i in word.indices) {
                // Only letters can be hidden, so in "ice-cream" the hyphen at index 3 always stays
                // visible.
                if (word[i].isLetter()) {
                    letterPositions.add(i)
                }
            }
            
            // 如果没有字母，所有位置都可挖空
            if (letterPositions.isEmpty()) {
                Log.w("ChallengeActivity", "单词中没有字母: $word")
                // With no letters at all, every position becomes eligible.
                letterPositions.addAll(word.indices)
            }
            
            // 挖空1-2个位置（不挖首尾）
            val maskCount = if (letterPositions.size <= 3) 1 else (1..2).random()
            // The first and last characters stay visible as hints. For "cat" only index 1 remains;
            // for "go" none remain, and the else branch below hides either letter.
            val availablePositions = letterPositions.filter { it != 0 && it != word.length - 1 }.shuffled()
            
            if (availablePositions.isNotEmpty()) {
                // take caps the count at the number of middle positions, so a 4-letter word that
                // drew 2 hides both of its middle letters and no more.
                maskedPositions.addAll(availablePositions.take(minOf(maskCount, availablePositions.size)))
            } else {
                // 如果中间没有位置，则从所有字母位置中随机选择
                maskedPositions.add(letterPositions.random())
            }
            
            // 创建字母方块（在屏幕中央）
            val context = this
            val displayMetrics = context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            
            val spacing = dpToPx(2)  // 方块之间的间距
            
            // 计算可用宽度（左右各留40dp边距）
            val marginHorizontal = dpToPx(80)
            // Example at density 3 on a 1080 px wide screen: spacing is 6 px and the margins 240
            // px, so 840 px are available and a box may be 90 to 108 px.
            val availableWidth = screenWidth - marginHorizontal
            
            val wordLength = word.length
            val maxBoxSize = dpToPx(36)
            val minBoxSize = dpToPx(30)
            
            // 计算每行可以容纳的方块数量，超出时换行
            val maxBoxesPerRow = availableWidth / (maxBoxSize + spacing)
            val boxesPerRow = if (wordLength <= maxBoxesPerRow) {
                wordLength  // 如果总数不超过每行容量，就放在一行
            } else {
                maxBoxesPerRow  // 否则每行固定包含这么多个
            }
            
            // 计算方块大小（基于每行的方块数量），但限制在最大和最小范围内
            val finalBoxSize = (availableWidth - (spacing * (boxesPerRow + 1))) / boxesPerRow
            val boxSize = maxOf(minBoxSize, minOf(maxBoxSize, finalBoxSize))
            
            Log.d("ChallengeActivity", "字母方块布局: 单词='$word', 长度=$wordLength, 方块大小=$boxSize, 每行列数=$boxesPerRow")
            
            var currentRowLayout: LinearLayout? = null
            var boxIndex = 0

            
            for (i in word.indices) {
                val char = word[i]
                val isMasked = maskedPositions.contains(i)
                
                // 创建新行
                if (currentRowLayout == null || boxIndex >= boxesPerRow) {
                    currentRowLayout = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            setMargins(0, spacing / 2, 0, spacing / 2)  // 行之间的间距
                        }
                    }
                    spellLettersContainer.addView(currentRowLayout)
                    boxIndex = 0
                }
                
                if (isMasked) {
                    // 挖空位置：创建输入框
                    letterIndices.add(i)
                    val letterBox = EditText(context).apply {
                        layoutParams = LinearLayout.LayoutParams(boxSize, boxSize).apply {
                            setMargins(spacing / 2, spacing / 2, spacing / 2, spacing / 2)
                        }
                        // 初始状态：未选中的输入框
                        background = createLetterBoxDrawable(true, false)
                        textSize = 16f
                        setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
                        gravity = Gravity.CENTER
                        // The visible-password variation with no suggestions keeps the keyboard
                        // from autocompleting or correcting a single letter.
                        setInputType(android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or 
                                    android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                                    android.text.InputType.TYPE_CLASS_TEXT)
                        maxLines = 1
                        // Limits each box to one character at the input level; the watcher below
                        // also trims and lowercases what arrives.
                        filters = arrayOf(
                            InputFilter.LengthFilter(1)
                        )
                        // 清除默认的padding
                        setPadding(0, 0, 0, 0)
                        setTextColor(Color.parseColor("#323233"))
                        imeOptions = android.view.inputmethod.EditorInfo.IME_FLAG_FORCE_ASCII
                        val currentEditText = this
                        addTextChangedListener(object : TextWatcher {
                            // Set while the watcher itself calls setText, because setText fires
                            // onTextChanged again and would otherwise re-enter this branch.
                            private var isUpdating = false
                            
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                            
                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                                if (!isUpdating && s != null) {
                                    val text = s.toString()
                                    val lowerText = text.lowercase()
                                    
                                    // Typing "A" replaces the text with "a"; text longer than one
                                    // character is cut to its first character, lowercased. In both
                                    // cases the cursor is placed after that character.
                                    if (text.length > 1) {
                                        // 如果输入了多个字符，只保留第一个
                                        isUpdating = true
                                        currentEditText.setText(lowerText.take(1))
                                        currentEditText.setSelection(1)
                                        isUpdating = false
                                    } else if (text.length == 1 && text != lowerText) {
                                        // 如果输入了大写，转换为小写
                                        isUpdating = true
                                        currentEditText.setText(lowerText)
                                        currentEditText.setSelection(1)
                                        isUpdating = false
                                    }
                                }
                            }
                            
                            override fun afterTextChanged(s: Editable?) {
                                // Runs for every one-character text, so it also runs after the
                                // lowercase rewrite above; both runs move focus to the same next
                                // box and schedule a check.
                                if (s != null && s.length == 1 && !showSpellAnswer) {
                                    // 自动跳到下一个输入框
                                    val currentBoxIndex = letterBoxes.indexOf(currentEditText)
                                    // The last box has no next box, so focus stays on it.
                                    if (currentBoxIndex < letterBoxes.size - 1) {
                                        letterBoxes[currentBoxIndex + 1].requestFocus()
                                    }
                                    // 每填一个输入框，延迟300ms后尝试提交答案
                                    currentEditText.postDelayed({
                                        // Filling any box may submit, in whatever order the boxes
                                        // are filled. checkSpellFromBoxes returns early while any
                                        // box is still empty.
                                        checkSpellFromBoxes()
                                    }, 300)
                                }
                            }
                        })
                        // 设置焦点变化监听器，高亮当前焦点输入框
                        setOnFocusChangeListener { v, hasFocus ->
                            if (hasFocus && !showSpellAnswer) {
                                // 获得焦点时使用较粗的边框
                                v.background = createLetterBoxDrawable(true, true)
                            } else if (!showSpellAnswer) {
                                // 失去焦点时恢复普通边框
                                v.background = createLetterBoxDrawable(true, false)
                            }
                        }
                    }
                    // Added right after its index went into letterIndices, keeping both lists in
                    // step.
                    letterBoxes.add(letterBox)
                    currentRowLayout.addView(letterBox)
                } else {
                    // 已知字母：使用TextView
                    val letterView = TextView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(boxSize, boxSize).apply {
                            setMargins(spacing / 2, spacing / 2, spacing / 2, spacing / 2)
                        }
                        background = createLetterBoxDrawable(false, false)
                        text = char.toString()
                        textSize = 16f  // 固定字体大小，显示字母
                        setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
                        gravity = Gravity.CENTER
                        setTextColor(Color.parseColor("#323233"))
                        // 清除默认的padding
                        setPadding(0, 0, 0, 0)
                    }
                    currentRowLayout.addView(letterView)
                }
                
                boxIndex++
            }
            Log.d("ChallengeActivity", "createLetterBoxes: 完成，letterBoxes数量=${letterBoxes.size}")
        } catch (e: Exception) {
            Log.e("ChallengeActivity", "createLetterBoxes 异常", e)
            e.printStackTrace()
        }
    }
    
    /**
     * Builds the rounded white box background: input boxes get a green border, 3dp when focused
     * and 2dp otherwise, and shown letters get a 1dp light grey border. Each call makes a new
     * drawable, so no two boxes share one.
     */
    private fun createLetterBoxDrawable(isInput: Boolean, isFocused: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(8).toFloat()
            setColor(Color.WHITE)  // 白色背景
            if (isInput) {
                // 输入框：绿色边框，选中时3dp，未选中2dp
                val strokeWidth = dpToPx(if (isFocused) 3 else 2)
                val strokeColor = Color.parseColor("#07C160")
                setStroke(strokeWidth, strokeColor)
            } else {
                // 已知字母：浅灰色边框
                setStroke(dpToPx(1), Color.parseColor("#E0E0E0"))
            }
        }
    }
    
    /**
     * Multiplies by the screen density and truncates; 2dp at density 2.75 is 5.5 and becomes 5 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }
    
    /**
     * Submits the spelling once every box has a letter. The return inside forEachIndexed returns
     * from this method, so an empty box ends the check without effect. Each filled box posts its
     * own delayed call: the first call that finds every box filled submits, and showSpellAnswer
     * makes later calls return at once. The word is rebuilt with the typed letters and compared in
     * lowercase; "apple" with index 2 hidden and "p" typed is correct.
     */
    private fun checkSpellFromBoxes() {
        if (showSpellAnswer) return
        
        // 从字母方块提取用户输入的字母（按顺序）
        val userLetters = StringBuilder()
        // Indexes letterBoxes by loop position, which works because the boxes were added in the
        // same order as letterIndices.
        letterIndices.forEachIndexed { index, _ ->
            val inputText = letterBoxes[index].text.toString().trim()
            if (inputText.isEmpty()) {
                // 还有输入框未填，不提交
                return
            }
            userLetters.append(inputText.lowercase())
        }
        
        // 从原单词构建完整的字母序列（根据挖空位置，用用户输入填充）
        val originalWord = currentWord.word.lowercase()
        val fullLetters = StringBuilder()
        var userInputIndex = 0
        // userInputIndex advances only at hidden positions, so the k-th hidden position reads the
        // k-th box.
        for (i in originalWord.indices) {
            if (letterIndices.contains(i)) {
                // 挖空位置，使用用户输入
                if (userInputIndex < letterBoxes.size) {
                    val inputText = letterBoxes[userInputIndex].text.toString().trim().lowercase()
                    fullLetters.append(inputText)
                    userInputIndex++
                } else {
                    fullLetters.append("_")
                }
            } else {
                // 已知字母，使用原单词的字母
                fullLetters.append(originalWord[i])
            }
        }
        
        // 比较完整的字母序列
        isSpellCorrect = fullLetters.toString() == originalWord
        
        showSpellAnswer = true
        
        // 更新字母方块的显示状态
        updateLetterBoxesAfterAnswer()
        
        // 显示反馈
        if (isSpellCorrect) {
            spellAnswerFeedback.text = "回答正确！"
            spellAnswerFeedback.setTextColor(Color.WHITE)
            spellAnswerFeedbackCard.setCardBackgroundColor(Color.parseColor("#07C160"))
            correctCount++
        } else {
            spellAnswerFeedback.text = "回答错误\n正确答案：${currentWord.word}"
            spellAnswerFeedback.setTextColor(Color.WHITE)
            spellAnswerFeedbackCard.setCardBackgroundColor(Color.parseColor("#FF6B6B"))
            // A wrong spelling records the word as wrong, as a wrong choice does in selectOption;
            // in both branches the next button is enabled below.
            wordDataManager.addWrongWord(currentWord.id)
        }
        spellAnswerFeedbackCard.visibility = View.VISIBLE
        step3NextBtn.isEnabled = true
    }
    
    /**
     * Locks every box after submission and colours each one by its own letter: green when it
     * matches the word's character ignoring case, red otherwise, so with two boxes one can be
     * green and the other red. Because showSpellAnswer is already true, the focus listener no
     * longer repaints these borders.
     */
    private fun updateLetterBoxesAfterAnswer() {
        val word = currentWord.word
        var inputIndex = 0
        for (i in word.indices) {
            if (letterIndices.contains(i) && inputIndex < letterBoxes.size) {
                val letterBox = letterBoxes[inputIndex]
                val userInput = letterBox.text.toString().trim()
                val correctChar = word[i].toString()
                val isCorrect = userInput.equals(correctChar, ignoreCase = true)
                
                // 禁用输入框
                letterBox.apply {
                    isEnabled = false
                    isFocusable = false
                    // 未填写时显示正确字母
                    if (userInput.isEmpty()) {
                        // An empty box shows the expected letter in a larger font.
                        setText(correctChar)
                        textSize = 18f  // 显示字母时使用更大字体
                    }
                    // 更新背景：正确显示绿色边框+浅绿背景，错误显示红色边框+浅红背景
                    val drawable = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = dpToPx(8).toFloat()
                        if (isCorrect) {
                            setColor(Color.parseColor("#E8F5E9"))  // 浅绿色背景
                            setStroke(dpToPx(2), Color.parseColor("#07C160"))  // 绿色边框
                        } else {
                            setColor(Color.parseColor("#FFEBEE"))  // 浅红色背景
                            setStroke(dpToPx(2), Color.parseColor("#FF6B6B"))  // 红色边框
                        }
                    }
                    background = drawable
                }
                inputIndex++
            }
        }
    }

    /**
     * Fades the view in and slides it up from 50 px below over 400 ms; the two animators start
     * together, and each step's show method calls this once.
     */
    private fun animateStepTransition(view: View) {
        view.alpha = 0f
        view.translationY = 50f
        
        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        val translationAnimator = ObjectAnimator.ofFloat(view, "translationY", 50f, 0f)
        
        alphaAnimator.duration = 400
        translationAnimator.duration = 400
        alphaAnimator.interpolator = DecelerateInterpolator()
        translationAnimator.interpolator = DecelerateInterpolator()
        
        alphaAnimator.start()
        translationAnimator.start()
    }

    /**
     * Recreates every option button from options on each call, so it serves both for the first
     * display and for repainting after a choice. Before an answer, all buttons are grey and
     * active. Afterwards all are disabled: the chosen one is green if right or red if wrong, and
     * after a wrong answer the option equal to the correct text is also green. The feedback card
     * and the next button follow showAnswer. Margins, padding, corner radius and minimum height
     * are raw pixel values.
     */
    private fun updateOptions() {
        optionsLayout.removeAllViews()
        
        options.forEachIndexed { index, option ->
            val button = MaterialButton(this).apply {
                text = option
                textSize = 18f
                isAllCaps = false
                setTypeface(null, Typeface.BOLD) // 文字变粗
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 0, 16, 16)
                }
                setPadding(24, 20, 24, 20)
                cornerRadius = 16
                minimumHeight = 64
                
                // 设置点击事件
                setOnClickListener {
                    selectOption(index)
                }
                
                // 根据是否回答来设置样式
                if (showAnswer) {
                    isEnabled = false
                    if (index == selectedOptionIndex && isCorrect) {
                        setBackgroundColor(Color.parseColor("#07C160"))
                        setTextColor(Color.WHITE)
                    } else if (index == selectedOptionIndex && !isCorrect) {
                        setBackgroundColor(Color.parseColor("#FF6B6B"))
                        setTextColor(Color.WHITE)
                    } else if (option == formatOptionText(currentWord) && !isCorrect) {
                        setBackgroundColor(Color.parseColor("#07C160"))  // 显示正确答案
                        setTextColor(Color.WHITE)
                    } else {
                        setBackgroundColor(Color.parseColor("#F0F0F0"))
                        setTextColor(Color.parseColor("#969799"))
                    }
                } else {
                    setBackgroundColor(Color.parseColor("#F0F0F0"))
                    setTextColor(Color.parseColor("#323233"))
                }
            }
            
            optionsLayout.addView(button)
        }
        
        // 显示答案反馈
        if (showAnswer) {
            answerFeedbackCard.visibility = View.VISIBLE
            if (isCorrect) {
                answerFeedback.text = "回答正确！"
                answerFeedback.setTextColor(Color.WHITE)
                answerFeedbackCard.setCardBackgroundColor(Color.parseColor("#07C160"))
            } else {
                answerFeedback.text = "回答错误\n正确答案：${formatOptionText(currentWord)}"
                answerFeedback.setTextColor(Color.WHITE)
                answerFeedbackCard.setCardBackgroundColor(Color.parseColor("#FF6B6B"))
            }
            step2NextBtn.isEnabled = true
        } else {
            answerFeedbackCard.visibility = View.GONE
            step2NextBtn.isEnabled = false
        }
    }


    /**
     * Draws random words from the whole word list until three distinct texts that differ from the
     * correct one are found, then shuffles them together with the correct answer. The loop also
     * stops once usedOptions reaches the size of the list: with only two words in total, one
     * distractor is added and two options are shown.
     */
    private fun generateOptions() {
        // 从所有单词中随机选择3个干扰项
        val allWords = wordDataManager.allWords
        val distractors = mutableListOf<String>()
        val usedOptions = mutableSetOf<String>()
        
        // 添加正确答案
        val correctAnswer = formatOptionText(currentWord)
        usedOptions.add(correctAnswer)
        
        // 随机选择3个干扰项（选项文本不重复）
        val random = java.util.Random()
        while (distractors.size < 3 && usedOptions.size < allWords.size) {
            val randomIndex = random.nextInt(allWords.size)
            val randomWord = allWords[randomIndex]
            val optionText = formatOptionText(randomWord)
            
            if (!usedOptions.contains(optionText)) {
                distractors.add(optionText)
                usedOptions.add(optionText)
            }
        }
        
        // 组合正确答案和干扰项，然后随机排序
        val allOptions = mutableListOf<String>()
        allOptions.add(correctAnswer)
        allOptions.addAll(distractors)
        allOptions.shuffle()
        
        options = allOptions
    }

    /**
     * Builds spellWord by replacing chosen letter positions with underscores. The count is the
     * letter count / 3, held between 1 and 2: "apple" (5 letters) hides 1 and "beautiful" (9)
     * hides 2. Random picks are kept only for positions that are neither the first nor the last
     * character; if none were kept, a middle letter is hidden, or any letter when there is no
     * middle one.
     */
    private fun generateSpellWord() {
        val word = currentWord.word
        val length = word.length
        
        // 找出所有字母位置（排除标点符号等）
        val letterPositions = mutableListOf<Int>()
        for (i in word.indices) {
            if (word[i].isLetter()) {
                letterPositions.add(i)
            }
        }
        
        // 如果没有字母，所有位置都可挖空
        if (letterPositions.isEmpty()) {
            Log.w("ChallengeActivity", "单词中没有字母: $word")
            letterPositions.addAll(word.indices)
        }
        
        // 随机选择1-2个位置变成下划线，其他保持原样
        val maskCount = minOf(2, maxOf(1, letterPositions.size / 3))  // 最多挖空2个，至少1个
        val maskedPositions = mutableSetOf<Int>()
        
        val random = java.util.Random()
        while (maskedPositions.size < maskCount && maskedPositions.size < letterPositions.size) {
            val position = letterPositions[random.nextInt(letterPositions.size)]
            // 确保不挖空第一个和最后一个字母（保留首尾提示）
            if (position > 0 && position < word.length - 1) {
                maskedPositions.add(position)
            }
        }
        
        // 如果挖空位置不足，至少挖空一个中间位置
        if (maskedPositions.isEmpty() && letterPositions.size > 0) {
            val middlePositions = letterPositions.filter { it > 0 && it < word.length - 1 }
            if (middlePositions.isNotEmpty()) {
                maskedPositions.add(middlePositions.random())
            } else {
                maskedPositions.add(letterPositions.random())
            }
        }
        
        // 构建显示的单词（用下划线和原字母组合）
        val displayWord = StringBuilder()
        for (i in word.indices) {
            if (maskedPositions.contains(i)) {
                displayWord.append("_")
            } else {
                displayWord.append(word[i])
            }
        }
        
        spellWord = displayWord.toString()
    }

    /**
     * Can be reached from the play button, the spell hint and delayed posts, so it checks
     * currentWord first. The trimmed word goes to PronunciationHelper.play, along with a fallback
     * that speaks through TTS and a callback that disables the play button for one second;
     * PronunciationHelper decides when each lambda runs.
     */
    private fun playAudio() {
        // 确保当前单词存在
        if (!::currentWord.isInitialized) {
            Log.d("ChallengeActivity", "当前单词未初始化，跳过播放")
            return
        }

        // 通过PronunciationHelper播放发音，必要时回退到TTS
        PronunciationHelper.play(
            currentWord.word.trim(),
            { playAudioViaTts() },
            {
                playAudioBtn.isEnabled = false
                playAudioBtn.postDelayed({ playAudioBtn.isEnabled = true }, 1000)
            }
        )
    }
    
    /**
     * 使用TTS播放音频（备选方案）
     */
    private fun playAudioViaTts() {
        // Skips speaking when the engine is not ready, e.g. after a tap that comes before the init
        // callback, or when neither UK nor US English is available.
        if (!isTtsReady || textToSpeech == null) {
            Log.d("ChallengeActivity", "TTS未准备好，跳过播放")
            return
        }

        try {
            // stop followed by QUEUE_FLUSH drops any earlier utterance, so repeated taps do not
            // queue the word; the utterance id is word_ followed by the word id.
            textToSpeech?.stop()
            val wordForSpeech = getWordForPronunciation(currentWord.word)
            val result = textToSpeech?.speak(wordForSpeech, TextToSpeech.QUEUE_FLUSH, null, "word_${currentWord.id}")

            if (result == TextToSpeech.ERROR) {
                Log.w("ChallengeActivity", "TTS播放失败")
                return
            }

            // The play button is disabled for one second only when speak did not return ERROR.
            playAudioBtn.isEnabled = false
            playAudioBtn.postDelayed({ playAudioBtn.isEnabled = true }, 1000)
        } catch (e: Exception) {
            Log.e("ChallengeActivity", "播放音频时出错", e)
        }
    }
    
    /**
     * 获取用于发音的单词
     */
    private fun getWordForPronunciation(word: String): String {
        // Both branches return the word unchanged, so TTS speaks currentWord.word as stored.
        val lowerCaseWord = word.lowercase()
        return if (lowerCaseWord == "add") {
            word
        } else {
            word
        }
    }

    /**
     * Moves one step forward within the same word and redraws; at the spelling step (2) it does
     * nothing, because leaving that step goes through handleSpellNext.
     */
    private fun nextStep() {
        if (currentStep < 2) {
            currentStep++
            updateStepDisplay()
        }
    }
    
    /**
     * Accepts only the first tap per word. The chosen text is compared with formatOptionText of
     * the current word; a miss records the word as wrong through WordDataManager, and a hit adds
     * to correctCount. The buttons are then rebuilt in the answered state.
     */
    private fun selectOption(index: Int) {
        if (showAnswer) return
        
        selectedOptionIndex = index
        val selectedAnswer = options[index]
        val correctAnswer = formatOptionText(currentWord)
        isCorrect = selectedAnswer == correctAnswer
        showAnswer = true
        
        if (!isCorrect) {
            wordDataManager.addWrongWord(currentWord.id)
        } else {
            correctCount++
        }
        
        updateOptions()
    }
    
    /**
     * Produces the text that is shown on the option buttons and compared to judge the answer. With
     * a part of speech such as "N.", the result is "n. " followed by the meaning. Without one, a
     * leading part-of-speech prefix in the meaning is lowercased, so "V.&N. 跑" becomes "v.&n. 跑",
     * and the rest is left as it is.
     */
    private fun formatOptionText(word: Word): String {
        val pattern = Regex("^([a-zA-Z]+\\.(?:&[a-zA-Z]+\\.)?|[a-zA-Z]+\\.)\\s*", RegexOption.IGNORE_CASE)
        val pos = word.partOfSpeech.lowercase()
        val chinese = if (pos.isEmpty()) {
            word.chinese.replace(pattern) { it.value.lowercase() }
        } else {
            word.chinese
        }
        return if (pos.isNotEmpty()) "$pos $chinese" else chinese
    }

    /**
     * A wrong choice skips spelling, so the word cannot become mastered on this pass; on the last
     * word, nextWord posts completion instead of advancing.
     */
    private fun handleSelectNext() {
        if (isCorrect) {
            // 选词正确，进入拼写步骤
            nextStep()
        } else {
            // 选词错误，跳过拼写步骤，直接进入下一个单词
            nextWord()
        }
    }

    /**
     * Counts and stores the word as mastered only after a correct spelling, then saves with the
     * current index and step 2. On the last word, completion runs directly; otherwise nextWord
     * advances and saves again with the new index.
     */
    private fun handleSpellNext() {
        if (isSpellCorrect) {
            masteredCount++
            // 拼写正确，记录到已掌握单词列表
            wordDataManager.markAsMastered(currentWord.id, false)
        }
        
        // 保存进度
        saveProgress()
        
        // 进入下一个单词
        if (currentIndex >= words.size - 1) {
            completeChallenge()
        } else {
            nextWord()
        }
    }

    /**
     * Advances and saves before setting up the new word; that save still carries the old step,
     * which setupCurrentWord resets to 0 and the next save picks up.
     */
    private fun nextWord() {
        if (currentIndex < words.size - 1) {
            currentIndex++
            saveProgress()
            setupCurrentWord()
        } else {
            // 已是最后一个单词，延后到界面线程中完成关卡
            window.decorView.post {
                if (!isFinishing && !isDestroyed) {
                    completeChallenge()
                }
            }
        }
    }

    /**
     * Counts the word on screen as done: word 1 of 20 shows "1 / 20" and 5%, and the last word
     * shows 100%.
     */
    private fun updateProgress() {
        val total = words.size
        // 当前是第 (currentIndex + 1) 个单词
        val completed = currentIndex + 1
        val progress = ((completed.toFloat() / total.toFloat()) * 100).toInt()
        
        progressBar.progress = progress
        progressText.text = "$completed / $total"
    }
    
    /**
     * Writes the group's index and step with commit, so the write is finished before the method
     * returns; this matters when it is called from onPause and onDestroy. Example of the stored
     * progress: resuming at index 12 with 3 words mastered this session stores 12, while index 4
     * with 5 mastered stores 5.
     */
    private fun saveProgress() {
        // After completion the reset saved by completeChallenge stays; a later pause must not
        // overwrite it.
        if (isChallengeCompleted) return
        try {
            val prefs = wordDataManager.prefs
            val editor = prefs.edit()
            editor.putInt("category_${categoryId}_current_index", currentIndex)
            editor.putInt("category_${categoryId}_current_step", currentStep)
            // Only completeChallenge marks the group completed: leaving on the last word, even at
            // its spelling step, resumes there.
            editor.putBoolean("category_${categoryId}_completed", false)
            editor.commit() // 使用commit()同步写入
            
            // 更新WordDataManager中的闯关进度
            // 默认使用当前索引，如果已掌握数更大则使用已掌握数
            var completed = currentIndex
            // The stored progress is the larger of the current index and masteredCount, so a
            // resumed group does not drop to this session's mastered count.
            if (masteredCount > completed) {
                completed = masteredCount
            }
            wordDataManager.updateProgress(categoryId, completed, words.size)
            Log.d("ChallengeActivity", "保存进度: categoryId=$categoryId, completed=$completed, total=${words.size}, currentIndex=$currentIndex, currentStep=$currentStep, masteredCount=$masteredCount")
        } catch (e: Exception) {
            Log.e("ChallengeActivity", "保存进度失败", e)
        }
    }


    /**
     * Reached from handleSpellNext, nextWord and setupCurrentWord, and skipped once the activity
     * is finishing. Accuracy is masteredCount over the group size, rounded half to even by
     * Math.rint: 7 of 20 gives 35, and 1 of 8 gives 12.5, which becomes 12. isChallengeCompleted
     * is set before the reset is written, so a later saveProgress from onPause or onDestroy leaves
     * index 0 and the completed flag in place. The mastered count is then reported as group
     * progress and as today's study count.
     */
    private fun completeChallenge() {
        // 检查Activity状态
        if (isFinishing || isDestroyed) {
            return
        }
        
        // 计算正确率
        val total = words.size
        val accuracy = if (total > 0) {
            val rate = Math.rint((masteredCount.toFloat() / total.toFloat() * 100).toDouble()).toInt()
            rate.coerceIn(0, 100)
        } else {
            0
        }
        
        // 保存完成状态
        isChallengeCompleted = true
        val prefs = wordDataManager.prefs
        val editor = prefs.edit()
        editor.putBoolean("category_${categoryId}_completed", true)
        editor.putInt("category_${categoryId}_current_index", 0)
        editor.putInt("category_${categoryId}_current_step", 0)
        editor.commit() // 使用commit()同步写入
        
        // 更新WordDataManager中的闯关进度
        wordDataManager.updateProgress(categoryId, masteredCount, words.size)
        
        // 记录今天的学习数据
        wordDataManager.recordTodayStudy(masteredCount)
        
        // 关闭已存在的对话框
        completionDialog?.dismiss()
        
        // 显示完成对话框
        showCompletionDialog(accuracy, masteredCount, total)
    }
    
    /**
     * Draws the result as views added to the activity's content frame, not as an AlertDialog: a
     * half-transparent full-screen overlay that consumes taps, and a 300dp-wide card centred by
     * FrameLayout gravity. Both fade in, and the card also grows from half size. The card's back
     * button removes both views and finishes the activity.
     */
    private fun showCompletionDialog(correctRate: Int, masteredCount: Int, totalWords: Int) {
        // 使用叠加在内容区域上的自定义视图显示完成对话框
        val context = this
        
        // 创建遮罩层
        val overlay = View(context).apply {
            setBackgroundColor(Color.parseColor("#80000000"))
            alpha = 0f
            // 拦截触摸，遮罩下的按钮不能再次触发完成
            isClickable = true
        }
        
        // 获取content视图并添加遮罩层（全屏）
        val rootView = window.decorView.findViewById<ViewGroup>(android.R.id.content)
        rootView.addView(overlay, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        
        // 创建对话框容器
        val dialogContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(android.R.color.white)
            // This drawable replaces the plain white resource set just before it, adding the
            // rounded corners.
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dpToPx(24).toFloat()
            }
            elevation = dpToPx(20).toFloat()
            setPadding(dpToPx(32), dpToPx(40), dpToPx(32), dpToPx(40))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        
        // 创建trophy图标
        val trophyEmoji = TextView(context).apply {
            text = "🏆"
            textSize = 60f
            gravity = Gravity.CENTER
        }
        dialogContainer.addView(trophyEmoji)
        
        // 创建标题
        val titleText = TextView(context).apply {
            text = "闯关完成！"
            textSize = 28f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#F59600"))
            gravity = Gravity.CENTER
            setPadding(0, dpToPx(16), 0, dpToPx(16))
        }
        dialogContainer.addView(titleText)
        
        // 创建内容文本
        val contentText = TextView(context).apply {
            text = "正确率：${correctRate}%\n" +
                   "已掌握：${masteredCount} / ${totalWords} 个单词"
            textSize = 16f
            setTextColor(Color.parseColor("#323233"))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dpToPx(16))
        }
        dialogContainer.addView(contentText)
        
        // 装饰用的emoji
        val sparkleEmoji = TextView(context).apply {
            text = "✨ ✨ ✨"
            textSize = 20f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dpToPx(24))
        }
        dialogContainer.addView(sparkleEmoji)
        
        // 创建返回按钮
        val backButton = Button(context).apply {
            text = "返回"
            textSize = 18f
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1989FA"))
                cornerRadius = dpToPx(16).toFloat()
            }
            isAllCaps = false
            gravity = Gravity.CENTER
            includeFontPadding = false
            setOnClickListener {
                // 移除对话框并关闭页面
                rootView.removeView(overlay)
                rootView.removeView(dialogContainer)
                finish()
            }
        }
        dialogContainer.addView(backButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(56)
        ))
        
        // 对话框居中显示，宽度300dp
        val contentParams = FrameLayout.LayoutParams(
            dpToPx(300),
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
        }
        rootView.addView(dialogContainer, contentParams)
        
        // 初始状态：缩小且透明
        dialogContainer.scaleX = 0.5f
        dialogContainer.scaleY = 0.5f
        dialogContainer.alpha = 0f
        
        // 遮罩层淡入
        overlay.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
        
        // 对话框放大淡入
        dialogContainer.animate()
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setDuration(400)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }
    
    /**
     * Saves before finishing; onPause and onDestroy then save again with the same values.
     */
    private fun handleBack() {
        // 保存当前进度
        saveProgress()
        finish()
    }

    /**
     * Saves on every pause, so leaving the app in the middle of a word resumes at the same word
     * and step.
     */
    override fun onPause() {
        super.onPause()
        saveProgress()
    }

    /**
     * Shuts the TTS engine down after the final save; initTextToSpeech creates the engine for this
     * activity.
     */
    override fun onDestroy() {
        // 清理对话框引用
        completionDialog?.dismiss()
        completionDialog = null
        exitDialog?.dismiss()
        exitDialog = null
        
        saveProgress()
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        super.onDestroy()
    }

    /**
     * Feeds every touch to the gesture detector before normal dispatch and ignores its result, so
     * a fling is seen even when it starts on a button, and child views still receive the events.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let { event ->
            gestureDetector.onTouchEvent(event)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * A rightward swipe counts as back when it travels more than 100 px, is more horizontal than
     * vertical and moves faster than 200 px/s: 150 px right and 40 px down at 800 px/s qualifies,
     * while 150 px right at 150 px/s does not. e1 can be null when the start of the gesture was
     * not recorded.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // 防止 e1 为 null 的情况
        if (e1 == null) {
            return false
        }
        
        val diffX = e2.x - e1.x
        val diffY = e2.y - e1.y
        
        // 向右滑动时返回
        if (diffX > 100 && abs(diffY) < abs(diffX) && velocityX > 200) {
            // No explicit save happens here, unlike the toolbar back button; onPause saves as the
            // activity leaves the foreground.
            onBackPressed()
            return true
        }
        return false
    }

    // 其他 GestureDetector.OnGestureListener 方法实现
    override fun onDown(e: MotionEvent): Boolean = true
    override fun onLongPress(e: MotionEvent) {}
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean = false
    override fun onShowPress(e: MotionEvent) {}
    override fun onSingleTapUp(e: MotionEvent): Boolean = false
}
