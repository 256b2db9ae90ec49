/*
 * Keeps the app's word list in memory and stores all learning progress in one SharedPreferences
 * file. One process-wide instance parses a bundled JSON word list when it is built, or falls back
 * to three built-in sample words. It later cuts that list into fixed-size groups and caches the
 * result for one group size at a time. Mastery, per-word completion counts, group progress, the
 * wrong-word book and daily study counts are kept under separate preference keys. The wrong-word
 * book is written twice, as a detailed JSON string and as a plain ID set, and is read back from
 * the JSON first.
 */
package com.dalrazo.gaokaoword

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateFormat
import android.util.Log
import java.util.Calendar
import java.util.Date
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * 单词数据管理类
 * 负责加载单词数据、分组、保存学习进度等
 */
class WordDataManager private constructor(context: Context) {
    
    companion object {
        private const val TAG = "WordDataManager"
        
        /**
         * Volatile so a thread that skips the synchronized block still sees a fully built
         * instance; the second null check inside the lock stops two threads from each building
         * one.
         */
        @Volatile
        private var instance: WordDataManager? = null
        
        /**
         * Only the first call's context is used, and only its application context; later calls
         * ignore their argument.
         */
        fun getInstance(context: Context): WordDataManager {
            return instance ?: synchronized(this) {
                instance ?: WordDataManager(context.applicationContext).also { 
                    instance = it 
                }
            }
        }
    }
    
    private val context: Context = context.applicationContext
    
    /**
     * Holds every key used below: mastered_words, wrong_words, wrong_words_detail, and the
     * per-word, per-category and per-day keys.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("gaokao_word_master", Context.MODE_PRIVATE)
    
    // 缓存所有单词数据
    var allWords: List<Word> = emptyList()
        private set
    
    // 缓存按组分类的数据
    private var cachedCategories: List<Category>? = null
    /**
     * -1 means no grouping is cached yet; together with cachedCategories it makes the cache valid
     * for one group size at a time.
     */
    private var cachedGroupSize: Int = -1
    
    // 数据模型
    data class Category(
        val id: Int,  // 组ID
        val name: String,  // 组名
        val words: List<Word>,  // 组内单词列表
        val total: Int  // 总单词数
    )
    
    /**
     * Times are epoch milliseconds; a nextReviewTime of 0 comes from entries rebuilt from the
     * plain ID set and counts as due at once.
     */
    data class WrongWordInfo(
        val wordId: Int,  // 单词ID
        val wrongCount: Int,  // 错误次数
        val lastWrongTime: Long,  // 最后一次错误时间
        val nextReviewTime: Long  // 下次复习时间
    )
    
    /**
     * The date uses the same yyyy-MM-dd form as the study_count_ keys, so it matches the stored
     * counts.
     */
    data class DayStudyData(
        val date: String,  // 日期字符串 (yyyy-MM-dd)
        val count: Int      // 学习单词数量
    )
    
    data class StudyStats(
        val totalMastered: Int,      // 总共学习的单词数（去重，基于掌握的单词）
        val totalWrong: Int,         // 错题数量
        val todayCount: Int,         // 今日学习数量
        val last7Days: List<DayStudyData>  // 最近7天学习数据
    )
    
    data class CategoryProgress(
        val completed: Int,  // 已掌握
        val total: Int       // 总数
    ) {
        /**
         * Truncates toward zero: 7 of 20 gives 35 and 2 of 3 gives 66; a zero total yields 0
         * instead of dividing by zero.
         */
        val percentage: Int
            get() = if (total == 0) 0 else (completed * 100.0 / total).toInt()
    }
    
    init {
        // 初始化时加载单词数据
        try {
            loadWords()
            Log.d(TAG, "WordDataManager初始化完成，单词数: ${allWords.size}")
        } catch (e: Exception) {
            // Falls back to the three sample words so allWords is not left empty after a failed
            // load.
            Log.e(TAG, "初始化WordDataManager失败", e)
            // 即使加载失败，也使用示例数据
            createSampleWords()
        }
    }
    
