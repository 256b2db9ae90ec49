/*
 * Runs a timed English–Chinese matching game in which each level shows up to eight words as a
 * shuffled 4×4 grid of cards, one English and one Chinese card per word. onCreate binds views,
 * builds a SoundPool, loads stored best times and then calls initGame, which sorts the word list,
 * cuts it into eight-word levels, picks this level's words and rebuilds the grid. A card's
 * position in gameCards is its identity: the grid children, selectedCards, matchedCards and the
 * click listeners all refer to cards by that index. A once-per-second Timer posts to the main
 * thread to advance the clock and refresh the labels. When every card is matched, completeLevel
 * stores the best time as JSON in SharedPreferences and shows a dialog that can start the next
 * level through initGame again.
 */
package com.dalrazo.gaokaoword

import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.gridlayout.widget.GridLayout

import com.google.android.material.progressindicator.LinearProgressIndicator

import java.util.Timer
import java.util.TimerTask

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * The activity holds all game state itself and also acts as its own gesture listener, so a
 * rightward fling anywhere on the screen leads to back navigation.
 */
class MatchGameActivity : AppCompatActivity(), GestureDetector.OnGestureListener {
    
    /**
     * Gets events from dispatchTouchEvent before the cards handle them, so a swipe that starts on
     * a card is still seen.
     */
    private lateinit var gestureDetector: GestureDetector
    
    private lateinit var toolbar: View
    private lateinit var remainingPairsText: TextView
    private lateinit var timeText: TextView
    private lateinit var comboText: TextView
    private lateinit var scoreText: TextView
    /**
     * Children are added in gameCards order, and updateCardViews relies on child i being the view
     * for gameCards[i].
     */
    private lateinit var gameGrid: GridLayout
    
    // 成就区域
    private lateinit var achievementCard: CardView
    private lateinit var achievementCountText: TextView
    private lateinit var achievementProgressBar: LinearProgressIndicator
    private lateinit var achievementList: LinearLayout
    
    // Toolbar组件
    private lateinit var backButton: TextView
    private lateinit var titleContainer: LinearLayout
    private lateinit var levelBadge: TextView
    private lateinit var scoreContainer: LinearLayout
    private lateinit var totalScoreText: TextView
    
    // 游戏数据
    private var currentLevel = 1
    /**
     * Number of eight-word groups built by initGame; the completion dialog compares currentLevel
     * with it to choose between the next level and the final message.
     */
    private var totalLevels = 0
    /**
     * Seconds on the clock for the current level; only the timer's main-thread post increments it,
     * and initGame sets it back to 0.
     */
    private var timeElapsed = 0
    /**
     * Points earned in the current level only, cleared by initGame.
     */
    private var score = 0
    /**
     * Sum of points over every level played in this activity instance; nothing in this class
     * resets or stores it.
     */
    private var totalScore = 0 // 累计总分
    /**
     * Number of consecutive matches; a mismatch or a new level sets it to 0, and it feeds the
     * combo bonus in checkMatch.
     */
    private var combo = 0
    /**
     * Highest combo reached; unlike combo, initGame does not clear it, so it carries over from
     * level to level.
     */
    private var maxCombo = 0
    /**
     * Best time for currentLevel in seconds, where 0 means the level has no record yet.
     */
    private var bestTime = 0
    /**
     * Set only by completeLevel and shown as the new-record badge in the completion dialog.
     */
    private var isNewRecord = false
    
    /**
     * Rebuilt and shuffled by each initGame call; after the shuffle, a card's index is fixed for
     * the whole level.
     */
    private val gameCards = mutableListOf<GameCard>()
    /**
     * Indices of the face-up, unmatched cards in click order; handleCardClick keeps it at two
     * entries or fewer.
     */
    private val selectedCards = mutableListOf<Int>()
    /**
     * Indices of cards already paired; the level is complete when its size equals gameCards.size.
     */
    private val matchedCards = mutableSetOf<Int>()
    
    // 成就区域数据
    private val achievedWords = mutableListOf<Pair<String, String>>()
    
    private var wordDataManager: WordDataManager? = null
    
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Main-thread handler; the Timer thread posts through it so views are only touched on the UI
     * thread, and the mismatch delay also uses it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var soundPool: SoundPool? = null
    private val soundIds = mutableMapOf<String, Int>()
    
    /**
     * Kept so that a new combo toast can cancel the one still showing instead of queuing behind
     * it.
     */
    private var comboToast: Toast? = null
    
    /**
     * Maps a level number to its best time in seconds; filled from preferences in initData and
     * written back by completeLevel. initGame treats a key that is present as a completed level.
     */
    private val levelBestTimes = mutableMapOf<Int, Int>()
    
    /**
     * Makes the jump to the first unfinished level happen only on the first initGame call, so
     * levels picked later in the selector or the completion dialog are kept.
     */
    private var hasAdjustedLevelFromHome = false
    
    /**
     * The order inside the try matters: views must be bound before initGame writes to them, and
     * initData must load best times before initGame reads them. Any exception during setup shows a
     * toast and closes the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化 GestureDetector
        gestureDetector = GestureDetector(this, this)
        
        try {
            // 设置状态栏颜色
            window.statusBarColor = getColor(R.color.colorPrimary)
            window.navigationBarColor = getColor(R.color.colorPrimary)
            
            setContentView(R.layout.activity_match_game)
            
            // When the extra is missing, this default of 1 is only temporary, because initGame
            // then moves to the first level without a best time.
            currentLevel = intent.getIntExtra("level", 1)
            
            initViews()
            initToolbar()
            initSoundPool()
            initData()
            initGame()
        } catch (e: Exception) {
            Log.e("MatchGameActivity", "初始化失败", e)
            e.printStackTrace()
            Toast.makeText(this, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
    
    /**
     * Binds the game-area views; using any of these lateinit fields before this runs throws
     * UninitializedPropertyAccessException.
     */
    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        remainingPairsText = findViewById(R.id.remainingPairsText)
        timeText = findViewById(R.id.timeText)
        comboText = findViewById(R.id.comboText)
        scoreText = findViewById(R.id.scoreText)
        gameGrid = findViewById(R.id.gameGrid)
        
