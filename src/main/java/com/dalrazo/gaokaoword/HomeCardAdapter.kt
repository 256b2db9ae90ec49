/*
 * Feeds a RecyclerView with the home screen cards from a fixed list, inflating item_home_card for
 * each row and filling it through CardViewHolder.bind with an icon, a title, an optional
 * description and a count badge. The badge can appear only at position 2, and
 * updateWrongWordsCount stores the count and rebinds just that row. After each bind, a posted task
 * sizes the row from its laid-out width, and a click hands the bound card to onItemClick.
 */
package com.dalrazo.gaokaoword

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.max

/**
 * 首页卡片适配器
 * - 每张卡片：大icon + 标题 + 描述（描述为空时隐藏）
 * - 平板上文字更大
 */
class HomeCardAdapter(
    private val cards: List<HomeActivity.CardData>,
    private val isTablet: Boolean,
    private val onItemClick: (HomeActivity.CardData) -> Unit
) : RecyclerView.Adapter<HomeCardAdapter.CardViewHolder>() {

    /**
     * Read on every bind but only shown at position 2; it starts at 0, so no badge appears until a
     * positive count is passed in.
     */
    private var wrongWordsCount: Int = 0

    fun updateWrongWordsCount(count: Int) {
        wrongWordsCount = count
        // 只更新错词本卡片（位置 2）
        notifyItemChanged(2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_card, parent, false)
        return CardViewHolder(view)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val card = cards[position]
        val showBadge = position == 2 && wrongWordsCount > 0
        holder.bind(card, isTablet, showBadge, wrongWordsCount)
        
        // Posted so it runs after layout, when the width is known; if the width is still 0, the
        // row keeps its inflated height.
        holder.itemView.post {
            val width = holder.itemView.width
            if (width > 0) {
                val baseHeightMultiplier = 1.1f
                // With width 300 px the height is max(300, 330) = 330, so cards come out slightly
                // taller than wide.
                val height = max(width, (width * baseHeightMultiplier).toInt())
                
                val layoutParams = holder.itemView.layoutParams
                layoutParams.height = height
                holder.itemView.layoutParams = layoutParams

                // 显示描述（描述为空时保持隐藏）
                val descText = holder.itemView.findViewById<TextView>(R.id.descText)
                // This can only make the description visible, never hide it, so the GONE that bind
                // sets for an empty description stays in place.
                if (descText != null && card.desc.isNotEmpty()) {
                    descText.visibility = View.VISIBLE
                }
            }
        }

        // The listener is set again on every bind, so a recycled view reports the card it
        // currently shows.
        holder.itemView.setOnClickListener { onItemClick(card) }
    }

    override fun getItemCount(): Int = cards.size

    /**
     * Looks up the five child views once per inflated row and reuses them across binds.
     */
    class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView: CardView = itemView.findViewById(R.id.cardView)
        private val iconText: TextView = itemView.findViewById(R.id.iconText)
        private val titleText: TextView = itemView.findViewById(R.id.titleText)
        private val descText: TextView = itemView.findViewById(R.id.descText)
        private val badgeText: TextView = itemView.findViewById(R.id.badgeText)

        /**
         * Both branches of every visibility choice are set, so a recycled row never keeps the
         * description or badge of the card it showed before.
         */
        fun bind(card: HomeActivity.CardData, isTablet: Boolean, showBadge: Boolean, badgeCount: Int) {
            iconText.text = card.icon
            titleText.text = card.title
            titleText.visibility = View.VISIBLE

            // 1. 描述文本不为空才显示
            // 2. 视觉上描述比标题更淡、更小
            if (card.desc.isNotEmpty()) {
                descText.text = card.desc
                descText.visibility = View.VISIBLE
            } else {
                descText.visibility = View.GONE
            }

            // 根据设备类型调整文字大小
            val iconSize = if (isTablet) 48f else 40f
            val titleSize = if (isTablet) 20f else 18f
            val descSize = if (isTablet) 14f else 12f
            
            // The float textSize setter treats the value as sp, so 40f is 40 sp.
            iconText.textSize = iconSize
            
            // === 标题加粗 + 更大 ===
            titleText.textSize = titleSize
            // The colour literal is a Long in Kotlin, hence toInt(); the leading FF makes it
            // opaque.
            titleText.setTextColor(0xFF323233.toInt())
            titleText.setTypeface(null, android.graphics.Typeface.BOLD)
            
            // === 描述更淡 + 更小 ===
            descText.textSize = descSize
            descText.setTextColor(0xFF646566.toInt())  // 比标题颜色更淡

            // 显示或隐藏角标
            if (showBadge) {
                badgeText.visibility = View.VISIBLE
                badgeText.text = badgeCount.toString()
            } else {
                badgeText.visibility = View.GONE
            }
            
            // Visibility is logged as its integer constant (0 visible, 8 gone).
            Log.d("HomeCardAdapter", "绑定卡片: ${card.title}, 描述: ${card.desc}, 描述可见: ${descText.visibility}")
        }
    }
}
