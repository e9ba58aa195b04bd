/*
 * Defines the contract for the service-selection screen as three roles. The presenter builds
 * requests and calls the interactor, which returns each answer as a Flowable. The presenter then
 * reports back through the View's progress, list, error and print-queue methods. The screen calls
 * the presenter's onDestroy when it closes.
 */
package com.mivovel.counter.selfservice.selectservice.presenter

import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.model.ServiceListRequest
import com.mivovel.counter.selfservice.model.ServiceListResponse
import com.mivovel.counter.selfservice.model.SubmitQueueRequest
import com.mivovel.counter.selfservice.model.SubmitQueueResponse

import io.reactivex.Flowable

interface SelectServiceContractor {

    interface View {

        fun showServiceList(response: ServiceListResponse)
        fun showProgress()
        fun hideProgress()
        fun showErrorNoInternet()
        fun showErrorService(code: String, message: String)
        fun closePrint()
        fun closeChangeLanguageDialog(langCode: Int)
        fun showPrintQueue(dataItem: ServiceList)
        fun closePrintQueue(response: SubmitQueueResponse, serviceName: String)
        fun showMore(dataItem: ServiceList)
    }

    interface Presenter {

        fun callServiceData()
        fun callServiceList()
        fun callSubmitQueue(serviceList: ServiceList)
        /**
         * Drops the requests in flight, so their answers no longer reach a closed screen.
         */
        fun onDestroy()
    }

    interface Interactor {

        /**
         * Both calls take the user token as a separate argument from the request body; the
         * presenter passes prefs.userToken here.
         */
        fun callServiceList(token: String, body: ServiceListRequest): Flowable<ServiceListResponse>
        fun callSubmitQueue(token: String,body: SubmitQueueRequest): Flowable<SubmitQueueResponse>
    }



}
