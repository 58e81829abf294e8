/*
 * When a "GET_VERSION" action arrives, fetches the forced-version record for the "android"
 * platform on an IO thread. It posts the result as a VersionEvent under "VERSION_LOADED" on the
 * main thread, and only logs a failure. The singleton registers with the bus when created.
 */
package com.evrarel.pixelworld.store

import action.BusAction
import android.annotation.SuppressLint
import android.util.Log
import com.evrarel.pixelworld.bean.ForceVersion
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import eventbus.AppEventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import network.RetrofitProvider
import store.BaseStore

class VersionStore private constructor(bus: AppEventBus) : BaseStore(bus) {
    companion object {
        @JvmStatic
        val instance: VersionStore = VersionStore(AppEventBus.instance)
    }

    init {
        bus.register(this)
    }

    @Subscribe(tags = [Tag("GET_VERSION")], thread = EventThread.IO)
    @SuppressLint("CheckResult")
    fun getVersion(action: BusAction) {
        // The returned Disposable is not kept, so a request cannot be cancelled once it has
        // started.
        RetrofitProvider.createVersionApi().fetchForceVersion("android")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.e("VersionStore", "get version success :$it")
                    post("VERSION_LOADED", VersionEvent(it))
                }, {
                    Log.e("VersionStore", "get version fail: $it")
                })
    }

    /**
     * The version is readable from Java both as a field and through getVersion().
     */
    class VersionEvent(@JvmField val version: ForceVersion) : BaseStore.Event {
        fun getVersion(): ForceVersion {
            return version
        }
    }

}
