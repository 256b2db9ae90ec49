/*
 * Shows a splash layout and, after SPLASH_DURATION, starts HomeActivity, then finishes itself 300
 * ms later. Both delayed steps go through one main-looper Handler, whose callbacks onDestroy
 * clears. An instance that is not the task root finishes at once. Window styling failures are only
 * logged and do not stop the splash.
 */
package com.dalrazo.gaokaoword

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 启动页Activity
 * 显示闪屏，然后启动HomeActivity（首页）
 */
class MainActivity : AppCompatActivity() {
    
    companion object {
        private const val TAG = "MainActivity"
        /**
         * With the 300 ms finish delay below, the splash lives about 1800 ms in total.
         */
        private const val SPLASH_DURATION = 1500L // 启动页显示时间（毫秒）
    }

    // 闪屏的延迟任务，页面销毁时移除
    private val handler = Handler(Looper.getMainLooper())
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 防止重复启动（如果已经不是任务根，说明已经有主Activity了）
        if (!isTaskRoot) {
            // Returning before setContentView means nothing is inflated and no callbacks are
            // posted.
            finish()
            return
        }
        
        // 启动页不需要 ActionBar，用全屏模式
        try {
            // FLAG_LAYOUT_NO_LIMITS lets the window draw past the screen and system bar bounds.
            window.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            val systemBarColor = Color.WHITE // 设置为白色
            window.statusBarColor = systemBarColor
            window.navigationBarColor = systemBarColor
            val insetsController = WindowInsetsControllerCompat(
                window,
                window.decorView
            )
            // Light status bars give dark icons, which stay readable on the white bar.
            insetsController.isAppearanceLightStatusBars = true
        } catch (e: Exception) {
            Log.e(TAG, "设置全屏模式失败", e)
        }

        // This sits outside both try blocks, so an inflation error here is not caught.
        setContentView(R.layout.activity_splash)
        
        try {
            Log.d(TAG, "========== MainActivity onCreate 开始 ==========")
            Log.d(TAG, "显示闪屏，准备启动HomeActivity")
            
            // 延迟启动HomeActivity
            handler.postDelayed({
                try {
                    // 启动HomeActivity（首页）
                    val intent = Intent(this, HomeActivity::class.java)
                    startActivity(intent)
                    Log.d(TAG, "HomeActivity已启动，准备finish MainActivity")
                    
                    // finish MainActivity，不保留在返回栈中
                    handler.postDelayed({
                        // This runs on the same handler, so leaving during those 300 ms also
                        // cancels the finish.
                        finish()
                        Log.d(TAG, "========== MainActivity onCreate 完成 ==========")
                    }, 300) // 延迟300ms finish
                } catch (e: Exception) {
                    Log.e(TAG, "启动HomeActivity失败", e)
                    e.printStackTrace()
                    // The handler uses the main looper, so the Toast is shown on the UI thread.
                    Toast.makeText(this, "启动失败: ${e.message}", Toast.LENGTH_LONG).show()
                    finish()
                }
            }, SPLASH_DURATION)
        } catch (e: Exception) {
            Log.e(TAG, "========== MainActivity onCreate 异常 ==========", e)
            e.printStackTrace()
            // The Toast is guarded separately so that finish() below still runs if showing it
            // fails.
            try {
                Toast.makeText(this, "启动失败: ${e.message}", Toast.LENGTH_LONG).show()
            } catch (toastError: Exception) {
                Log.e(TAG, "无法显示Toast", toastError)
            }
            finish()
        }
    }

    override fun onDestroy() {
        // Leaving during the splash cancels the pending start of HomeActivity.
        handler.removeCallbacksAndMessages(null)
        // A null token removes every pending callback and message on this handler.
        super.onDestroy()
    }
}
