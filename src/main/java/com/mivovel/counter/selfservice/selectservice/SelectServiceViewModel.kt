/*
 * Connects to a socket obtained from ApiClient, turns each incoming text event into a list of
 * strings, and publishes that list through observeDataMonitor for the screen to watch. fetchSocket
 * must run before pingSocket can send anything, because both use the shared socketService field.
 * Every update refills the one dataMonitor list and posts that same list object again. onCleared
 * stops the socket subscription and all ping timers.
 */
package com.mivovel.counter.selfservice.selectservice

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.mivovel.counter.selfservice.manager.network.ApiClient
import com.mivovel.counter.selfservice.manager.network.SocketService
import com.tinder.scarlet.WebSocket

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

class SelectServiceViewModel : ViewModel() {
    private var socketService : SocketService? = null
    /**
     * Holds only the current socket subscription. fetchSocket disposes it before subscribing
     * again, so repeated calls do not leave several subscribers running.
     */
    private var disposable: Disposable? = null
    private val compositeDisposable  = CompositeDisposable()


    private var _observeQueueMonitor : MutableLiveData<ArrayList<String>> = MutableLiveData()
    val observeDataMonitor : LiveData<ArrayList<String>>
        get() = _observeQueueMonitor
    /**
     * A single backing list reused for every message. Observers receive this same instance each
     * time rather than a new list.
     */
    private var dataMonitor: ArrayList<String> = ArrayList()


    fun fetchSocket(context: Context) {
        socketService = ApiClient.getSocket(context)

        disposable?.dispose()
        disposable = socketService?.fetchSocket()?.subscribe({
            Timber.e("MESSAGE FROM SOCKET : $it")
            when (it) {
                is WebSocket.Event.OnMessageReceived -> {
                    Timber.e("socket OnMessageReceived : ${it.message} / $it")

                    // The whole event text is checked, not just the payload. Replies to the PING
                    // sent by pingSocket contain PONG and leave the list unchanged.
                    if (!it.toString().contains("PONG")) {
                        // Example: if the event text contains value=["A12","B3"])), then
                        // substringAfter and substringBefore leave "A12","B3", and removing the
                        // quotes gives A12,B3.
                        val number = it.toString().substringAfter("value=[").substringBefore("]))").replace("\"","")
                        // A comma means several values, which are split into separate entries.
                        // Text without a comma becomes a one-element list.
                        if (it.toString().contains(",")) {
                            val items = number.split(",")
                            dataMonitor.removeAll(dataMonitor)
                            _observeQueueMonitor.value?.removeAll(dataMonitor)
                            dataMonitor.addAll(items)
                            // postValue hands the list to the main thread, so it works on whatever
                            // thread the socket delivers events.
                            _observeQueueMonitor.postValue(dataMonitor)
                            Timber.e("_observeQueueMonitor 1: " + " / " + number + " -- " + dataMonitor + " *** " + _observeQueueMonitor.value )
                        } else {
                            Timber.e("_observeQueueMonitor 2: $number -- $dataMonitor")
                            dataMonitor.removeAll(dataMonitor)
                            dataMonitor.add(number)
                            _observeQueueMonitor.postValue(dataMonitor)
                        }
                    }
                }
                is WebSocket.Event.OnConnectionOpened<*> -> {
                    Timber.d("socket OnConnectionOpened : ${it.webSocket}")
                }
                is WebSocket.Event.OnConnectionClosing -> {
                    Timber.d("socket OnConnectionClosing : ${it.shutdownReason}")
                }
                is WebSocket.Event.OnConnectionClosed -> {
                    Timber.d("socket OnConnectionClosed : ${it.shutdownReason}")
                }
                is WebSocket.Event.OnConnectionFailed -> {
                    Timber.d("socket OnConnectionFailed : ${it.throwable}")
                }
            }
        },{
            // After an error this subscription ends, and no further messages arrive until
            // fetchSocket is called again.
            Timber.d("socket Throwable : ${it.message}")
        })
    }

    /**
     * Sends PING every 10 s on the main thread. Before fetchSocket has run, socketService is null and
     * nothing is sent. Each call starts another repeating timer held in compositeDisposable.
     */
    fun pingSocket() {
        // timer emits once after 10 s, and repeat resubscribes each time, which gives a steady 10
        // s period.
        val d = Observable.timer(10000, TimeUnit.MILLISECONDS)
            .repeat()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                socketService?.sendMessage("PING")
                Timber.e("Ping Socket")
            }

        compositeDisposable.add(d)
    }

    /**
     * The screen is gone: the socket stream and the ping timers stop with it.
     */
    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
        compositeDisposable.dispose()
    }
}
