/*
 * Drives the login screen. clickLogin sends the credentials. On return code "0000" with a
 * non-empty token, it stores the token, pincode and location in Prefs. It then chains
 * callServiceForm and callCounterDetail, and each of these stores its response before the next
 * step, ending in view.showSuccessfully. Other return codes go to the View's failure or error
 * methods, and a stream error shows the no-internet string. Language requests stand apart from
 * this chain and hand their results straight to the View.
 */
package com.mivovel.counter.selfservice.login.presenter

import android.content.Context

import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.manager.Prefs

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import timber.log.Timber

class LoginPresenter(val context: Context, val view: LoginContractor.View, val interactor: LoginContractor.Interactor): LoginContractor.Presenter {

    /**
     * Holds only the most recent logout or language subscription, because each call overwrites it.
     * These run on after the screen closes: the server session and the languages of every screen
     * depend on them.
     */
    private var disposable: Disposable? = null
    /**
     * Holds the subscriptions whose answers only this screen takes; onDestroy drops them.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Prefs is created on first use, so it is built only when a request reads or writes it.
     */
    private val prefs: Prefs by lazy { Prefs(context) }

    override fun clickLogin(username: String, password: String, pincode: String, language_code: String) {

        view.showProgress()
        compositeDisposable.add(interactor.callLoginService(username, password, pincode, language_code)
                .subscribe({
                    it?.let {
                        when(it.return_code){
                            "0000" -> {
                                // A "0000" answer with an empty token is still treated as a failed
                                // login.
                                if (it.token != ""){
                                    // Every later request reads this token with !!, so it must be
                                    // stored before callServiceForm runs.
                                    prefs.userToken = it.token
                                    prefs.boardToken = pincode
                                    prefs.locationName = it.location
                                    // The progress shown at the start stays visible while the
                                    // chain goes on.
                                    callServiceForm()
                                }else{
                                    view.showFail(it.incorrect_field)
                                }
                            }

                            else -> {
                                view.showFail(it.incorrect_field)
                            }
                        }
                    }

                }, {
                    // Every error from the stream is reported with the same no-internet text,
                    // whatever its cause.
                    view.hideProgress()
                    it.printStackTrace()
                    view.showFail(context.resources.getString(R.string.app_no_internet))
                }))
    }

    override fun callLanguageMaster() {
        // Fixed service token, used before any user is logged in
        disposable = interactor.callLanguageMasterService("YOUR_SERVICE_TOKEN")
                .subscribe({
                    it?.let {
                        when(it.return_code){
                            "0000" -> {
                                // showLanguageMaster takes no argument, so the list reaches the
                                // screen only through prefs.languageResponse, which is stored just
                                // before.
                                prefs.languageResponse = it
                                view.showLanguageMaster()
                            }

                            "9006" -> {
                                view.showErrorService9006(it.return_message)
                            }

                            else -> {
                                view.showErrorService(it.return_message)
                            }
                        }
                    }

                }, {
                    it.printStackTrace()
                    view.showErrorMessage(context.resources.getString(R.string.app_no_internet))
                })
    }

    override fun callServiceForm() {
        // If userToken or lstLanguage is null, the !! throws when this line runs, before any
        // subscription exists, so the error handler below never sees it. The language code sent
        // here comes from prefs.lstLanguage, not from the code given to clickLogin.
        compositeDisposable.add(interactor.callServiceForm(prefs.userToken!!, prefs.lstLanguage!!.language_code)
                .subscribe({
                    it?.let {
                        when(it.return_code){
                            "0000" -> {
                                prefs.serviceFormResponse = it
                                // The counter detail request starts only after the service form
                                // has been saved.
                                callCounterDetail()
                            }

                            "9006" -> {
                                view.showErrorService9006(it.return_message)
                            }

                            else -> {
                                view.showErrorService(it.return_message)
                            }
                        }
                    }

                }, {
                    view.hideProgress()
                    it.printStackTrace()
                    view.showFail(context.resources.getString(R.string.app_no_internet))
                }))
    }

    override fun callLogout() {
        view.showProgress()
        // A null userToken throws here after showProgress has already run. Both the success path
        // and the error path hide the progress again.
        disposable = interactor.callLogout(prefs.userToken!!)
                .subscribe({
                    view.hideProgress()
                }, {
                    it.printStackTrace()
                    view.hideProgress()
                })
    }

    override fun callCounterDetail() {
        compositeDisposable.add(interactor.callCounterDetail(prefs.userToken!!)
                .subscribe({
                    when(it.return_code){
                        "0000" -> {
                            prefs.serviceCounterDetailResponse = it
                            // This point is reached only after the login, service form and counter
                            // detail requests have all returned "0000".
                            view.showSuccessfully()
                        }

                        "9006" -> {
                            view.showErrorService9006(it.return_message)
                        }

                        else -> {
                            view.showErrorService(it.return_message)
                        }
                    }
                }, {
                    view.hideProgress()
                    it.printStackTrace()
                    view.showFail(context.resources.getString(R.string.app_no_internet))
                }))
    }

    override fun callJsonLanguage() {
        // If this request fails, the error is only printed, and the View gets no call.
        disposable = interactor.callJsonLanguage()
                .subscribe({
                    it?.let {
                        view.showJsonLanguage(it)
                    }
                }, {
                    it.printStackTrace()
                })
    }

    override fun callJsonLanguageJson(keyLanguage: String, url: String) {
        Timber.d(keyLanguage)
        Timber.d(url)
        // keyLanguage is not sent with the request. It is handed back with the answer so the View
        // can match the text to its language.
        disposable = interactor.callJsonLanguageJson(url)
                .subscribe({
                    it?.let {
                        view.showJsonLanguageJson(keyLanguage, it)
                    }
                }, {
                    it.printStackTrace()
                })
    }

    override fun onDestroy() {
        // After dispose, any subscription later added to compositeDisposable is disposed at once.
        // A clickLogin made after this call therefore never reaches the View.
        compositeDisposable.dispose()
    }
}
