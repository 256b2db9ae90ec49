/*
 * Shows a study statistics screen: summary counts, a bar chart of the last seven days, and a paged
 * list of per-category progress, all read from the WordDataManager singleton. onCreate must set
 * the layout and get the manager before initViews binds the views and loadStatistics fills them.
 * loadStatistics is also reused after clearing data to redraw everything. Paging state lives in
 * currentPage, which the prev/next click handlers and loadProgress share, and the page count is
 * recomputed from a fresh category list each time. Export builds a JSON snapshot, writes it to
 * app-specific external storage and offers it through a share chooser, while a horizontal right
 * swipe anywhere acts as Back.
 */
package com.dalrazo.gaokaoword

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class StatisticsActivity : AppCompatActivity(), android.view.GestureDetector.OnGestureListener {
    /**
     * Fed from dispatchTouchEvent so that flings are detected over the whole window, with this
     * activity as its listener.
     */
    private lateinit var gestureDetector: android.view.GestureDetector
    
    private lateinit var toolbar: View
    private lateinit var totalMasteredText: TextView
    private lateinit var totalWrongText: TextView
    private lateinit var todayCountText: TextView
    private lateinit var totalWordsText: TextView
    private lateinit var chartContainer: LinearLayout
    private lateinit var progressContainer: LinearLayout
    private lateinit var clearDataBtn: Button
    private lateinit var paginationLayout: LinearLayout
    private lateinit var prevPageBtn: TextView
    private lateinit var nextPageBtn: TextView
    private lateinit var pageInfoText: TextView
    
    private lateinit var wordDataManager: WordDataManager
    
    /**
     * One-based page index into the category list. It is kept across reloads and is changed only
     * by the pagination buttons.
     */
    private var currentPage = 1
    /**
     * Categories per page. The page count, the slice bounds in loadProgress and the next button's
     * limit are all derived from it.
     */
    private val itemsPerPage = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化手势检测器
        gestureDetector = android.view.GestureDetector(this, this)
        
        // Any exception from the steps below lands in this catch, including ones rethrown by
        // initViews, loadStatistics, loadChart and loadProgress. The catch reports it and closes
        // the screen instead of showing a half-filled layout.
        try {
            android.util.Log.d("StatisticsActivity", "onCreate 开始")
            
            // 设置状态栏和导航栏颜色
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = getColor(R.color.colorPrimary)
            window.navigationBarColor = getColor(R.color.colorPrimary)
            // Clearing the light-status-bar bit keeps the status bar icons light, to contrast with
            // the primary-colored bar set above.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and 
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            
            // Must come before initViews, since every findViewById there looks up views in this
            // layout.
            setContentView(R.layout.activity_statistics)
            android.util.Log.d("StatisticsActivity", "布局加载完成")
            
            // Needed before initViews, because the page button handlers and loadStatistics both
            // query it.
            wordDataManager = WordDataManager.getInstance(this)
            android.util.Log.d("StatisticsActivity", "WordDataManager 初始化完成")
            
            initViews()
            android.util.Log.d("StatisticsActivity", "视图初始化完成")
            
            initToolbar()
            android.util.Log.d("StatisticsActivity", "工具栏初始化完成")
            
            loadStatistics()
            android.util.Log.d("StatisticsActivity", "统计数据加载完成")
        } catch (e: Exception) {
            android.util.Log.e("StatisticsActivity", "初始化失败", e)
            e.printStackTrace()
            Toast.makeText(this, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
    
    /**
     * Binds every view field and wires the buttons. A missing view id raises an exception here,
     * which is logged and rethrown so onCreate can finish the activity.
     */
    private fun initViews() {
        try {
            toolbar = findViewById(R.id.toolbar)
            totalMasteredText = findViewById(R.id.totalMasteredText)
            totalWrongText = findViewById(R.id.totalWrongText)
            todayCountText = findViewById(R.id.todayCountText)
            totalWordsText = findViewById(R.id.totalWordsText)
            chartContainer = findViewById(R.id.chartContainer)
            progressContainer = findViewById(R.id.progressContainer)
            clearDataBtn = findViewById(R.id.clearDataBtn)
            paginationLayout = findViewById(R.id.paginationLayout)
            prevPageBtn = findViewById(R.id.prevPageBtn)
            nextPageBtn = findViewById(R.id.nextPageBtn)
            pageInfoText = findViewById(R.id.pageInfoText)
            
            clearDataBtn.setOnClickListener {
                showClearDataDialog()
            }
            findViewById<Button>(R.id.exportDataBtn).setOnClickListener {
                exportData()
            }
            
            prevPageBtn.setOnClickListener {
                // Stays on page 1 instead of going to 0; loadProgress also disables this button on
                // page 1.
                if (currentPage > 1) {
                    currentPage--
                    loadProgress()
                }
            }
            
            nextPageBtn.setOnClickListener {
                // Counts pages from a freshly fetched category list, using the same argument 20
                // and the same ceiling division as loadProgress, so both agree on the last page.
                // Example: 25 categories give (25 + 9) / 10 = 3 pages.
                val categories = wordDataManager.getCategories(20)
                val totalPages = (categories.size + itemsPerPage - 1) / itemsPerPage
                if (currentPage < totalPages) {
                    currentPage++
                    loadProgress()
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("StatisticsActivity", "initViews 失败", e)
            throw e
        }
    }
    
    /**
     * Looks up the back button and title inside the included toolbar view rather than the activity
     * root, and makes the back button close this screen.
     */
    private fun initToolbar() {
        val toolbarView = findViewById<View>(R.id.toolbar)
        val backBtn = toolbarView.findViewById<View>(R.id.backButton)
        val titleText = toolbarView.findViewById<TextView>(R.id.titleText)
        titleText.text = "学习数据"
        backBtn.setOnClickListener { finish() }
    }
    
    /**
     * Fills the four summary counters, then the chart, then the progress list. clearData also
     * calls it to redraw after keys are removed. The total word count comes from the size of
     * allWords, not from the stats object.
     */
    private fun loadStatistics() {
        try {
            android.util.Log.d("StatisticsActivity", "开始加载统计数据")
            val stats = wordDataManager.getStudyStats()
            val allWords = wordDataManager.allWords
            android.util.Log.d("StatisticsActivity", "统计数据获取完成: mastered=${stats.totalMastered}, wrong=${stats.totalWrong}, today=${stats.todayCount}, total=${allWords.size}")
            
            totalMasteredText.text = stats.totalMastered.toString()
            totalWrongText.text = stats.totalWrong.toString()
            todayCountText.text = stats.todayCount.toString()
            totalWordsText.text = allWords.size.toString()
            android.util.Log.d("StatisticsActivity", "总体统计显示完成")
            
            // 加载图表
            loadChart(stats.last7Days)
            android.util.Log.d("StatisticsActivity", "图表加载完成")
            
            // 加载进度
            loadProgress()
            android.util.Log.d("StatisticsActivity", "进度加载完成")
        } catch (e: Exception) {
            android.util.Log.e("StatisticsActivity", "loadStatistics 失败", e)
            e.printStackTrace()
            throw e
        }
    }
    
    /**
     * Rebuilds the chart from scratch with one inflated bar per day, in list order. A bar that
     * fails to build is logged and skipped, so the other bars still show.
     */
    private fun loadChart(last7Days: List<WordDataManager.DayStudyData>) {
        try {
            chartContainer.removeAllViews()
            // An empty list falls back to 1, and then no bars are drawn. If every day has a count
            // of 0 the maximum is 0, and the branch below maps that to zero-height bars, so there
            // is no division by zero.
            val maxCount = last7Days.map { it.count }.maxOrNull() ?: 1
            android.util.Log.d("StatisticsActivity", "加载图表: 最大数量=$maxCount, 天数=${last7Days.size}")
            
            last7Days.forEach { dayData ->
                try {
                    val barView = layoutInflater.inflate(R.layout.item_chart_bar, chartContainer, false)
                    val barWrapper: View = barView.findViewById(R.id.barWrapper)
                    val bar: View = barView.findViewById(R.id.bar)
                    val dateLabel: TextView = barView.findViewById(R.id.dateLabel)
                    val valueLabel: TextView = barView.findViewById(R.id.valueLabel)
                    
                    // 设置柱状图高度（最大为150dp）
                    val baseHeight = if (maxCount > 0) {
                        (dayData.count.toFloat() / maxCount * 100).toInt()
                    } else {
                        0
                    }
                    
                    // Heights are scaled to 0..100 relative to the busiest day, then multiplied by
                    // 1.5 dp, giving at most 150 dp. Example: a maximum of 20 and a count of 5
                    // give baseHeight 25, which is 37.5 dp, or 75 px at density 2.0. toInt
                    // truncates at both steps.
                    val params = bar.layoutParams
                    // 转换为像素
                    params.height = (baseHeight * resources.displayMetrics.density * 1.5).toInt()
                    bar.layoutParams = params
                    
                    // 设置日期（显示月/日）
                    val displayDate = formatDate(dayData.date)
                    dateLabel.text = displayDate
                    valueLabel.text = dayData.count.toString()
                    
                    chartContainer.addView(barView)
                } catch (e: Exception) {
                    android.util.Log.e("StatisticsActivity", "加载图表项失败: ${dayData.date}", e)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("StatisticsActivity", "loadChart 失败", e)
            e.printStackTrace()
            throw e
        }
    }
    
    /**
     * Shows the current page's slice of categories, each with completed/total text and a
     * percentage bar, then shows or hides the pagination row. An item that fails is logged and
     * skipped; any other failure is rethrown.
     */
    private fun loadProgress() {
        try {
            progressContainer.removeAllViews()
            val categories = wordDataManager.getCategories(20)
            val totalPages = (categories.size + itemsPerPage - 1) / itemsPerPage
            
            // 计算当前页显示的关卡
            val startIndex = (currentPage - 1) * itemsPerPage
            // Slice bounds for a one-based page: with 25 categories, page 3 covers indexes 20
            // until min(30, 25) = 25, so the last page holds 5 items. With no categories both
            // bounds are 0 and the slice is empty.
            val endIndex = minOf(startIndex + itemsPerPage, categories.size)
            val pageCategories = categories.subList(startIndex, endIndex)
            
            android.util.Log.d("StatisticsActivity", "加载进度: 当前页=$currentPage, 总页数=$totalPages, 关卡数=${pageCategories.size}")
            
            pageCategories.forEach { category ->
                try {
                    val itemView = layoutInflater.inflate(R.layout.item_progress, progressContainer, false)
                    val nameText: TextView = itemView.findViewById(R.id.nameText)
                    val progressText: TextView = itemView.findViewById(R.id.progressText)
                    val progressBar: com.google.android.material.progressindicator.LinearProgressIndicator = itemView.findViewById(R.id.progressBar)
                    
                    val progress = wordDataManager.getCategoryProgress(category.id)
                    nameText.text = category.name
                    progressText.text = "${progress.completed} / ${progress.total}"
                    // The bar uses a 0..100 scale, so the percentage from getCategoryProgress is
                    // used as it is.
                    progressBar.max = 100
                    progressBar.progress = progress.percentage
                    
                    progressContainer.addView(itemView)
                } catch (e: Exception) {
                    android.util.Log.e("StatisticsActivity", "加载进度项失败: ${category.id}", e)
                }
            }
            
            // 更新分页控件
            if (totalPages > 1) {
                // The pagination row is shown only when there is more than one page. Each arrow is
                // disabled and dimmed to half opacity at its end of the range, matching the bounds
                // checked in the click handlers.
                paginationLayout.visibility = View.VISIBLE
                pageInfoText.text = "$currentPage/$totalPages"
                prevPageBtn.isEnabled = currentPage > 1
                prevPageBtn.alpha = if (currentPage > 1) 1.0f else 0.5f
                nextPageBtn.isEnabled = currentPage < totalPages
                nextPageBtn.alpha = if (currentPage < totalPages) 1.0f else 0.5f
            } else {
                paginationLayout.visibility = View.GONE
            }
        } catch (e: Exception) {
            android.util.Log.e("StatisticsActivity", "loadProgress 失败", e)
            e.printStackTrace()
            throw e
        }
    }
    
    /**
     * Turns a yyyy-MM-dd string into a two-digit month and day. A string that fails to parse is
     * returned unchanged, and a null parse result falls back to the current date.
     */
    private fun formatDate(dateStr: String): String {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val displaySdf = SimpleDateFormat("MM/dd", Locale.getDefault())
            val date = sdf.parse(dateStr) ?: Date()
            displaySdf.format(date)
        } catch (e: Exception) {
            dateStr
        }
    }
    
    /**
     * Builds one JSON object holding stats, progress, wrong words, mastered word ids and an export
     * timestamp. It writes the object pretty-printed with a two-space indent and then opens a
     * share chooser. Any failure, such as a write error, is caught and shown as a toast.
     */
    private fun exportData() {
        try {
            val stats = wordDataManager.getStudyStats()
            val categories = wordDataManager.getCategories(20)
            val wrongWords = wordDataManager.getWrongWords()
            val allWords = wordDataManager.allWords
            
            // 构建导出数据
            val exportData = JSONObject().apply {
                // 统计数据
                put("stats", JSONObject().apply {
                    put("totalMastered", stats.totalMastered)
                    put("totalWrong", stats.totalWrong)
                    put("todayCount", stats.todayCount)
                    put("last7Days", JSONArray().apply {
                        stats.last7Days.forEach { day ->
                            put(JSONObject().apply {
                                put("date", day.date)
                                put("count", day.count)
                            })
                        }
                    })
                })
                
                // 关卡进度
                put("progress", JSONArray().apply {
                    // Only the first 10 categories of the list are exported, whichever page is on
                    // screen.
                    categories.take(10).forEach { category ->
                        val progress = wordDataManager.getCategoryProgress(category.id)
                        put(JSONObject().apply {
                            put("categoryId", category.id)
                            put("categoryName", category.name)
                            put("completed", progress.completed)
                            put("total", progress.total)
                        })
                    }
                })
                
                // 错词列表
                put("wrongWords", JSONArray().apply {
                    wrongWords.forEach { wrongWord ->
                        put(JSONObject().apply {
                            put("wordId", wrongWord.wordId)
                            put("wrongCount", wrongWord.wrongCount)
                            put("lastWrongTime", wrongWord.lastWrongTime)
                            put("nextReviewTime", wrongWord.nextReviewTime)
                        })
                    }
                })
                
                // 掌握的词汇
                put("masteredWords", JSONArray().apply {
                    // Mastered ids are read straight from the gaokao_word_master preferences under
                    // mastered_words, the same key clearData removes, and each word id is compared
                    // to them as a string. An absent set counts as empty and gives an empty array.
                    // The preferences and the set are fetched again for every word.
                    val masteredWords = allWords.filter { word ->
                        val prefs = getSharedPreferences("gaokao_word_master", MODE_PRIVATE)
                        val masteredIdsSet = prefs.getStringSet("mastered_words", mutableSetOf()) ?: mutableSetOf()
                        masteredIdsSet.contains(word.id.toString())
                    }
                    masteredWords.forEach { word ->
                        put(word.id)
                    }
                })
                
                // 导出时间
                put("exportTime", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(Date()))
            }
            
            // 保存到文件
            val fileName = "学习数据_${SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())}.json"
            // The file goes to the app-specific external files directory. The name carries only
            // the day, so a second export on the same day overwrites the earlier file, because
            // FileWriter truncates by default.
            val file = File(getExternalFilesDir(null), fileName)
            FileWriter(file).use { writer ->
                writer.write(exportData.toString(2))
            }
            
            // 分享文件
            try {
                // 使用FileProvider
                val uri = androidx.core.content.FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    file
                )
                
                // The read-grant flag lets the receiving app open the content URI from the
                // FileProvider. That provider's authority must be declared as the package name
                // plus .fileprovider.
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, fileName)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                
                startActivity(Intent.createChooser(shareIntent, "导出学习数据"))
            } catch (e: Exception) {
                // 如果FileProvider未配置，使用简单方式
                android.util.Log.w("StatisticsActivity", "FileProvider未配置，使用简单方法", e)
                // Reached when getUriForFile throws, for example because no provider matches that
                // authority. The share then carries a plain file URI with no grant flag.
                val uri = Uri.fromFile(file)
                
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, fileName)
                }
                
                startActivity(Intent.createChooser(shareIntent, "导出学习数据"))
            }
            
            // Shown once the chooser has been started, not after the receiving app has handled the
            // file.
            Toast.makeText(this, "数据导出成功", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            android.util.Log.e("StatisticsActivity", "导出数据失败", e)
            Toast.makeText(this, "导出失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun showClearDataDialog() {
        AlertDialog.Builder(this)
            .setTitle("确认清空")
            .setMessage("清空后所有学习数据将无法恢复，确定要继续吗？")
            .setPositiveButton("确定") { _, _ ->
                clearData()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * Removes learning records from the gaokao_word_master preferences and then redraws the
     * screen. Keys that match none of the removals below are left in place.
     */
    private fun clearData() {
        try {
            val prefs = getSharedPreferences("gaokao_word_master", MODE_PRIVATE)
            val editor = prefs.edit()
            
            // 清除掌握词记录
            editor.remove("mastered_words")
            
            // 清除错词记录（getWrongWords 先读详细记录）
            editor.remove("wrong_words")
            editor.remove("wrong_words_detail")
            
            // 清除统计数据（学习计数）
            val allKeys = prefs.all.keys.toList()
            // The keys are copied to a list first, so removals go to the editor and not to the map
            // being iterated. Two patterns are removed: any key starting with study_count_, and
            // any key starting with word_ and ending with _completed_count.
            allKeys.forEach { key ->
                if (key.startsWith("study_count_")) {
                    editor.remove(key)
                }
                if (key.startsWith("word_") && key.endsWith("_completed_count")) {
                    editor.remove(key)
                }
            }
            
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so later reads of these preferences already see the removals.
            editor.apply()
            
            Toast.makeText(this, "学习数据已清空（关卡进度已保留）", Toast.LENGTH_SHORT).show()
            // currentPage is not reset here, so the progress list redraws the same page.
            loadStatistics()
        } catch (e: Exception) {
            android.util.Log.e("StatisticsActivity", "清空数据失败", e)
            Toast.makeText(this, "清空失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    // 手势检测
    override fun dispatchTouchEvent(ev: android.view.MotionEvent?): Boolean {
        // Every touch goes to the detector before normal dispatch, so a swipe is seen even when a
        // child view such as a button or scroller consumes it. The detector's result is ignored,
        // so children still receive every event.
        ev?.let {
            gestureDetector.onTouchEvent(it)
        }
        return super.dispatchTouchEvent(ev)
    }
    
    // GestureDetector.OnGestureListener 实现
    override fun onDown(e: android.view.MotionEvent): Boolean = true
    override fun onShowPress(e: android.view.MotionEvent) {}
    override fun onSingleTapUp(e: android.view.MotionEvent): Boolean = false
    override fun onScroll(e1: android.view.MotionEvent?, e2: android.view.MotionEvent, distanceX: Float, distanceY: Float): Boolean = false
    override fun onLongPress(e: android.view.MotionEvent) {}
    
    override fun onFling(
        e1: android.view.MotionEvent?,
        e2: android.view.MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // Without a start event no distance can be measured, so the fling is ignored.
        if (e1 == null) return false
        
        val diffX = e2.x - e1.x
        val diffY = e2.y - e1.y
        
        // Counts as a back swipe only when the move is more than 100 px horizontally, more
        // horizontal than vertical, rightward, and faster than 200 px/s. Example: 150 px right and
        // 40 px down at 800 px/s goes back, and a leftward swipe never does.
        if (Math.abs(diffX) > 100 && Math.abs(diffY) < Math.abs(diffX)) {
            if (diffX > 0 && velocityX > 200) {
                onBackPressed()
                return true
            }
        }
        
        return false
    }
}