    /**
     * 从JSON文件加载单词数据
     */
    private fun loadWords() {
        // Filled locally and published to allWords only at the end, so an empty load does not
        // replace what createSampleWords set.
        val wordList = mutableListOf<Word>()
        
        try {
            context.assets.open("gaokao3500.json")
                .bufferedReader()
                .use { reader ->
                    val jsonString = reader.readText()
                    val jsonObject = JSONObject(jsonString)
                    val wordsArray = jsonObject.getJSONArray("words")
                    
                    // IDs count only accepted entries, so a skipped blank word leaves no gap: if
                    // entry 5 is blank, entry 6 gets id 5.
                    var wordId = 1
                    for (i in 0 until wordsArray.length()) {
                        val wordObj = wordsArray.getJSONObject(i)
                        val word = wordObj.optString("word", "").trim()
                        if (word.isEmpty()) continue
                        
                        // 音标优先使用 phonetic；若 phonetic 为空可回退到美/英；两者都存在且不同则一起展示
                        val phonetic = pickPhonetic(wordObj)
                        
                        // 合并多条 meanings，首个词性作为 partOfSpeech；若缺词性仍保留释义
                        val (partOfSpeech, meaning) = formatMeanings(wordObj.optJSONArray("meanings"))
                        
                        // 每20个单词为一组
                        val groupId = (wordId - 1) / 20 + 1
                        
                        // id takes the current wordId and then advances it. categoryId assumes 20
                        // words per group: id 20 falls in group 1 and id 21 in group 2. This
                        // agrees with getCategories only when that is called with a size of 20.
                        wordList.add(Word(
                            id = wordId++,
                            word = word,
                            chinese = meaning,
                            phonetic = phonetic,
                            partOfSpeech = partOfSpeech,
                            categoryId = groupId
                        ))
                    }
                    
                    // wordId has already moved one past the last id assigned, hence the minus one.
                    Log.d(TAG, "成功加载 ${wordId - 1} 个单词")
                    
                    // 如果没有加载到数据，使用示例数据
                    if (wordList.isEmpty()) {
                        Log.w(TAG, "没有加载到任何单词，使用示例数据")
                        // Sets allWords directly; wordList stays empty, so the check after the try
                        // leaves these samples in place.
                        createSampleWords()
                    }
                }
        } catch (e: Exception) {
            // If parsing fails partway, the words added before the error stay in wordList, and the
            // check below puts them in place of the samples.
            Log.e(TAG, "加载 gaokao3500.json 失败", e)
            // 如果加载失败，使用示例数据
            createSampleWords()
        }
        
        // 仅在加载到单词时替换，避免覆盖示例数据
        if (wordList.isNotEmpty()) {
            allWords = wordList
        }
        // 清空缓存，以便重新生成组
        cachedCategories = null
    }
    
    /**
     * 选择音标展示内容
     * 优先使用 phonetic；若 phonetic 为空，使用 phonetic_us/phonetic_uk；两者都有则展示美/英标
     */
    private fun pickPhonetic(wordObj: JSONObject): String {
        // A non-empty phonetic is returned as it is, without the brackets the fallbacks below add.
        val phonetic = wordObj.optString("phonetic", "").trim()
        if (phonetic.isNotEmpty()) return phonetic
        
        val usPhonetic = wordObj.optString("phonetic_us", "").trim()
        val ukPhonetic = wordObj.optString("phonetic_uk", "").trim()
        
        // Example: with phonetic empty, US "a" and UK "b" give "[美] a  [英] b". If both are "a",
        // the result is "[a]". If all three are empty, the result is an empty string.
        return when {
            usPhonetic.isNotEmpty() && ukPhonetic.isNotEmpty() && usPhonetic != ukPhonetic ->
                "[美] $usPhonetic  [英] $ukPhonetic"
            usPhonetic.isNotEmpty() -> "[$usPhonetic]"
            ukPhonetic.isNotEmpty() -> "[$ukPhonetic]"
            else -> ""
        }
    }
    
