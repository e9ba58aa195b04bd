package com.mivovel.counter.selfservice.manager.network

import android.content.Context

import com.mivovel.counter.selfservice.manager.Constant
import com.mivovel.counter.selfservice.manager.Prefs
import com.tinder.scarlet.Scarlet
import com.tinder.scarlet.streamadapter.rxjava2.RxJava2StreamAdapterFactory
import com.tinder.scarlet.websocket.okhttp.newWebSocketFactory

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Builds the API clients. Each call reads BaseUrl anew, so a changed address takes effect on the
 * next call; only the OkHttp client is shared.
 */
object ApiClient {

    private val client: OkHttpClient by lazy { OkHttpClient() }

    @JvmStatic
    fun getRetrofit(context: Context): Retrofit = build(BaseUrl.BASE_URL)

    @JvmStatic
    fun getRetrofitMaster(context: Context): Retrofit = build(BaseUrl.BASE_URL_MASTER)

    @JvmStatic
    fun getRetrofitJsonModel(): Retrofit = build(BaseUrl.BASE_URL_JSON)

    /**
     * The caller passes the file's link relative to BASE_URL_JSON to the @Url call, so the base
     * stays BASE_URL_JSON.
     */
    @JvmStatic
    fun getRetrofitJsonFile(url: String): Retrofit = build(BaseUrl.BASE_URL_JSON)

    /**
     * The queue socket on BASE_URL's host, for the stored board and staff tokens.
     */
    @JvmStatic
    fun getSocket(context: Context): SocketService {
        val prefs = Prefs(context)
        val url = BaseUrl.BASE_URL.replaceFirst("http", "ws") + Constant.paramSocket
            .replace("id_board_token", prefs.boardToken ?: "")
            .replace("id_staff_token", prefs.userToken ?: "")
        return Scarlet.Builder()
            .webSocketFactory(client.newWebSocketFactory(url))
            .addStreamAdapterFactory(RxJava2StreamAdapterFactory())
            .build()
            .create(SocketService::class.java)
    }

    // Scalars comes first, so Flowable<String> gets the raw body and the models go to Gson.
    private fun build(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
}
