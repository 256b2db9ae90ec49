/*
 * Builds the home screen as a RecyclerView grid of four cards, with two columns on phones and four
 * when the smallest screen width is at least 600dp. A tap maps the card's index to its action: a
 * group dialog that launches ChallengeActivity, the match game, the wrong-word dialog, or
 * statistics. All data comes from the shared WordDataManager instance. onCreate must set
 * wordDataManager and adapter before onResume uses them to refresh the wrong-word badge, and the
 * wrong-word dialog refreshes the badge itself after each change.
 */
package com.dalrazo.gaokaoword

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 首页：四张功能卡片（单词闯关、连连看、错词本、学习统计）
 */
class HomeActivity : AppCompatActivity() {

    /**
     * 首页卡片数据，HomeCardAdapter 负责显示
     */
    data class CardData(
        val icon: String,
        val title: String,
        val desc: String
    )

    /**
     * Set in onCreate. It must be assigned before onResume and the dialogs read it.
     */
    private lateinit var wordDataManager: WordDataManager
    private lateinit var adapter: HomeCardAdapter

    /**
     * The wrong-word book must stay at index 2, where HomeCardAdapter shows its badge.
     */
    private val cards = listOf(
        CardData("📖", "单词闯关", "认词、选词、拼写三步闯关"),
        CardData("🧩", "连连看", "英文与中文配对消除"),
        CardData("📕", "错词本", "复习答错的单词"),
        CardData("📊", "学习统计", "查看学习数据和进度")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        wordDataManager = WordDataManager.getInstance(this)

        // A smallest width of 600dp or more counts as a tablet, which gets four grid columns and
        // the tablet card style. 599dp still counts as a phone and gets two columns.
        val isTablet = resources.configuration.smallestScreenWidthDp >= 600
        // The tapped card is turned back into a position by looking it up in cards. This only
        // works while every CardData is distinct: with two equal entries, both would open the
        // first one's action.
        adapter = HomeCardAdapter(cards, isTablet) { card -> openCard(cards.indexOf(card)) }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, if (isTablet) 4 else 2)
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // 返回首页时刷新错词数量角标
        adapter.updateWrongWordsCount(wordDataManager.getWrongWords().size)
    }

    private fun openCard(position: Int) {
        // Positions outside 0..3 fall through and do nothing.
        when (position) {
            0 -> showCategoryDialog()
            1 -> startActivity(Intent(this, MatchGameActivity::class.java))
            2 -> showWrongWordsDialog()
            3 -> startActivity(Intent(this, StatisticsActivity::class.java))
        }
    }

    /**
     * 选择闯关的组，显示每组的进度
     */
    private fun showCategoryDialog() {
        val categories = wordDataManager.getCategories(20)
        // names is built in the same order as categories, so the dialog's `which` index picks the
        // matching category below. Each label reads as the name, two spaces, then completed /
        // total.
        val names = categories.map { category ->
            val progress = wordDataManager.getCategoryProgress(category.id)
            "${category.name}  ${progress.completed} / ${progress.total}"
        }
        AlertDialog.Builder(this)
            .setTitle("选择关卡")
            .setItems(names.toTypedArray()) { _, which ->
                val intent = Intent(this, ChallengeActivity::class.java)
                // HomeTest reads the chosen group back from the "categoryId" extra.
                intent.putExtra("categoryId", categories[which].id)
                startActivity(intent)
            }
            .show()
    }

    /**
     * 错词本：点击单词标记为已掌握，并从错词本移除
     */
    private fun showWrongWordsDialog() {
        // The dialog works on this snapshot. A click indexes wrongWords by position, so the list
        // must not be rebuilt between showing and clicking.
        val wrongWords = wordDataManager.getWrongWords()
        if (wrongWords.isEmpty()) {
            Toast.makeText(this, "错词本是空的", Toast.LENGTH_SHORT).show()
            return
        }
        // If no loaded word has this id, the entry shows the raw id and an empty Chinese text
        // instead of failing.
        val items = wrongWords.map { info ->
            val word = wordDataManager.allWords.find { it.id == info.wordId }
            "${word?.word ?: info.wordId}  ${word?.chinese ?: ""}  (错${info.wrongCount}次)"
        }
        AlertDialog.Builder(this)
            .setTitle("错词本（点击标记为已掌握）")
            .setItems(items.toTypedArray()) { _, which ->
                wordDataManager.markAsMastered(wrongWords[which].wordId)
                // The badge is refreshed here as well as in onResume. Tests check the new count
                // right after the click, and a dialog on this activity leaves it resumed, so
                // onResume would not run again.
                adapter.updateWrongWordsCount(wordDataManager.getWrongWords().size)
                Toast.makeText(this, "已标记为已掌握", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("关闭", null)
            .show()
    }
}