    /**
     * 格式化多条释义，保留所有 meanings 以显示多个词性含义
     *  - partOfSpeech：取第一个词性
     *  - meaning：按顺序拼接多个词性的释义（格式：pos. 释义；pos. 释义）
     */
    private fun formatMeanings(meaningsArray: JSONArray?): Pair<String, String> {
        // A missing or empty meanings array yields two empty strings.
        if (meaningsArray == null || meaningsArray.length() == 0) {
            return Pair("", "")
        }
        
        val meanings = mutableListOf<String>()
        for (i in 0 until meaningsArray.length()) {
            // getJSONObject throws on an entry that is not an object, and the exception reaches
            // the catch in loadWords.
            val meaningObj = meaningsArray.getJSONObject(i)
            val pos = meaningObj.optString("pos", "").trim()
            val def = meaningObj.optString("definition", "").trim()
            // Example: entries {pos "n", definition "能力"} and {definition "能够"} give "n. 能力；能够".
            // An entry with neither pos nor definition adds nothing.
            if (pos.isNotEmpty() && def.isNotEmpty()) {
                meanings.add("$pos. $def")
            } else if (def.isNotEmpty()) {
                meanings.add(def)
            } else if (pos.isNotEmpty()) {
                meanings.add(pos)
            }
        }
        
        // Taken from the first entry only, so if that entry lacks pos the part of speech is empty
        // even when later entries have one.
        val firstPos = meaningsArray.getJSONObject(0).optString("pos", "").trim()
        return Pair(firstPos, meanings.joinToString("；"))
    }
    
    /**
     * 创建示例单词数据（如果JSON加载失败）
     */
    private fun createSampleWords() {
        // Words 1 to 3, all in category 1, so getCategories and getWordsByCategory still have data
        // to work with.
        allWords = listOf(
            Word(1, "abandon", "v. 遗弃；放弃", "[əˈbændən]", "v.", 1),
            Word(2, "ability", "n. 能力；才能", "[əˈbɪlɪtɪ]", "n.", 1),
            Word(3, "able", "a. 能够；有能力的", "[ˈeɪb(ə)l]", "a.", 1)
        )
    }
    
    /**
     * 获取指定组的单词
     */
    fun getWordsByCategory(categoryId: Int): List<Word> {
        // Filters on the categoryId assigned at load time (20 per group), not on whatever size
        // getCategories last used.
        return allWords.filter { it.categoryId == categoryId }
    }
    
    /**
     * 添加单词到错题本
     */
    fun addWrongWord(wordId: Int) {
        // Same as updateWrongWord: a repeat call raises the error count and pushes the review time
        // further out.
        updateWrongWord(wordId)
    }
    
