package com.dalrazo.gaokaoword

/**
 * WordDataManager is one instance per process and keeps the first test's preferences: drop it,
 * so that each test starts from the app's empty data in its own Robolectric application.
 */
fun resetWordData() {
    WordDataManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
