package com.dalrazo.gaokaoword

/**
 * WordDataManager is one instance per process and keeps the first test's preferences: drop it,
 * so that each test starts from the app's empty data in its own Robolectric application.
 */
fun resetWordData() {
    WordDataManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** A right swipe across the screen, fed to the activity as a person's finger would. */
fun swipeRight(activity: android.app.Activity) {
    val start = android.os.SystemClock.uptimeMillis()
    listOf(android.view.MotionEvent.ACTION_DOWN to 50f, android.view.MotionEvent.ACTION_MOVE to 200f,
        android.view.MotionEvent.ACTION_UP to 350f).forEachIndexed { i, (action, x) ->
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + 50L * i, action, x, 300f, 0))
    }
}

/** The dictionary stand-in, on the loopback port that surefire hands PronunciationHelper. */
fun startDictionary() = stubs.DictionaryServer(System.getProperty("gaokaoword.dictionary.port")!!.toInt())
