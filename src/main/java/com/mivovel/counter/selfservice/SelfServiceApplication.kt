package com.mivovel.counter.selfservice

import android.app.Application
import com.mivovel.counter.selfservice.manager.GlobalVar
import dev.b3nedikt.reword.RewordInterceptor
import io.github.inflationx.viewpump.ViewPump
import timber.log.Timber

class SelfServiceApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Planted once per process (test runs create the Application again in the same process).
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        // Remembers the string resources of inflated texts, so Reword can switch an open screen's
        // language.
        ViewPump.init(ViewPump.builder().addInterceptor(RewordInterceptor).build())
        GlobalVar.getInstance(this)
    }
}