    /**
     * 标记单词为熟词
     * @param wordId 单词ID
     * @param removeFromWrongWords 是否从错题本中移除（默认为 true）
     */
    fun markAsMastered(wordId: Int, removeFromWrongWords: Boolean = true) {
        // 1. 添加到已掌握列表
        val masteredSet = prefs.getStringSet("mastered_words", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        // The set from getStringSet is copied first, because SharedPreferences does not allow the
        // returned instance to be changed; adding an ID that is already present leaves the set as
        // it was.
        masteredSet.add(wordId.toString())
        prefs.edit().putStringSet("mastered_words", masteredSet).apply()
        
        // 2. 更新完成次数
        val completedCount = getCompletedCount(wordId)
        // Counts every call, even for a word already mastered; the tenth call takes a stored 9 to
        // 10.
        val newCompletedCount = completedCount + 1
        prefs.edit().putInt("word_${wordId}_completed_count", newCompletedCount).apply()
        
        Log.d(TAG, "单词 $wordId 完成次数: $newCompletedCount")
        
        // 3. 需要移除（removeFromWrongWords=true）或完成次数达到10次时，从错题本移除
        if (removeFromWrongWords || newCompletedCount >= 10) {
            // 如果完成次数达到10次，自动从错题本移除
            if (newCompletedCount >= 10) {
                Log.d(TAG, "单词 $wordId 完成次数达到10次，自动从错题本移除")
            }
            // Runs when the caller asks or when the count has reached 10. With
            // removeFromWrongWords false, a word stays in the wrong-word book until its tenth
            // completion.
            removeWrongWord(wordId)
        }
        // 如果 removeFromWrongWords=false 且完成次数<10，保留在错题本中
    }
    
    /**
     * 获取单词的完成次数
     */
    fun getCompletedCount(wordId: Int): Int {
        // 0 for a word never marked as mastered.
        return prefs.getInt("word_${wordId}_completed_count", 0)
    }
    
    /**
     * 更新学习进度
     */
    fun updateProgress(categoryId: Int, masteredCount: Int, totalCount: Int) {
        prefs.edit().apply {
            putInt("category_${categoryId}_mastered", masteredCount)
            putInt("category_${categoryId}_total", totalCount)
            // commit writes synchronously, unlike the apply calls elsewhere, so both values are on
            // disk when this returns.
            commit()
        }
    }
    
    /**
     * 获取按指定大小分组的单词列表（缓存结果）
     */
    fun getCategories(groupSize: Int): List<Category> {
        // 如果已有缓存且分组大小相同，直接返回
        if (cachedCategories != null && cachedGroupSize == groupSize) {
            Log.d(TAG, "getCategories: 使用缓存，共 ${cachedCategories!!.size} 个关卡")
            // The cache is dropped only by loadWords or replaced by a call with another size, so
            // later changes to allWords are not seen while the size stays the same.
            return cachedCategories!!
        }
        
        Log.d(TAG, "getCategories: 总单词数=${allWords.size}, 每组大小=$groupSize")
        
        // 按 groupSize 分组
        val categories = mutableListOf<Category>()
        var categoryId = 1
        
        var i = 0
        // Expects a positive groupSize, since each pass moves i forward to endIndex. Example: 45
        // words with size 20 give groups of 20, 20 and 5, with ids 1 to 3 and names 第1组 to 第3组.
        while (i < allWords.size) {
            val endIndex = min(i + groupSize, allWords.size)
            // subList gives views into allWords rather than copies.
            val categoryWords = allWords.subList(i, endIndex)
            
            Log.d(TAG, "创建关卡 $categoryId: 单词索引 $i-$endIndex, 单词数=${categoryWords.size}")
            
            categories.add(
                Category(
                    id = categoryId,
                    name = "第${categoryId}组",
                    words = categoryWords,
                    total = categoryWords.size
                )
            )
            categoryId++
            i = endIndex  // 移动到下一组的起始位置，避免重叠
        }
        
        cachedCategories = categories
        cachedGroupSize = groupSize
        
        Log.d(TAG, "getCategories: 共创建 ${categories.size} 个关卡（已缓存）")
        
        return categories
    }
    
    /**
     * 获取关卡学习进度
     */
    fun getCategoryProgress(categoryId: Int): CategoryProgress {
        // Both values come only from updateProgress; a group never saved reads as 0 completed.
        var completed = prefs.getInt("category_${categoryId}_mastered", 0)
        var total = prefs.getInt("category_${categoryId}_total", 0)
        
        // 如果 total 为 0，从缓存的 categories 中获取 total
        if (total == 0) {
            // 使用默认的 group_size 20 尝试获取
            val categories = if (cachedCategories != null && cachedGroupSize == 20) {
                cachedCategories!!
            } else {
                // Building with size 20 replaces any cache held for another size, so the next
                // getCategories call with that size rebuilds it.
                getCategories(20)  // 默认 group_size 为 20
            }
            val category = categories.find { it.id == categoryId }
            // An id past the last group, or below 1, gives a total of 0.
            total = category?.total ?: 0
        }
        
        return CategoryProgress(
            completed = completed,
            total = total
        )
    }
    
    /**
     * 获取错题本中的单词列表
     */
    fun getWrongWords(): List<WrongWordInfo> {
        val wrongWordsSet = prefs.getStringSet("wrong_words", mutableSetOf()) ?: mutableSetOf()
        
        // 尝试从JSON格式读取详细信息（如果存在）
        val wrongWordsList = mutableListOf<WrongWordInfo>()
        // When present, the detail JSON is used instead of the ID set, because it carries counts
        // and times.
        val wrongWordsDetail = prefs.getString("wrong_words_detail", null)
        
        if (wrongWordsDetail != null) {
            try {
                // If an entry fails to parse, the entries read before it are kept and the ID set
                // is skipped, since the fallback below runs only for an empty list.
                val jsonArray = JSONArray(wrongWordsDetail)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    wrongWordsList.add(
                        WrongWordInfo(
                            wordId = obj.getInt("wordId"),
                            wrongCount = obj.getInt("wrongCount"),
                            lastWrongTime = obj.getLong("lastWrongTime"),
                            nextReviewTime = if (obj.has("nextReviewTime")) {
                                // Entries saved without this field read as 0, which getReviewWords
                                // treats as due.
                                obj.getLong("nextReviewTime")
                            } else {
                                0L
                            }
                        )
                    )
                }
            } catch (e: Exception) {
                // 如果解析失败，使用简单格式
            }
        }
        
        // 如果没有详细数据，使用简单格式
        if (wrongWordsList.isEmpty()) {
            // Used when the detail JSON is absent, fails on its first entry, or is an empty array.
            // Each ID gets a count of 1 and the current time as its last mistake, since the set
            // holds nothing more. IDs that are not numbers are dropped.
            wrongWordsSet.forEach { id ->
                val wordId = id.toIntOrNull()
                if (wordId != null) {
                    wrongWordsList.add(
                        WrongWordInfo(
                            wordId = wordId,
                            wrongCount = 1,
                            lastWrongTime = System.currentTimeMillis(),
                            nextReviewTime = 0L
                        )
                    )
                }
            }
        }
        
        return wrongWordsList
    }
    
