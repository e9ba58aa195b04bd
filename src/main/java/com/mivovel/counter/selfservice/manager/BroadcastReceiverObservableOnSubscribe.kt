package com.mivovel.counter.selfservice.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * Registers a receiver for the filter when subscribed, emits each Intent it receives, and
 * unregisters it when the subscription is disposed.
 */
class BroadcastReceiverObservableOnSubscribe(
    private val context: Context,
    private val intentFilter: IntentFilter,
    private val broadcastPermission: String?,
    private val schedulerHandler: Handler?
) : ObservableOnSubscribe<Intent> {

    override fun subscribe(emitter: ObservableEmitter<Intent>) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                emitter.onNext(intent)
            }
        }
        context.registerReceiver(receiver, intentFilter, broadcastPermission, schedulerHandler)
        emitter.setCancellable { context.unregisterReceiver(receiver) }
    }
}
