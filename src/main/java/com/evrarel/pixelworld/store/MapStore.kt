/*
 * Loads the map list from the app's bundled map.json on an IO thread and hands it to the main
 * thread, where it replaces itemMaps, is sorted by updateTime and is posted on the bus. A
 * "load-map" action leads to a "map-loaded" post and an "init-load-map" action leads to an
 * "init-data-loaded" post. Both actions add their subscription to compositeDisposable, and
 * dispose() cancels any load still running. The singleton registers itself with the bus when
 * instance is first touched, so no action reaches it before then.
 */
package com.evrarel.pixelworld.store

import action.BusAction
import com.evrarel.pixelworld.bean.ItemMap
import com.evrarel.pixelworld.utils.AssetsUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import helper.ContextHelper
import eventbus.AppEventBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okio.buffer
import okio.source
import store.BaseStore
import java.io.File

class MapStore private constructor(bus: AppEventBus) : BaseStore(bus) {
    private val itemMaps = mutableListOf<ItemMap>()
    private val compositeDisposable = CompositeDisposable()

    companion object {
        private val mapDir = "${AssetsUtil.materialsworksDes}map/"
        private val materialsDir = AssetsUtil.materialsworksDes

        private val mapFile = File(ContextHelper.getContext(this).filesDir, "map.json")

        @JvmStatic
        val instance: MapStore = MapStore(AppEventBus.instance)
    }

    init {
        bus.register(this)
    }

    /**
     * The event holds itemMaps itself, so a later load clears and refills the same list that an
     * earlier event's subscribers still see.
     */
    private fun updateItemMaps(list: List<ItemMap>, isInit: Boolean) {
        itemMaps.clear()
        itemMaps.addAll(list)
        itemMaps.apply {
            // The assets path adds at most one map, so sorting is skipped in practice; with
            // several maps the oldest updateTime comes first.
            if (size > 1) {
                sortWith(UpdateTimeComparator())
            }
        }
        post(if (isInit) "init-data-loaded" else "map-loaded", ItemMapsEvent(itemMaps))
    }

    /**
     * The emitter body runs on Schedulers.io() and updateItemMaps runs on the main thread, so
     * itemMaps is only touched there. Errors are only printed, and then no event is posted.
     */
    private fun loadItemMaps(isInit: Boolean = false): Disposable {
        return Observable.create<MutableList<ItemMap>> {
            val list = mutableListOf<ItemMap>()
            if (list.isEmpty()) {
                loadItemMapsFromAssets(list)
            }

            it.onNext(list)
            it.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    this.updateItemMaps(it, isInit)
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * Reads the whole file as UTF-8 through Okio. A missing file, a read error or a JSON that does
     * not parse leaves the list as it was, which is empty here.
     */
    private fun loadItemMapsFromAssets(list: MutableList<ItemMap>): MutableList<ItemMap> {
        try {
            val inputStream = ContextHelper.getContext(this).assets.open("${mapDir}map.json")
            val bufferedSource = inputStream.source().buffer()
            val jsonData = bufferedSource.readUtf8()
            parseItemMap(jsonData)?.also {
                list.add(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return list
    }

    /**
     * Any Gson exception becomes null, and the caller then skips the add.
     */
    private fun parseItemMap(jsonData: String?): ItemMap? {
        return try {
            val typeOfT = object : TypeToken<ItemMap>() {}.type
            Gson().fromJson<ItemMap>(jsonData, typeOfT)
        } catch (e: Exception) {
            null
        }
    }


    /**
     * clear() cancels running loads but leaves the composite open, so later actions can still add
     * to it.
     */
    fun dispose() {
        compositeDisposable.clear()
    }

    @Subscribe(tags = [Tag("load-map")], thread = EventThread.IO)
    fun loadData(action: BusAction) {
        compositeDisposable.add(loadItemMaps())
    }

    @Subscribe(tags = [Tag("init-load-map")], thread = EventThread.IO)
    fun loadInitData(action: BusAction) {
        compositeDisposable.add(loadItemMaps(isInit = true))
    }

    /**
     * Orders maps by ascending updateTime.
     */
    internal class UpdateTimeComparator: Comparator<ItemMap> {
        override fun compare(m1: ItemMap?, m2: ItemMap?): Int {
            return compareValues(m1!!.updateTime, m2!!.updateTime)
        }
    }

    class ItemMapsEvent(val itemMaps: List<ItemMap>) : BaseStore.Event
}
