/*
 * Loads townlets keyed by uuid when a "load-draw-works" bus action arrives and posts them in a
 * "draw-workss-loaded" event. The load first reads materialsworks.json from the app files dir.
 * Only when that gives nothing does it read the same-named index from assets, then each townlet
 * file that index lists. Every townlet and its element, image and background entries are then
 * refreshed off the main thread, and the map is merged into the store on the main thread. Each new
 * load disposes the one still held in subscription.
 */
package com.evrarel.pixelworld.store

import android.util.Log
import helper.ContextHelper
import action.BusAction
import store.BaseStore
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.utils.AssetsUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import eventbus.AppEventBus
import io.reactivex.disposables.Disposable
import java.io.File
import okio.buffer
import okio.source
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DrawWorkStore private constructor(eventBus: AppEventBus): BaseStore(eventBus) {

    /**
     * Holds the Disposable of the running load and is set back to null when that load completes.
     */
    private var subscription: Disposable? = null
    private val townlets: HashMap<String, Townlet> = HashMap()

    private fun subscribeLoad(): Disposable {
        return Observable.create<Map<String, Townlet>> {
            // A missing file gives null and so an empty map, which falls through to the asset
            // load.
            val townlets = townletsFile.readTownlets() ?: mutableMapOf()
            if (townlets.isEmpty()) {
                townlets.loadAssetTownlets()
            }

            townlets.refreshTownlets()
            it.onNext(townlets)
            it.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ loaded ->
                    applyTownlets(loaded)
                }, {
                    // Errors land here and are only logged, with no event posted; one example is a
                    // townlet without a uuid in the files-dir copy.
                    Log.e("DrawWorkStore", "load work fail$it")
                }) {
                    subscription = null
                }
    }

    private fun applyTownlets(loaded: Map<String, Townlet>) {
        // putAll merges, so keys from earlier loads stay and a townlet with the same uuid is
        // replaced.
        townlets.putAll(loaded)
        post("draw-workss-loaded", TownletsLoadedEvent(townlets))
    }

    private fun File.readTownlets(): MutableMap<String, Townlet>? {
        if (exists()) {
            val source = this.source().buffer()
            source.use {
               // The file holds one townlet object, which is parsed into a map of at most one
               // entry.
               return parseTownlets(it.readUtf8())
            }
        }

        return null
    }

    private fun parseTownlets(json: String?): MutableMap<String, Townlet> {
        val list = mutableListOf<Townlet>()
        val townlet = json?.let { parseTownlet(it) }
        if (townlet != null) {
            list.add(townlet)
        }
        // uuid!! throws for a townlet whose uuid is null.
        return list.associateBy { it.uuid!! }.toMutableMap()
    }

    private fun parseTownletNames(json: String): Array<String>? {
        try {
            val type = object : TypeToken<Array<String>>() {

            }.type
            return Gson().fromJson<Array<String>>(json, type)
        } catch (e: Exception) {
            return null
        }

    }

    private fun parseTownlet(json: String): Townlet? {
        try {
            val type = object : TypeToken<Townlet>() {

            }.type
            return Gson().fromJson<Townlet>(json, type)
        } catch (e: Exception) {
            return null
        }

    }

    @Suppress("SameParameterValue")
    private fun MutableMap<String, Townlet>.loadAssetTownlets(): MutableMap<String, Townlet> {
        try {
            val source = ContextHelper.getContext(this@DrawWorkStore).assets.open(townletsFileName).source()
            val json = source.buffer().readUtf8()
            // The asset index is a JSON array of file names under assetDir, and for a duplicate
            // uuid the file listed first wins. An exception stops the remaining names but keeps
            // the townlets already added.
            parseTownletNames(json)
                    ?.forEach {
                        val townletSource = ContextHelper.getContext(this@DrawWorkStore).assets.open("$assetDir$it").source()
                        val townletJson = townletSource.buffer().readUtf8()
                        parseTownlets(townletJson).forEach {entry ->
                            if (!containsKey(entry.key)) {
                                put(entry.key, entry.value)
                            }
                        }
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this
    }

    private fun Map<String, Townlet>.refreshTownlets(): Map<String, Townlet> {
        forEach {
            // Refreshes each entry in place on the IO thread, before the map is handed to the main
            // thread.
            it.value.refresh()
            it.value.elementData?.forEach {work ->
                work.refresh()
                work.data.forEach {image ->
                    image.refresh()
                }
            }

            it.value.bgData?.forEach {work ->
                work.refresh()
            }
        }

        return this
    }

    fun dispose() {
        try {
            // Any error thrown while disposing is swallowed.
            subscription?.dispose()
        } catch (e: Throwable) {
        }
    }

    class TownletsLoadedEvent(val townlets: Map<String, Townlet>) : BaseStore.Event

    init {
        eventBus.register(this)
    }

    @Suppress("unused")
    @Subscribe(tags = [Tag("load-draw-works")], thread = EventThread.IO)
    fun loadData(@Suppress("UNUSED_PARAMETER") action: BusAction) {
        try {
            // Disposing the previous load first means only the latest request applies its result
            // and posts the event.
            subscription?.dispose()
        } catch (e: Throwable) {
        }
        subscription = subscribeLoad()
    }

    companion object {

        private val dataDir = AssetsUtil.materialsworksDes
        private val townletsFileName = "materialsworks.json"
        private val assetDir = AssetsUtil.materialsworksDes
        private val townletsFile = File(ContextHelper.getContext(this).filesDir, "materialsworks.json")

        val instance: DrawWorkStore = DrawWorkStore(AppEventBus.instance)
    }
}
