/*
 * Models one match-game card: a word id, its English and Chinese texts, and which side it shows.
 */
package com.dalrazo.gaokaoword

/**
 * 连连看卡片：同一个单词的英文卡片和中文卡片 id 相同
 */
data class GameCard(
    val id: Int,
    val word: String,
    val chinese: String,
    val type: CardType
)

enum class CardType { ENGLISH, CHINESE }
