/*
 * Loads the service list and submits a queue ticket for the selection screen. Each call builds a
 * request from the tokens, phone number and language stored in Prefs, subscribes to the
 * interactor's Flowable and routes the outcome to the View. A return_code of "0000" is success,
 * any other code goes to showErrorService, and a stream error goes to showErrorNoInternet. Both
 * calls share one CompositeDisposable, which onDestroy disposes.
 */
package com.mivovel.counter.selfservice.selectservice.presenter

import android.content.Context

import com.google.gson.Gson
import com.mivovel.counter.selfservice.manager.GlobalVar
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.model.ServiceListRequest
import com.mivovel.counter.selfservice.model.ServiceListResponse
import com.mivovel.counter.selfservice.model.SubmitQueueRequest
import com.mivovel.counter.selfservice.model.SubmitQueueResponse
import com.mivovel.counter.selfservice.selectservice.datasource.ISelectServiceDataSource

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import timber.log.Timber

class SelectServicePresenter(
    val context: Context,
    val view: SelectServiceContractor.View,
    val datasource: ISelectServiceDataSource,
    private val interactor: SelectServiceContractor.Interactor
) : SelectServiceContractor.Presenter {

    /**
     * Holds the subscriptions from both calls so onDestroy can cut them all at once; after
     * dispose, anything added later is disposed immediately.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Built from context only on first use, which is the first request.
     */
    private val prefs: Prefs by lazy { Prefs(context) }

    override fun callServiceData() {
    }

    override fun callServiceList() {
        view.showProgress()
        // Prefs must hold userToken, boardToken and lstLanguage; a missing value throws before the
        // request is made, after progress is already shown. Each subscription is held until
        // onDestroy.
        compositeDisposable.add(interactor.callServiceList(
            prefs.userToken!!,
            ServiceListRequest(
                prefs.boardToken!!,
                GlobalVar.checkLanguage(
                    prefs.lstLanguage!!.language_code
                )
            )
        ).subscribe(
            Consumer { response: ServiceListResponse? ->
                if (response != null) {
                    // Only "0000" counts as success: it passes the response to showServiceList
                    // without calling hideProgress here, while other codes hide progress first. A
                    // null response leaves the view unchanged.
                    when (response.return_code) {
                        "0000" -> {
                            view.showServiceList(response)
                        }
                        else -> {
                            view.hideProgress()
                            view.showErrorService(response.return_code, response.return_message)
                        }
                    }
                }
            },
            Consumer { error: Throwable ->
                error.printStackTrace()
                // Every stream error, whatever its kind, is shown as the no-internet error after
                // progress is hidden.
                view.hideProgress()
                view.showErrorNoInternet()
            }
        ))
    }

    override fun callSubmitQueue(serviceList: ServiceList) {
        // Unlike callServiceList, this shows no progress and also needs prefs.phoneNumber; any
        // missing Prefs value throws before subscribing.
        compositeDisposable.add(interactor.callSubmitQueue(
            prefs.userToken!!,
            SubmitQueueRequest(
                prefs.boardToken!!,
                prefs.phoneNumber!!,
                GlobalVar.checkLanguage(prefs.lstLanguage!!.language_code),
                serviceList.service_code
            )
        ).subscribe(
            Consumer { response: SubmitQueueResponse? ->
                // The submit has ended, so the view takes taps again.
                view.closePrint()
                // closePrint has already run above, so it runs even when the response is null.
                if (response != null) {
                    Timber.e("callSubmitQueueApi: ${Gson().toJson(response)}")
                    // "9005", "9006" and every other non-"0000" code all reach showErrorService
                    // the same way; only "0000" closes the print queue with the service name.
                    when (response.return_code) {
                        "0000" -> {
                            view.closePrintQueue(response, serviceList.service_name)
                        }
                        "9005" -> {
                            view.showErrorService(response.return_code, response.return_message)
                        }
                        "9006" -> {
                            view.showErrorService(response.return_code, response.return_message)
                        }
                        else -> {
                            view.showErrorService(response.return_code, response.return_message)
                        }
                    }
                }
            },
            Consumer { error: Throwable ->
                error.printStackTrace()
                Timber.e("callSubmitQueueApi error : ${error.message}}")
                // Mirrors the success path: closePrint first so the view is released, then the
                // no-internet error.
                view.closePrint()
                view.showErrorNoInternet()
            }
        ))
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
    }

}
