/*
 * Loads characters from a JSON asset when a "load-character" bus action arrives and announces them
 * with a "character-loaded" event. Reading and parsing run on an IO scheduler and the result is
 * applied on the main thread. There the list is replaced, sorted by createTime, and each boy and
 * girl image gets its cheer and run JSON precomputed. The single instance registers itself on the
 * app bus when it is built.
 */
package com.evrarel.pixelworld.store

import helper.ContextHelper
import action.BusAction
import store.BaseStore
import com.evrarel.pixelworld.bean.Character
import com.evrarel.pixelworld.utils.AssetsUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import eventbus.AppEventBus
import java.io.File
import okio.buffer
import okio.source
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CharacterStore private constructor(eventBus: AppEventBus): BaseStore(eventBus) {

    private val characters = ArrayList<Character>()

    private fun loadCharacters() {
        // Emits exactly one list: a failed read or parse is caught inside, so an empty list is
        // emitted instead of an error and the event is still posted.
        Observable.create<List<Character>> {
            val list = ArrayList<Character>()
            list.appendCharactersFromAssets()
            it.onNext(list)
            it.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ allList ->
                    updateCharacters(allList)
                }){
                    it.printStackTrace()
                }
    }

    private fun updateCharacters(allList: List<Character>) {
        characters.clear()
        characters.addAll(allList)
        if (characters.size > 1) {
            characters.sortWith(CreateTimeComparator())
        }

        for (character in characters) {
            if (character.boys != null) {
                for (image in character.boys) {
                    image.cheersJson = image.toCheerJson()
                    image.runsJson = image.toRunJson()
                }
            }
            if (character.girls != null) {
                for (image in character.girls) {
                    image.cheersJson = image.toCheerJson()
                    image.runsJson = image.toRunJson()
                }
            }

        }
        // The event carries the store's own list object, not a copy, so a later load changes what
        // earlier receivers hold.
        post("character-loaded", CharacterLoadedEvent(characters))
    }

    private fun parseCharacter(json: String): Character? {
        try {
            val type = object : TypeToken<Character>() {

            }.type
            // Any parse failure is printed and yields null, so the caller adds nothing.
            return Gson().fromJson<Any>(json, type) as Character
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun MutableList<Character>.appendCharactersFromAssets(): MutableList<Character> {
        try {
            // Only the single file characterDir + character.json is read, which gives at most one
            // character.
            val source = ContextHelper.getContext(this@CharacterStore).assets.open("${CharacterStore.characterDir}character.json")
                    .source()
            val json = source.buffer().readUtf8()
            parseCharacter(json)?.let { character ->
                add(character)
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    class CreateTimeComparator : Comparator<Character?> {

        override fun compare(o1: Character?, o2: Character?): Int {
            // compareValues orders a null createTime before any non-null one, while a null
            // Character throws here.
            return compareValues(o1!!.createTime, o2!!.createTime)
        }
    }

    class CharacterLoadedEvent(val characters: List<Character>) : BaseStore.Event

    init {
        // Registration lets the bus deliver loadData below, and it happens when the companion's
        // instance is created.
        eventBus.register(this)
    }

    @Subscribe(tags = [Tag("load-character")], thread = EventThread.IO)
    @Suppress("unused")
    fun loadData(@Suppress("UNUSED_PARAMETER") action: BusAction) {
        // Runs on the bus IO thread and only starts the load, which then moves to its own
        // schedulers.
        loadCharacters()
    }


    companion object {

        val characterDir = "${AssetsUtil.materialsworksDes}character/"
        private val materialsDir = AssetsUtil.materialsworksDes
        private val characterFile = File(ContextHelper.getContext(this).filesDir, "character.json")

        val instance: CharacterStore = CharacterStore(AppEventBus.instance)
    }
}
