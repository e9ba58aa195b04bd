package com.mivovel.counter.selfservice.selectservicemore.presenter

import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.model.ServiceListRequest
import com.mivovel.counter.selfservice.model.ServiceListResponse
import com.mivovel.counter.selfservice.model.SubmitQueueRequest
import com.mivovel.counter.selfservice.model.SubmitQueueResponse

import io.reactivex.Flowable

interface SelectServiceMoreContractor {
    //Set function Presenter to call function
    interface Presenter {
        fun callServiceList()
        fun callSubmitQueue(serviceList: ServiceList)
        /**
         * Drops the requests in flight, so their answers no longer reach a closed screen.
         */
        fun onDestroy()
    }
    //Set function Interactor to call function
    interface Interactor {
        fun callServiceList(token: String, body: ServiceListRequest): Flowable<ServiceListResponse>
        /**
         * The user token goes as its own argument, while the board token travels inside the
         * request body.
         */
        fun callSubmitQueue(token: String, body: SubmitQueueRequest): Flowable<SubmitQueueResponse>
    }
    //Set function View to call function
    interface View {
         fun showServiceList(items: ServiceListResponse)
         /**
          * index is the adapter position of the tapped language row.
          */
         fun closeChangeLanguageDialog(index :Int)
         fun showPrintQueue(item : ServiceList)
         /**
          * serviceName comes from the ServiceList the user picked, not from the response.
          */
         fun closePrintQueue(submitQueueResponse: SubmitQueueResponse , serviceName : String)
         fun showProgress()
         fun hideProgress()
         fun showErrorNoInternet()
         /**
          * These receive the response's return_code and return_message unchanged.
          */
         fun showErrorService(errorCode:String, errorMessage:String)
    }
}