        // 成就区域
        achievementCard = findViewById(R.id.achievementCard)
        achievementCountText = findViewById(R.id.achievementCountText)
        achievementProgressBar = findViewById(R.id.achievementProgressBar)
        achievementList = findViewById(R.id.achievementList)
    }
    
    /**
     * The title and the score capsule both open the same level selector, which can restart the
     * game at another level.
     */
    private fun initToolbar() {
        // 初始化Toolbar组件
        backButton = findViewById(R.id.backButton)
        titleContainer = findViewById(R.id.titleContainer)
        levelBadge = findViewById(R.id.levelBadge)
        scoreContainer = findViewById(R.id.scoreContainer)
        totalScoreText = findViewById(R.id.totalScoreText)
        
        // 返回按钮
        backButton.setOnClickListener { handleBack() }
        
        // 标题点击切换关卡
        titleContainer.setOnClickListener {
            showLevelSelector()
        }
        
        // 积分胶囊点击切换關卡（备用）
        scoreContainer.setOnClickListener {
            showLevelSelector()
        }
        
        // Shows the level taken from the intent; initGame calls this again after it may have
        // changed currentLevel.
        updateLevelBadge()
        updateTotalScore()
    }
    
    private fun updateLevelBadge() {
        levelBadge.text = "第${currentLevel}关"
    }
    
    private fun updateTotalScore() {
        totalScoreText.text = totalScore.toString()
    }
    
    /**
     * Builds a game-usage SoundPool limited to five streams at once and records fixed ids under
     * four names; onDestroy releases the pool.
     */
    private fun initSoundPool() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(audioAttributes)
            .build()
        
        soundIds["success"] = 1
        soundIds["error"] = 2
        soundIds["celebration"] = 3
        soundIds["victory"] = 4
    }
    
    /**
     * Must run before initGame, because loadLevelBestTimes fills the map that initGame uses to
     * choose the start level and the best time.
     */
    private fun initData() {
        wordDataManager = WordDataManager.getInstance(this)
        loadLevelBestTimes()
    }
    
    /**
     * Builds a level from scratch: it sorts and groups the words, picks this level's words, fills
     * any shortfall from other groups, removes duplicate translations, creates and shuffles the
     * cards, resets the per-level state, draws the grid and restarts the timer. The level selector
     * and the next-level button call it again, so everything it resets must stay reset here.
     */
    private fun initGame() {
        val allWords = wordDataManager?.allWords
        // With no words there is nothing to build, so the screen closes instead of showing an
        // empty grid.
        if (allWords.isNullOrEmpty()) {
            Log.e("MatchGameActivity", "单词列表为空")
            Toast.makeText(this, "没有可用单词，请检查词库文件", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        
        // 按单词长度排序（从短到长）
        val sortedWords = allWords.sortedBy { 
            var length = it.word.length
            // 如果单词包含连字符或空格，增加长度（作为特殊单词）
            if (it.word.contains("-") || it.word.contains(" ")) {
                length += 2
            }
            // 如果单词首字母大写，增加长度（作为专有名词）
            if (it.word.isNotEmpty() && it.word[0].isUpperCase() && it.word[0].isLetter()) {
                length += 1
            }
            length
        }
        
        Log.d("MatchGameActivity", "总单词数: ${allWords.size}, 当前关卡: $currentLevel")
        Log.d("MatchGameActivity", "排序后单词数: ${sortedWords.size}")
        
        // 按每关8个单词分组
        val levelWordsList = mutableListOf<List<Word>>()
        // Groups are cut every eight words, so only the last group can be short: 20 words give
        // groups of 8, 8 and 4, and totalLevels becomes 3.
        var wordIndex = 0
        while (wordIndex < sortedWords.size) {
            val endIndex = minOf(wordIndex + 8, sortedWords.size)
            val levelWords = sortedWords.subList(wordIndex, endIndex).toList()
            levelWordsList.add(levelWords)
            
            Log.d("MatchGameActivity", "关卡 ${levelWordsList.size}: 单词索引 $wordIndex-$endIndex, 单词数=${levelWords.size}")
            if (levelWords.isNotEmpty()) {
                Log.d("MatchGameActivity", "  前3个单词: ${levelWords.take(3).map { it.word }}")
            }
            
            wordIndex += 8
        }
        totalLevels = levelWordsList.size
        
        Log.d("MatchGameActivity", "共分成 $totalLevels 个关卡, levelWordsList.size=${levelWordsList.size}")
        
        // Only when no level was passed in, and only once: it finds the lowest level with no
        // stored time. With records for levels 1 and 2 this picks 3; if every level has a record,
        // foundLevel stays 1.
        if (!intent.hasExtra("level") && totalLevels > 0 && !hasAdjustedLevelFromHome) {
            hasAdjustedLevelFromHome = true
            // 关卡据完成进度扫描，找到第一个未完成（无耗时记录）的关卡
            var foundLevel = 1
            for (lvl in 1..totalLevels) {
                if (!levelBestTimes.containsKey(lvl)) {
                    foundLevel = lvl
                    break
                }
            }
            currentLevel = foundLevel
            Log.d("MatchGameActivity", "从第一个未完成关卡开始: $currentLevel")
        }
        
        // Zero-based index into levelWordsList; a level extra of 0 or above totalLevels falls into
        // the else branch and closes the screen.
        val levelIndex = currentLevel - 1
        // 处理不足8个单词的情况：从多个关卡循环补充
        var gameWords = mutableListOf<Word>()
        
        Log.d("MatchGameActivity", "levelIndex=$levelIndex, levelWordsList.size=${levelWordsList.size}, currentLevel=$currentLevel")
        
        if (levelIndex >= 0 && levelIndex < levelWordsList.size) {
            val firstLevelWords = levelWordsList[levelIndex]
            Log.d("MatchGameActivity", "关卡 $currentLevel 的单词组有 ${firstLevelWords.size} 个单词")
            if (firstLevelWords.isEmpty()) {
                Log.e("MatchGameActivity", "关卡 $currentLevel 的单词组为空！")
            } else {
                Log.d("MatchGameActivity", "关卡 $currentLevel 的前3个单词: ${firstLevelWords.take(3).map { it.word }}")
            }
            gameWords.addAll(firstLevelWords)
            
            Log.d("MatchGameActivity", "初始添加关卡 $currentLevel 的 ${firstLevelWords.size} 个单词，当前总数=${gameWords.size}")
            
            // 如果不足8个单词，从相邻关卡补充（优先使用后续关卡）
            if (gameWords.size < 8) {
                // Takes words from the start of each following group until eight are collected, so
                // the added words keep the sorted short-to-long order.
                var nextIndex = levelIndex + 1
                while (gameWords.size < 8 && nextIndex < levelWordsList.size) {
                    val nextLevelWords = levelWordsList[nextIndex]
                    if (nextLevelWords.isNotEmpty()) {
                        val needed = 8 - gameWords.size
                        val supplement = nextLevelWords.take(needed)
                        gameWords.addAll(supplement)
                        Log.d("MatchGameActivity", "从关卡 ${nextIndex + 1} 补充 ${supplement.size} 个单词，当前总数=${gameWords.size}")
                    }
                    nextIndex++
                }
            }
            
            // 如果还是不足8个单词，从前面的关卡补充
            if (gameWords.size < 8) {
                // Takes the tail of each earlier group and inserts it at the front. For example, a
                // last level of 4 words with needed = 4 takes elements 4..7 of the group before
                // it, giving 8 words in sort order.
                var prevIndex = levelIndex - 1
                while (gameWords.size < 8 && prevIndex >= 0) {
                    val prevLevelWords = levelWordsList[prevIndex]
                    if (prevLevelWords.isNotEmpty()) {
                        val needed = 8 - gameWords.size
                        val supplement = prevLevelWords.subList(maxOf(0, prevLevelWords.size - needed), prevLevelWords.size).toList()
                        gameWords.addAll(0, supplement)
                        Log.d("MatchGameActivity", "从关卡 ${prevIndex + 1} 前面补充 ${supplement.size} 个单词，当前总数=${gameWords.size}")
                    }
                    prevIndex--
                }
            }
            
            // 如果总单词数仍然不足，循环使用所有单词
            if (gameWords.size < 8 && levelWordsList.isNotEmpty()) {
                val needed = 8 - gameWords.size
                val allWordsCombined = mutableListOf<Word>()
                for (levelWords in levelWordsList) {
                    if (allWordsCombined.size >= needed) break
                    allWordsCombined.addAll(levelWords)
                }
                val supplement = allWordsCombined.take(needed)
                gameWords.addAll(supplement)
                Log.d("MatchGameActivity", "从所有关卡循环补充 ${supplement.size} 个单词，当前总数=${gameWords.size}")
            }
            
            // 确保最多只有8个单词
            if (gameWords.size > 8) {
                // Keeps the first eight words, so the level's own words, or the earlier-group
                // words put in front of them, take priority.
                gameWords = gameWords.take(8).toMutableList()
                Log.d("MatchGameActivity", "单词数超过8个，截取为8个")
            }
            
            Log.d("MatchGameActivity", "最终选择的单词数: ${gameWords.size}")
            
            // If every group was empty there is nothing to pair, so the screen closes.
            if (gameWords.isEmpty()) {
                Log.e("MatchGameActivity", "选择的单词为空！总单词数: ${allWords.size}, 关卡: $currentLevel")
                Toast.makeText(this, "没有可用单词", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            
            if (gameWords.size < 8 && allWords.size >= 8) {
                Log.w("MatchGameActivity", "单词数不足8个，实际: ${gameWords.size}，但总单词数足够")
                // 即使不足8个，也继续游戏（至少有一些单词）
            }
        } else {
            Log.e("MatchGameActivity", "关卡索引超出范围: levelIndex=$levelIndex, 总关卡数=$totalLevels")
            Toast.makeText(this, "关卡不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        // 移除同义词（中文相同的单词）
        val uniqueWords = mutableListOf<Word>()
        // Matching compares Chinese text, so two words with the same translation would create four
        // interchangeable cards. Keeping only the first word for each translation prevents that.
        // If one of eight words repeats a translation, the level has 7 pairs, or 14 cards.
        val seenChinese = mutableSetOf<String>()
        for (word in gameWords) {
            val chinese = word.chinese
            if (chinese !in seenChinese) {
                seenChinese.add(chinese)
                uniqueWords.add(word)
            }
        }
        
        Log.d("MatchGameActivity", "过滤同义词后的单词数: ${uniqueWords.size} (原: ${gameWords.size})")
        
        // 创建游戏卡片：每个单词有英文和中文两张卡片
        gameCards.clear()
        // Each pair shares id, word and chinese and differs only in type; checkMatch relies on
        // that type difference and the shared translation.
        for (word in uniqueWords.take(8)) {
            gameCards.add(GameCard(word.id, word.word, word.chinese, CardType.ENGLISH))
            gameCards.add(GameCard(word.id, word.word, word.chinese, CardType.CHINESE))
        }
        
        Log.d("MatchGameActivity", "创建的卡片数: ${gameCards.size}, 应该是16")
        // Fewer than 16 cards happens when de-duplication removed words or the word list is small;
        // the game still runs with fewer cards.
        if (gameCards.size != 16) {
            Log.w("MatchGameActivity", "卡片数量不正确: ${gameCards.size}, 期望16")
        }
        
        // 打乱
        gameCards.shuffle()
        
        // 重置游戏状态
        selectedCards.clear()
        matchedCards.clear()
        achievedWords.clear()
        score = 0
        combo = 0
        timeElapsed = 0
        
        comboText.text = "0"
        updateLevelBadge()
        updateTotalScore()
        
        // 获取当前关卡的最佳耗时
        bestTime = levelBestTimes[currentLevel] ?: 0
        
        createGameGrid()
        // The clock starts here, while the grid itself is only filled after the layout pass posted
        // in createGameGrid.
        startTimer()
    }
    
    /**
     * Clears the grid and sets it to 4×4, then builds the card views in a post so that
     * gameGrid.width has been measured. For example, width 1080 with 16 px padding on each side
     * leaves 1048, and 1048 / 4 − 16 gives 246 px square cards. The 16 matches the 8 px margin on
     * each side of each card.
     */
    private fun createGameGrid() {
        gameGrid.removeAllViews()
        gameGrid.columnCount = 4
        gameGrid.rowCount = 4
        
        Log.d("MatchGameActivity", "开始创建游戏网格，卡片数: ${gameCards.size}")
        
        if (gameCards.isEmpty()) {
            Log.e("MatchGameActivity", "游戏卡片为空，无法创建网格")
            Toast.makeText(this, "游戏卡片为空", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 等待布局完成后，根据网格宽度计算卡片尺寸
        gameGrid.post {
            // Inside the post the grid has been laid out; read before layout, this width would be
            // 0.
            val totalWidth = gameGrid.width
            val padding = gameGrid.paddingLeft + gameGrid.paddingRight
            val availableWidth = totalWidth - padding
            val cardWidth = (availableWidth / 4) - 16 // 4列，减去margin
            
            Log.d("MatchGameActivity", "网格宽度: $totalWidth, 可用宽度: $availableWidth, 卡片宽度: $cardWidth")
            
            for (i in gameCards.indices) {
                try {
                    val card = createCardView(i, gameCards[i], cardWidth)
                    gameGrid.addView(card)
                    Log.d("MatchGameActivity", "添加卡片 $i: ${if (gameCards[i].type == CardType.ENGLISH) gameCards[i].word else gameCards[i].chinese}")
                } catch (e: Exception) {
                    Log.e("MatchGameActivity", "创建卡片失败: $i", e)
                    e.printStackTrace()
                }
            }
            
            Log.d("MatchGameActivity", "游戏网格创建完成，子视图数: ${gameGrid.childCount}")
            // Refreshes counters and the achievement area only after the cards exist.
            updateUI()
        }
    }
    
    /**
     * Places the card from its index: index 6 goes to row 1, column 2. A positive cardWidth gives
     * a fixed square size; otherwise size 0 with weight 1 lets GridLayout share the space equally.
     * The click listener keeps the index, and the final updateCardView call makes a rebuilt card
     * show the current selected or matched state.
     */
    private fun createCardView(index: Int, card: GameCard, cardWidth: Int = 0): CardView {
        val row = index / 4
        val col = index % 4
        
        val cardView = CardView(this).apply {
            // 设置布局参数
            layoutParams = GridLayout.LayoutParams().apply {
                // 如果cardWidth > 0，使用固定宽度和高度，否则使用权重
                if (cardWidth > 0) {
                    width = cardWidth
                    height = cardWidth // 保持正方形
                } else {
                    width = 0
                    height = 0
                }
                columnSpec = GridLayout.spec(col, 1f) // 使用1f权重，让4列平分
                rowSpec = GridLayout.spec(row, 1f) // 使用1f权重，让4行平分
                setMargins(8, 8, 8, 8)
            }
            radius = 16f
            cardElevation = 4f
            setCardBackgroundColor(
                if (card.type == CardType.ENGLISH) getColor(R.color.card_english_normal) 
                else getColor(R.color.card_chinese_normal)
            )
            isClickable = true
            isFocusable = true
            setOnClickListener { 
                Log.d("MatchGameActivity", "卡片被点击: index=$index")
                handleCardClick(index) 
            }
            minimumHeight = 120 // 确保卡片有最小高度
        }
        
        val textView = TextView(this).apply {
            text = if (card.type == CardType.ENGLISH) card.word else card.chinese
            textSize = 16f
            textAlignment = TextView.TEXT_ALIGNMENT_CENTER
            gravity = Gravity.CENTER
            setPadding(12, 16, 12, 16)
            setTextColor(getColor(android.R.color.black)) // 确保文字可见
            maxLines = 2
            ellipsize = android.text.TextUtils.TruncateAt.END
            isClickable = false // 文字视图不拦截点击事件
            isFocusable = false
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        
        cardView.addView(textView)
        
        // 确保卡片样式正确应用
        updateCardView(cardView, index, card)
        
        Log.d("MatchGameActivity", "创建卡片 $index: row=$row, col=$col, text=${textView.text}, cardWidth=$cardWidth")
        return cardView
    }
    
    /**
     * Chooses the look from the selection and match sets. Matched takes priority over selected,
     * and both other branches reset the text and size, because a matched card's text is replaced
     * by a check mark at a larger size.
     */
    private fun updateCardView(cardView: CardView, index: Int, card: GameCard) {
        val isSelected = selectedCards.contains(index)
        val isMatched = matchedCards.contains(index)
        
        // If the card has no TextView child, only the background, elevation and alpha change.
        val textView = cardView.getChildAt(0) as? TextView
        
        when {
            isMatched -> {
                // 已匹配 - 绿色背景
                cardView.setCardBackgroundColor(getColor(R.color.card_matched))
                cardView.cardElevation = 4f
                cardView.alpha = 0.9f
                textView?.let {
                    it.text = "✓"
                    it.textSize = 32f
                    it.setTextColor(getColor(R.color.card_text_selected))
                    it.visibility = View.VISIBLE
                }
            }
            isSelected -> {
                // 被选中 - 蓝色背景
                cardView.setCardBackgroundColor(
                    if (card.type == CardType.ENGLISH) getColor(R.color.card_english_selected)
                    else getColor(R.color.card_chinese_selected)
                )
                cardView.cardElevation = 8f
                cardView.alpha = 1f
                textView?.let {
                    it.visibility = View.VISIBLE
                    it.setTextColor(getColor(R.color.card_text_selected))
                    it.text = if (card.type == CardType.ENGLISH) card.word else card.chinese
                    it.textSize = 16f
                }
            }
            else -> {
                // 未选中 - 白色/浅色背景
                cardView.setCardBackgroundColor(
                    if (card.type == CardType.ENGLISH) getColor(R.color.card_english_normal)
                    else getColor(R.color.card_chinese_normal)
                )
                cardView.cardElevation = 4f
                cardView.alpha = 1f
                textView?.let {
                    it.visibility = View.VISIBLE
                    it.setTextColor(getColor(R.color.card_text_normal))
                    it.text = if (card.type == CardType.ENGLISH) card.word else card.chinese
                    it.textSize = 16f
                }
            }
        }
    }
    
    /**
     * Matched cards ignore taps, and tapping a selected card deselects it. Tapping a third card
     * while two are selected, as can happen during the 500 ms mismatch delay, clears the earlier
     * pair first. The second selection triggers checkMatch.
     */
    private fun handleCardClick(index: Int) {
        Log.d("MatchGameActivity", "handleCardClick: index=$index, matched=${matchedCards.contains(index)}, selected=${selectedCards.contains(index)}")
        
        if (matchedCards.contains(index)) {
            Log.d("MatchGameActivity", "卡片已匹配，忽略点击")
            return
        }
        if (selectedCards.contains(index)) {
            // 取消选择
            Log.d("MatchGameActivity", "取消选择卡片: $index")
            selectedCards.remove(index)
            updateCardViews()
            return
        }
        
        // Example: if cards 3 and 9 are still selected after a mismatch, tapping 12 leaves only
        // [12], and the delayed removal of 3 and 9 then finds nothing to remove.
        if (selectedCards.size >= 2) {
            Log.d("MatchGameActivity", "清空已选择的卡片")
            selectedCards.clear()
        }
        
        selectedCards.add(index)
        Log.d("MatchGameActivity", "选择卡片: $index, 当前选中数: ${selectedCards.size}")
        updateCardViews()
        
        if (selectedCards.size == 2) {
            val index1 = selectedCards[0]
            val index2 = selectedCards[1]
            Log.d("MatchGameActivity", "检查匹配: $index1 和 $index2")
            checkMatch()
        }
    }
    
    /**
     * Compares the two selected cards in click order. A pair matches when one card is English, the
     * other is Chinese and the translations are equal; after de-duplication in initGame, only the
     * two cards of the same word satisfy this. A match scores, updates the achievement list and
     * may finish the level. A mismatch resets the combo and drops the pair after a short delay.
     */
    private fun checkMatch() {
        if (selectedCards.size < 2) {
            Log.w("MatchGameActivity", "选中卡片数不足2个")
            return
        }
        
        val index1 = selectedCards[0]
        val index2 = selectedCards[1]
        
        // Indices come from click listeners built from the current gameCards, so this only guards
        // against a grid that is out of step with the list.
        if (index1 >= gameCards.size || index2 >= gameCards.size) {
            Log.e("MatchGameActivity", "卡片索引超出范围: index1=$index1, index2=$index2, 总卡片数=${gameCards.size}")
            return
        }
        
        val card1 = gameCards[index1]
        val card2 = gameCards[index2]
        
        // 详细打印两张卡片的信息
        Log.d("MatchGameActivity", "检查匹配: card1(id=${card1.id}, type=${card1.type}, word=${card1.word}, chinese=${card1.chinese}), card2(id=${card2.id}, type=${card2.type}, word=${card2.word}, chinese=${card2.chinese})")
        
        // 匹配条件：一个是英文卡片，一个是中文卡片，且中文内容相同
        val isEnglishChinesePair = card1.type != card2.type
        val isSameChinese = card1.chinese == card2.chinese
        
        if (isEnglishChinesePair && isSameChinese) {
            Log.d("MatchGameActivity", "匹配成功! (中文: ${card1.chinese})")
            // 匹配成功
            matchedCards.add(index1)
            matchedCards.add(index2)
            
            // 播放成功音效
            playSound("success")
            
            // 添加到成就区域（英文 - 中文）
            val englishCard = if (card1.type == CardType.ENGLISH) card1 else card2
            val chineseCard = if (card1.type == CardType.CHINESE) card1 else card2
            achievedWords.add(Pair(englishCard.word, chineseCard.chinese))
            updateAchievementArea()
            
            // 计算分数
            val comboBonus = combo * 5
            val points = 10 + comboBonus
            score += points
            totalScore += points // 累加到总分
            combo++
            if (combo > maxCombo) {
                maxCombo = combo
            }
            comboText.text = combo.toString()
            
            // 显示连击通知
            if (combo > 2) {
                showComboNotification()
            }
            
            selectedCards.clear()
            updateCardViews()
            updateUI()
            
            // 检查是否完成
            if (matchedCards.size == gameCards.size) {
                completeLevel()
            }
        } else {
            // 匹配失败
            combo = 0
            comboText.text = "0"
            playSound("error")
            
            // The 500 ms delay lets the player see the wrong pair before both cards turn back.
            handler.postDelayed({
                // Only the mismatched pair is dropped; a card selected meanwhile stays selected.
                selectedCards.removeAll(listOf(index1, index2))
                updateCardViews()
            }, 500)
        }
    }
    
    /**
     * Relies on child i being gameCards[i]; the guard skips children with no card.
     */
    private fun updateCardViews() {
        for (i in 0 until gameGrid.childCount) {
            val cardView = gameGrid.getChildAt(i) as? CardView
            if (cardView != null && i < gameCards.size) {
                updateCardView(cardView, i, gameCards[i])
            }
        }
    }
    
    /**
     * Remaining pairs are the unmatched cards divided by two: 16 cards with 6 matched leaves 5.
     * The timer calls this every second, so the achievement list is rebuilt on every tick.
     */
    private fun updateUI() {
        val remainingPairs = (gameCards.size - matchedCards.size) / 2
        remainingPairsText.text = remainingPairs.toString()
        
        // 计算进度
        val progress = if (gameCards.isNotEmpty()) {
            (matchedCards.size * 100 / gameCards.size)
        } else 0
        
        timeText.text = formatTime(timeElapsed)
        comboText.text = combo.toString()
        scoreText.text = score.toString()
        updateTotalScore()
        updateAchievementArea()
    }
    
    /**
     * Hidden until the first match. The count and progress always use 8 as the total, so 3 matches
     * show "3/8" and progress 300 / 8 = 37 after integer division. The list is rebuilt from
     * achievedWords on each call.
     */
    private fun updateAchievementArea() {
        if (achievedWords.isEmpty()) {
            achievementCard.visibility = View.GONE
        } else {
            achievementCard.visibility = View.VISIBLE
            achievementCountText.text = "${achievedWords.size}/8"
            achievementProgressBar.progress = (achievedWords.size * 100) / 8
            
            // 更新成就列表
            achievementList.removeAllViews()
            for ((english, chinese) in achievedWords) {
                val card = createAchievementCard(english, chinese)
                achievementList.addView(card)
            }
        }
    }
    
    private fun createAchievementCard(english: String, chinese: String): View {
        // Inflating with the parent but without attaching gives the item LinearLayout params; the
        // caller adds it.
        val itemView = layoutInflater.inflate(R.layout.item_achievement, achievementList, false)
        
        val englishText = itemView.findViewById<TextView>(R.id.englishText)
        val chineseText = itemView.findViewById<TextView>(R.id.chineseText)
        
        englishText.text = english
        chineseText.text = chinese
        
        return itemView
    }
    
    /**
     * Builds a three-column level picker inside a custom dialog. The count is the word total
     * divided by eight, rounded up, which matches initGame's grouping: 20 words give (20 + 7) / 8
     * = 3 levels. A level with a positive best time is shown as completed with its time. Choosing
     * a different level restarts the game through initGame; choosing the current level only closes
     * the dialog.
     */
    private fun showLevelSelector() {
        val allWords = wordDataManager?.allWords
        if (allWords.isNullOrEmpty()) {
            Toast.makeText(this, "没有可用单词", Toast.LENGTH_SHORT).show()
            return
        }
        
        val maxLevels = (allWords.size + 7) / 8
        
        // 使用自定义布局
        val dialogView = layoutInflater.inflate(R.layout.dialog_level_selector, null)
        val levelContainer = dialogView.findViewById<LinearLayout>(R.id.levelContainer)
        val closeButton = dialogView.findViewById<TextView>(R.id.closeButton)
        
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        
        // 窗口背景透明，由自定义布局提供圆角背景
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 背景蒙层透明度
        dialog.window?.setDimAmount(0.7f)
        
        // 窗口宽度为屏幕宽度的90%
        val displayMetrics = resources.displayMetrics
        val dialogWidth = (displayMetrics.widthPixels * 0.9).toInt()
        dialog.window?.setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
        val params = dialog.window?.attributes
        params?.gravity = Gravity.CENTER
        dialog.window?.attributes = params
        
        // 设置背景圆角
        val backgroundDrawable = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = dpToPx(16).toFloat()
        }
        dialogView.background = backgroundDrawable
        
        // 计算每个卡片的宽度（考虑间距）
        val cardMargin = dpToPx(6) // 每个卡片的间距
        val containerPadding = dpToPx(12) // 容器的内边距
        val availableWidth = dialogWidth - (containerPadding * 2)
        val cardWidth = (availableWidth - cardMargin * 6) / 3 // 3列，每列间距剩余宽度
        
        // 动态生成关卡列表，每行3个关卡
        var rowLayout: LinearLayout? = null
        for (level in 1..maxLevels) {
            // Levels 1, 2 and 3 give columns 0, 1 and 2; level 4 wraps back to column 0 and starts
            // a new row.
            val columnIndex = (level - 1) % 3
            
            // 每行3个，如果是第一列，创建新行
            if (columnIndex == 0) {
                rowLayout = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = cardMargin
                    }
                }
                levelContainer.addView(rowLayout)
            }
            
            // Inflated without a parent, so the layout params the item needs inside the row are
            // set explicitly below.
            val itemView = layoutInflater.inflate(R.layout.item_level_selector, null)
            
            val levelCard = itemView.findViewById<CardView>(R.id.levelCard)
            val levelNumberText = itemView.findViewById<TextView>(R.id.levelNumberText)
            val completedLayout = itemView.findViewById<LinearLayout>(R.id.completedLayout)
            val timeLayout = itemView.findViewById<LinearLayout>(R.id.timeLayout)
            val timeText = itemView.findViewById<TextView>(R.id.timeText)
            val notCompletedText = itemView.findViewById<TextView>(R.id.notCompletedText)
            
            // 设置关卡号
            levelNumberText.text = "第${level}关"
            
            // 获取该关卡的最佳耗时
            val bestTime = levelBestTimes[level] ?: 0
            // Completion here means a best time greater than 0, which decides between the red
            // completed style with its time and the grey not-completed style.
            val isCompleted = bestTime > 0
            val isCurrentLevel = level == currentLevel
            
            if (isCompleted) {
                // 已完成
                levelCard.setCardBackgroundColor(0xFFC41E3A.toInt())
                levelNumberText.setTextColor(0xFFFFFFFF.toInt())
                completedLayout.visibility = View.VISIBLE
                timeLayout.visibility = View.VISIBLE
                timeText.text = formatTime(bestTime)
                timeText.setTextColor(0xFFFFFFFF.toInt())
                notCompletedText.visibility = View.GONE
                
                // The current level, if completed, gets a GradientDrawable with a thick border
                // that replaces the card background set just above.
                if (isCurrentLevel) {
                    // 当前关卡且完成（选中状态）- 更深的背景和更粗的边框
                    levelCard.setCardBackgroundColor(0xFF5568D3.toInt())
                    val backgroundDrawable = android.graphics.drawable.GradientDrawable().apply {
                        setColor(0xFF5568D3.toInt())
                        cornerRadius = dpToPx(12).toFloat()
                        setStroke(dpToPx(4), 0xFF3B4FC7.toInt()) // 更粗的边框
                    }
                    levelCard.background = backgroundDrawable
                }
            } else {
                // 未完成
                levelCard.setCardBackgroundColor(0xFFF5F5F5.toInt())
                levelNumberText.setTextColor(0xFF323233.toInt())
                completedLayout.visibility = View.GONE
                timeLayout.visibility = View.GONE
                notCompletedText.visibility = View.VISIBLE
            }
            
            // Checking level != currentLevel keeps a tap on the current level from restarting it
            // and discarding progress.
            levelCard.setOnClickListener {
                if (level != currentLevel) {
                    currentLevel = level
                    updateLevelBadge()
                    initGame()
                }
                dialog.dismiss()
            }
            
            // 设置itemView的宽度，让它可以在行内正确排列
            val itemParams = LinearLayout.LayoutParams(
                cardWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // 除了每行的最后一项，其他的右侧都有间距
                marginEnd = if (columnIndex == 2) 0 else cardMargin
            }
            
            rowLayout?.addView(itemView, itemParams)
        }
        
        closeButton.setOnClickListener { dialog.dismiss() }
        
        dialog.show()
    }
    
    /**
     * Cancelling the previous toast makes quick combos replace the message immediately instead of
     * waiting for each toast to expire.
     */
    private fun showComboNotification() {
        comboToast?.cancel()
        comboToast = Toast.makeText(this, "🔥 $combo 连击！", Toast.LENGTH_SHORT)
        comboToast?.show()
    }
    
    private fun cancelComboNotification() {
        comboToast?.cancel()
        comboToast = null
    }
    
    /**
     * Stops any running timer first, so restarting through initGame never leaves two tasks
     * counting. The TimerTask runs on the Timer's own thread and only posts to the main handler.
     * The first tick comes after one second, then at a fixed rate of one per second.
     */
    private fun startTimer() {
        // 先停止已有的计时器，避免重复计时
        stopTimer()
        timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                handler.post {
                    timeElapsed++
                    updateUI()
                }
            }
        }
        timerTask = task
        timer?.scheduleAtFixedRate(task, 1000, 1000)
    }
    
    /**
     * Cancels and clears both references, so calling it again, as onDestroy does, has no effect.
     */
    private fun stopTimer() {
        timerTask?.cancel()
        timer?.cancel()
        timer = null
        timerTask = null
    }
    
    /**
     * Stops the timer first so timeElapsed stays fixed while the dialog is open. With no record,
     * the time is stored and the badge stays hidden. A faster time is stored and marked as a new
     * record, so a record of 45 s with a finish of 38 s stores 38. Otherwise the old record stays,
     * so a finish of 50 s keeps bestTime at 45.
     */
    private fun completeLevel() {
        stopTimer()
        cancelComboNotification()
        playSound("celebration")
        
        val currentBestTime = levelBestTimes[currentLevel] ?: 0
        if (currentBestTime == 0) {
            bestTime = timeElapsed
            levelBestTimes[currentLevel] = bestTime
            saveLevelBestTimes()
            isNewRecord = false
        } else if (timeElapsed < currentBestTime) {
            bestTime = timeElapsed
            levelBestTimes[currentLevel] = bestTime
            saveLevelBestTimes()
            isNewRecord = true
        } else {
            bestTime = currentBestTime
            isNewRecord = false
        }
        
        showCompleteDialog(isNewRecord)
    }
    
    /**
     * Fills the result dialog from the current fields and is not cancelable, so one of its buttons
     * must close it. Next level advances through initGame, or on the last level plays the victory
     * tones and shows an alert whose button closes the activity. Confirm only closes the dialog,
     * leaving the finished board with the timer stopped.
     */
    private fun showCompleteDialog(isNewRecord: Boolean) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_level_complete, null)
        
        Log.d("MatchGameActivity", "显示完成对话框: timeElapsed=$timeElapsed, score=$score, totalScore=$totalScore, combo=$combo, maxCombo=$maxCombo, bestTime=$bestTime")
        
        // 图标区域
        val completeIcon = dialogView.findViewById<TextView>(R.id.completeIcon)
        val completeTitle = dialogView.findViewById<TextView>(R.id.completeTitle)
        val completeSubtitle = dialogView.findViewById<TextView>(R.id.completeSubtitle)
        val newRecordBadge = dialogView.findViewById<CardView>(R.id.newRecordBadge)
        
        completeSubtitle.text = "第${currentLevel}关完成"
        newRecordBadge.visibility = if (isNewRecord) View.VISIBLE else View.GONE
        
        // 统计卡片
        val timeValueText = dialogView.findViewById<TextView>(R.id.timeValueText)
        timeValueText.text = formatTime(timeElapsed)
        Log.d("MatchGameActivity", "设置用时: ${formatTime(timeElapsed)}")
        
        val bestTimeStatCard = dialogView.findViewById<CardView>(R.id.bestTimeStatCard)
        val bestTimeValueText = dialogView.findViewById<TextView>(R.id.bestTimeValueText)
        if (bestTime > 0) {
            bestTimeStatCard.visibility = View.VISIBLE
            bestTimeValueText.text = formatTime(bestTime)
            Log.d("MatchGameActivity", "设置最佳时间: ${formatTime(bestTime)}")
        } else {
            bestTimeStatCard.visibility = View.GONE
        }
        
        // 积分统计
        val scoreValueText = dialogView.findViewById<TextView>(R.id.scoreValueText)
        scoreValueText.text = score.toString()
        Log.d("MatchGameActivity", "设置本关得分: $score")
        
        val totalScoreValueText = dialogView.findViewById<TextView>(R.id.totalScoreValueText)
        totalScoreValueText.text = totalScore.toString()
        Log.d("MatchGameActivity", "设置总得分: $totalScore")
        
        // 连击统计
        val currentComboStatCard = dialogView.findViewById<CardView>(R.id.currentComboStatCard)
        val currentComboValueText = dialogView.findViewById<TextView>(R.id.currentComboValueText)
        currentComboStatCard.visibility = View.VISIBLE
        currentComboValueText.text = combo.toString()
        Log.d("MatchGameActivity", "设置本次连击: $combo")
        
        val comboStatCard = dialogView.findViewById<CardView>(R.id.comboStatCard)
        val comboValueText = dialogView.findViewById<TextView>(R.id.comboValueText)
        comboStatCard.visibility = View.VISIBLE
        comboValueText.text = maxCombo.toString()
        Log.d("MatchGameActivity", "设置最大连击: $maxCombo")
        
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setDimAmount(0.7f)
        
        // 下一关按钮
        dialogView.findViewById<Button>(R.id.nextLevelButton).setOnClickListener {
            dialog.dismiss()
            // currentLevel is 1-based and totalLevels is a count, so this is false only when the
            // last group has just been finished.
            if (currentLevel < totalLevels) {
                currentLevel++
                updateLevelBadge()
                initGame()
            } else {
                // 游戏完成
                playSound("victory")
                AlertDialog.Builder(this)
                    .setTitle("恭喜！")
                    .setMessage("您已完成所有关卡！")
                    .setPositiveButton("确定") { _, _ -> finish() }
                    .show()
            }
        }
        
        dialogView.findViewById<Button>(R.id.confirmButton).setOnClickListener {
            dialog.dismiss()
        }
        
        // 彩纸动画
        val confetti1 = dialogView.findViewById<TextView>(R.id.confetti1)
        val confetti2 = dialogView.findViewById<TextView>(R.id.confetti2)
        val confetti3 = dialogView.findViewById<TextView>(R.id.confetti3)
        val confetti4 = dialogView.findViewById<TextView>(R.id.confetti4)
        
        // The start delays of 0, 200, 400 and 600 ms only stagger the first pop-in, because each
        // repeat restarts with delay 0.
        animateConfetti(confetti1, 0)
        animateConfetti(confetti2, 200)
        animateConfetti(confetti3, 400)
        animateConfetti(confetti4, 600)
        
        // 奖杯图标动画
        animateIcon(completeIcon)
        
        dialog.show()
    }
    
    /**
     * Resets the view to invisible at scale 0, pops it in over 500 ms after the given delay, and
     * then continues in the loop set up in the end action.
     */
    private fun animateConfetti(confetti: TextView, delay: Long) {
        confetti.apply {
            alpha = 0f
            scaleX = 0f
            scaleY = 0f
            animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(delay)
                .setDuration(500)
                .withEndAction {
                    // After the pop-in, spin once over 2 s, then reset rotation and repeat the
                    // whole pop-in and spin cycle while the dialog is still shown.
                    animate()
                        .rotation(360f)
                        .setDuration(2000)
                        .setInterpolator(android.view.animation.LinearInterpolator())
                        .withEndAction {
                            rotation = 0f
                            if (isAttachedToWindow) animateConfetti(this, 0)
                        }
                        .start()
                }
                .start()
        }
    }
    
    /**
     * Bounces the icon from scale 0 to full size in 500 ms, lifts it 20 px and drops it back in
     * 300 ms each, and plays once.
     */
    private fun animateIcon(icon: TextView) {
        icon.apply {
            scaleX = 0f
            scaleY = 0f
            animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(500)
                .setInterpolator(android.view.animation.BounceInterpolator())
                .withEndAction {
                    animate()
                        .translationY(-20f)
                        .setDuration(300)
                        .withEndAction {
                            animate()
                                .translationY(0f)
                                .setDuration(300)
                                .start()
                        }
                        .start()
                }
                .start()
        }
    }
    
    /**
     * Minutes are not capped at 59, so 125 gives "02:05" and 6000 gives "100:00".
     */
    private fun formatTime(seconds: Int): String {
        val min = seconds / 60
        val sec = seconds % 60
        return String.format("%02d:%02d", min, sec)
    }
    
    /**
     * Plays synthesized tones chosen by name; a name not listed here plays nothing. Notes in a
     * sequence start 60, 120 or 140 ms apart while lasting 150–200 ms, so they overlap, each on
     * its own AudioTrack.
     */
    private fun playSound(soundName: String) {
        // 用合成的音调播放音效
        when (soundName) {
            "success" -> {
                // 成功音效：明亮的双音钟声
                playChimeSound(880.0, 120, 0.0)
                Handler(Looper.getMainLooper()).postDelayed({
                    playChimeSound(1046.5, 150, 0.0)
                }, 60)
            }
            "error" -> {
                // 错误音效：下降的低音
                playErrorSound(250.0, 250)
            }
            "celebration" -> {
                // 庆祝音效：欢快的上升音阶
                val freqs = listOf(523.25, 659.25, 783.99, 1046.5, 1318.51)
                freqs.forEachIndexed { index, freq ->
                    Handler(Looper.getMainLooper()).postDelayed({
                        playChimeSound(freq, 180, 0.0)
                    }, (index * 120).toLong())
                }
            }
            "victory" -> {
                // 胜利音效：完整的胜利旋律
                val melody = listOf(523.25, 659.25, 783.99, 1046.5, 1318.51, 1567.98, 2093.0)
                melody.forEachIndexed { index, freq ->
                    Handler(Looper.getMainLooper()).postDelayed({
                        playChimeSound(freq, 200, 0.0)
                    }, (index * 140).toLong())
                }
            }
        }
    }
    
    /**
     * Builds one note in memory and streams it. The sample count is 44100 × ms / 1000, so 120 ms
     * gives 5292 samples. The wave adds the fundamental and its 2nd and 3rd harmonics with weights
     * 1, 0.3 and 0.15. pitchRise raises the frequency linearly over the note, and 0.0 keeps it
     * constant.
     */
    private fun playChimeSound(frequency: Double, durationMs: Int, pitchRise: Double) {
        // 使用 AudioTrack 生成铃声
        val sampleRate = 44100
        val numSamples = (sampleRate * (durationMs / 1000.0)).toInt()
        
        try {
            // 生成音频数据
            val audioData = ShortArray(numSamples)
            
            for (i in 0 until numSamples) {
                val t = i.toDouble() / sampleRate
                val progress = i.toDouble() / numSamples
                
                // 频率轻微上升，模拟铃声的清脆感
                val freqMod = 1.0 + (pitchRise * progress)
                val currentFreq = frequency * freqMod
                
                // 多次谐波，模拟铃声的丰富泛音
                val wave = sin(2 * PI * currentFreq * t) * 1.0 +      // 基频
                           sin(2 * PI * currentFreq * 2 * t) * 0.3 +  // 2次谐波
                           sin(2 * PI * currentFreq * 3 * t) * 0.15   // 3次谐波
                
                // 包络：快速起音 + 指数衰减
                val attack = 0.05 // 5%的时间用于起音
                val decay = 0.8   // 80%的时间用于衰减
                // The level rises linearly over the first 5 %, holds until 20 % and then decays as
                // exp(−5 × (progress − 0.2)); at the end of the note this is exp(−4), about 0.018.
                val envelope = when {
                    progress < attack -> progress / attack
                    progress < 0.2 -> 1.0
                    else -> exp(-(progress - 0.2) / decay * 4)
                }
                
                // 最终波形
                val amplitude = 0.35 // 适当的音量
                val sample = wave * envelope * amplitude
                
                // 转换为16位PCM
                audioData[i] = (sample.coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
            }
            
            // 创建 AudioTrack 并播放
            val bufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            
            // A new track per note with the minimum buffer size, in streaming mode; MODE_STREAM
            // write with a short array blocks until every sample has been queued.
            val audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM
            )
            
            audioTrack.play()
            audioTrack.write(audioData, 0, numSamples)
            
            // 在播放完成后释放资源
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    audioTrack.stop()
                    audioTrack.release()
                } catch (e: Exception) {
                    // 忽略释放错误
                }
            }, durationMs.toLong() + 100)
            
        } catch (e: Exception) {
            Log.e("MatchGameActivity", "播放音效失败", e)
        }
    }
    
    /**
     * Builds a falling sawtooth buzz: the frequency drops linearly to half over the note, so 250
     * Hz ends at 125 Hz. The level fades as (1 − progress) squared with a peak of 0.25. 250 ms
     * gives 11025 samples.
     */
    private fun playErrorSound(frequency: Double, durationMs: Int) {
        // 错误音效：柔和的低音
        val sampleRate = 44100
        val numSamples = (sampleRate * (durationMs / 1000.0)).toInt()
        
        try {
            val audioData = ShortArray(numSamples)
            
            for (i in 0 until numSamples) {
                val t = i.toDouble() / sampleRate
                val progress = i.toDouble() / numSamples
                
                // 频率轻微下降
                val freqMod = 1.0 - (progress * 0.5)
                val currentFreq = frequency * freqMod
                
                // 锯齿波
                val wave = t * currentFreq % 1.0 * 2.0 - 1.0
                
                // 包络：淡出
                val envelope = (1.0 - progress) * (1.0 - progress)
                
                val sample = wave * envelope * 0.25
                audioData[i] = (sample.coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
            }
            
            val bufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            
            val audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM
            )
            
            audioTrack.play()
            audioTrack.write(audioData, 0, numSamples)
            
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    audioTrack.stop()
                    audioTrack.release()
                } catch (e: Exception) {
                    // 忽略
                }
            }, durationMs.toLong() + 100)
            
        } catch (e: Exception) {
            Log.e("MatchGameActivity", "播放错误音效失败", e)
        }
    }
    
    /**
     * Reads a JSON array of {level, time} objects into levelBestTimes. A missing key leaves the
     * map empty, and a parse error stops reading but keeps the entries read before it.
     */
    private fun loadLevelBestTimes() {
        val prefs = getSharedPreferences("match_game", MODE_PRIVATE)
        val jsonString = prefs.getString("best_times", null)
        if (jsonString != null) {
            try {
                val jsonArray = org.json.JSONArray(jsonString)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    levelBestTimes[obj.getInt("level")] = obj.getInt("time")
                }
            } catch (e: Exception) {
                // 解析失败，使用空map
            }
        }
    }
    
    /**
     * Writes the whole map again each time, as the same JSON shape that loadLevelBestTimes reads;
     * apply() saves to disk asynchronously.
     */
    private fun saveLevelBestTimes() {
        val prefs = getSharedPreferences("match_game", MODE_PRIVATE)
        val editor = prefs.edit()
        try {
            val jsonArray = org.json.JSONArray()
            for ((level, time) in levelBestTimes) {
                val obj = org.json.JSONObject().apply {
                    put("level", level)
                    put("time", time)
                }
                jsonArray.put(obj)
            }
            editor.putString("best_times", jsonArray.toString())
            editor.apply()
        } catch (e: Exception) {
            // 保存失败
        }
    }
    
    private fun handleBack() {
        finish()
    }
    
    /**
     * Stops the timer so no further ticks are posted after the views are gone, and releases the
     * SoundPool.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
        soundPool?.release()
        soundPool = null
    }
    
    /**
     * Truncates instead of rounding: 16 dp at density 2.75 gives 44 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    // ==================== 返回手势处理 ====================
    
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The detector's result is ignored and the event is always passed on, so cards still get
        // their taps while swipes are watched.
        ev?.let { gestureDetector.onTouchEvent(it) }
        return super.dispatchTouchEvent(ev)
    }
    
    override fun onDown(e: MotionEvent): Boolean = true
    
    /**
     * Treats a fling as back when it moves more than 100 px to the right, more horizontally than
     * vertically, at over 200 px/s. For example, dx 150, dy 40 and vx 800 goes back; leftward or
     * mostly vertical flings are ignored. e1 can be null when the down event is unavailable, and
     * then nothing happens.
     */
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        if (e1 == null) return false
        
        val deltaX = e2.x - e1.x
        val deltaY = e2.y - e1.y
        
        // 检测从左向右的滑动（右滑返回）
        if (deltaX > 100 && abs(deltaY) < abs(deltaX) && velocityX > 200) {
            // No back callback is registered in this class, so back handling reaches the default
            // behaviour of closing the activity.
            onBackPressed()
            return true
        }
        
        return false
    }
    
    /**
     * The remaining interface callbacks do nothing, so long presses, scrolls and single taps are
     * left to the views.
     */
    override fun onLongPress(e: MotionEvent) {}
    
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean = false
    
    override fun onShowPress(e: MotionEvent) {}
    
    override fun onSingleTapUp(e: MotionEvent): Boolean = false
}
