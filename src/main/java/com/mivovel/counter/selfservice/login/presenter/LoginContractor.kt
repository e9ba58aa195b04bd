/*
 * Declares the three roles of the login screen. The View shows progress, errors, language data and
 * success. The Interactor turns each server request into an RxJava Flowable. The Presenter takes
 * user actions, subscribes to the Interactor's flows and reports each outcome back to the View.
 */
package com.mivovel.counter.selfservice.login.presenter

import com.mivovel.counter.selfservice.model.CounterDetailResponse
import com.mivovel.counter.selfservice.model.JsonLanguageResponse
import com.mivovel.counter.selfservice.model.LanguageResponse
import com.mivovel.counter.selfservice.model.LoginResponse
import com.mivovel.counter.selfservice.model.LogoutResponse
import com.mivovel.counter.selfservice.model.ServiceFormResponse

import io.reactivex.Flowable

interface LoginContractor {

    interface View {
        fun showProgress()
        fun showFail(message: String)
        fun showErrorMessage(message: String)
        fun hideProgress()
        fun showLanguageMaster()
        fun showErrorService(text: String)
        /**
         * The presenter calls this instead of showErrorService when a response carries return code
         * "9006".
         */
        fun showErrorService9006(text: String)
        fun showSuccessfully()
        fun closeChangeLanguageDialog(index : Int)
        fun showJsonLanguage(jsonLanguageResponse: JsonLanguageResponse)
        /**
         * Receives the key that was passed to Presenter.callJsonLanguageJson, together with the
         * raw text fetched from its url.
         */
        fun showJsonLanguageJson(keyLanguage: String, text: String)
    }

    interface Interactor {
        fun callLoginService(username: String, password: String, pincode: String, language_code: String): Flowable<LoginResponse>
        fun callLanguageMasterService(token: String): Flowable<LanguageResponse>
        fun callServiceForm(token: String, language_code: String): Flowable<ServiceFormResponse>
        fun callLogout(token: String): Flowable<LogoutResponse>
        fun callCounterDetail(token: String): Flowable<CounterDetailResponse>
        fun callJsonLanguage(): Flowable<JsonLanguageResponse>
        /**
         * Delivers the fetched body as a plain String, without parsing it.
         */
        fun callJsonLanguageJson(url: String): Flowable<String>
    }

    interface Presenter {
        /**
         * Starts a chain of requests: the login request first, then the service form request, then
         * the counter detail request.
         */
        fun clickLogin(username: String, password: String, pincode: String, language_code: String)
        fun callLanguageMaster()
        fun callServiceForm()
        fun callLogout()
        fun callCounterDetail()
        fun callJsonLanguage()
        fun callJsonLanguageJson(keyLanguage: String, url: String)
        /**
         * Drops the requests in flight, so their answers no longer reach a closed screen.
         */
        fun onDestroy()
    }
}
