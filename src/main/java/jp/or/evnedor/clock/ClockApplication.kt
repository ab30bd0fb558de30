/*
 * Runs once per process before any activity is created, so the lifecycle callbacks registered here
 * observe every activity; PartsTest's foreground and visibility checks rely on this.
 */
package jp.or.evnedor.clock

import android.app.Application

import com.adobe.marketing.mobile.MobileCore

import app.clock.LifeCycleHandler

class ClockApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // フォアグラウンド・表示状態の監視を登録し、計測SDKを開始
        registerActivityLifecycleCallbacks(LifeCycleHandler())
        MobileCore.setApplication(this)
    }
}