    /**
     * 保存错题本详细信息
     */
    private fun saveWrongWordsDetail(wrongWords: List<WrongWordInfo>) {
        try {
            val jsonArray = JSONArray()
            wrongWords.forEach { word ->
                val obj = JSONObject().apply {
                    put("wordId", word.wordId)
                    put("wrongCount", word.wrongCount)
                    put("lastWrongTime", word.lastWrongTime)
                    put("nextReviewTime", word.nextReviewTime)
                }
                jsonArray.put(obj)
            }
            // Stores the whole list each time, replacing the previous JSON; apply writes in the
            // background.
            prefs.edit().putString("wrong_words_detail", jsonArray.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "保存错题详情失败", e)
        }
    }
    
    /**
     * 更新错题（记录错误次数和复习时间）
     */
    fun updateWrongWord(wordId: Int) {
        // Reads through getWrongWords, so if only the ID set exists, its entries are written into
        // the detail JSON here with a count of 1.
        val wrongWords = getWrongWords().toMutableList()
        
        val existingWord = wrongWords.find { it.wordId == wordId }
        if (existingWord != null) {
            // 更新现有错题
            val newWrongCount = existingWord.wrongCount + 1
            // Example: a word missed a second time gets count 2 and a review one day later.
            val nextReviewTime = calculateNextReviewTime(newWrongCount)
            
            // Removed and added again, so the updated entry moves to the end of the list.
            wrongWords.remove(existingWord)
            wrongWords.add(
                WrongWordInfo(
                    wordId = wordId,
                    wrongCount = newWrongCount,
                    lastWrongTime = System.currentTimeMillis(),
                    nextReviewTime = nextReviewTime
                )
            )
        } else {
            // 新增错题
            val nextReviewTime = calculateNextReviewTime(1)
            wrongWords.add(
                WrongWordInfo(
                    wordId = wordId,
                    wrongCount = 1,
                    lastWrongTime = System.currentTimeMillis(),
                    nextReviewTime = nextReviewTime
                )
            )
        }
        
        saveWrongWordsDetail(wrongWords)
        
        // 同时保存简单的ID集合
        val wordIds = wrongWords.map { it.wordId.toString() }.toMutableSet()
        // Rebuilt from the same list so the ID set and the detail JSON hold the same IDs.
        prefs.edit().putStringSet("wrong_words", wordIds).apply()
    }
    
    /**
     * 根据错误次数计算下次复习时间
     * 复习间隔：1小时、1天、3天、7天（超过4次均按7天计）
     */
    private fun calculateNextReviewTime(wrongCount: Int): Long {
        val now = System.currentTimeMillis()
        val intervals = mapOf(
            1 to 3600000L,      // 1小时
            2 to 86400000L,     // 1天
            3 to 259200000L,    // 3天
            4 to 604800000L     // 7天
        )
        
        // Counts above 4, and any count not in the map, use 7 days: a fifth mistake schedules now
        // + 604800000 ms.
        val interval = intervals[wrongCount] ?: intervals[4]!!  // 默认7天
        return now + interval
    }
    
