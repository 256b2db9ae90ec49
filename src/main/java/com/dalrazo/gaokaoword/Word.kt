package com.dalrazo.gaokaoword

/**
 * 单词数据模型
 */
data class Word(
    var id: Int = 0,
    var word: String = "",
    var chinese: String = "",
    var phonetic: String = "",
    var partOfSpeech: String = "",
    var categoryId: Int = 0
)