    /**
     * 获取需要复习的单词（今日需要复习的）
     */
    fun getReviewWords(): List<WrongWordInfo> {
        val now = System.currentTimeMillis()
        // Entries with a review time at or before now are due, and so are those rebuilt from the
        // plain ID set with time 0.
        return getWrongWords().filter { 
            it.nextReviewTime <= now || it.nextReviewTime == 0L 
        }
    }
    
    /**
     * 从错题本中删除单词
     */
    fun removeWrongWord(wordId: Int) {
        val wrongWords = getWrongWords().toMutableList()
        // Removing an ID that is not in the book still rewrites both keys.
        wrongWords.removeAll { it.wordId == wordId }
        saveWrongWordsDetail(wrongWords)
        
        // 同时保存简单的ID集合
        val wordIds = wrongWords.map { it.wordId.toString() }.toMutableSet()
        prefs.edit().putStringSet("wrong_words", wordIds).apply()
    }
    
    /**
     * 获取学习统计
     */
    fun getStudyStats(): StudyStats {
        try {
            // 获取已掌握的单词数（相当于总共学习的单词数，去重）
            val masteredWords = prefs.getStringSet("mastered_words", mutableSetOf())
            // Counts distinct IDs ever marked as mastered; markAsMastered never removes IDs from
            // this set.
            val totalMastered = masteredWords?.size ?: 0
            
            // 获取错题本数
            val totalWrong = try {
                // Any entries rebuilt from the ID set count here as well.
                val wrongWords = getWrongWords()
                wrongWords.size
            } catch (e: Exception) {
                Log.e(TAG, "获取错题列表失败", e)
                0
            }
            
            // 获取今日学习数量
            val today = try {
                // Same pattern as recordTodayStudy, so the key matches; the fallback formats the
                // same pattern with SimpleDateFormat.
                DateFormat.format("yyyy-MM-dd", Date()).toString()
            } catch (e: Exception) {
                Log.e(TAG, "格式化日期失败", e)
                java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(Date())
            }
            val todayCount = prefs.getInt("study_count_$today", 0)
            
            // 获取最近7天的数据
            val last7Days = mutableListOf<DayStudyData>()
            try {
                val calendar = Calendar.getInstance()
                val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                
                // Oldest day first: i = 6 is six days ago and the last entry is today. The
                // calendar is reset to now on each pass, so the offsets do not add up.
                for (i in 6 downTo 0) {  // 从6天前到今天
                    calendar.time = Date()
                    calendar.add(Calendar.DAY_OF_YEAR, -i)
                    val dateStr = dateFormat.format(calendar.time)
                    val count = prefs.getInt("study_count_$dateStr", 0)
                    last7Days.add(DayStudyData(dateStr, count))
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取近7天数据失败", e)
                // 即使失败，也返回7天的空数据
                for (i in 6 downTo 0) {
                    last7Days.add(DayStudyData("", 0))
                }
            }
            
            return StudyStats(totalMastered, totalWrong, todayCount, last7Days)
        } catch (e: Exception) {
            // Any other failure yields zero totals and an empty day list.
            Log.e(TAG, "getStudyStats失败", e)
            e.printStackTrace()
            // 返回默认值
            return StudyStats(0, 0, 0, emptyList())
        }
    }
    
    /**
     * 记录今日学习
     */
    fun recordTodayStudy(count: Int) {
        // Adds to any count already stored for today, so calls with 10 and then 5 leave 15 under
        // study_count_ followed by the date.
        val today = DateFormat.format("yyyy-MM-dd", Date()).toString()
        val existing = prefs.getInt("study_count_$today", 0)
        prefs.edit().putInt("study_count_$today", existing + count).apply()
        
        Log.d(TAG, "记录今日学习: 之前=$existing, 新增=$count, 总计=${existing + count}")
    }
}
