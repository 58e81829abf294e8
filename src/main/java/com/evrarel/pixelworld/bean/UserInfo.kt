/*
 * Loads the signed-in user's profile and keeps it as a process-wide current user, also stored in
 * the local cache as a Realm model. request runs loadUser on an io thread with a 30-second
 * timeout, then handles the result on the main thread in onUserLoaded. A result carrying error
 * falls back, through refresh and onRefreshed, to the cached record of the currently signed-in
 * uid; any other result is written to the cache. Either success path sets currUserInfo and posts
 * ACTION_USER_INFO_UPDATED, and the shared isError flag decides whether complete runs.
 */
package com.evrarel.pixelworld.bean

import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.firebase.AuthManager
import com.evrarel.pixelworld.firebase.FirestoreRepository
import com.evrarel.pixelworld.store.CharacterStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import cache.TownletCacheHolder
import event.AppEvent
import eventbus.AppEventBus
import helper.ContextHelper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.concurrent.TimeUnit
import okio.buffer
import okio.source

/**
 * 用户信息
 */
@RealmClass
open class UserInfo(
): RealmModel {
    companion object {
        const val KEY_UUID = "uid"
        const val ACTION_USER_INFO_UPDATED = "ACTION_USER_INFO_UPDATED"
        const val ACTION_USER_LOGOUT = "ACTION_USER_LOGOUT"
        /**
         * The explicit JVM names keep the property accessors from clashing with getCurrUserInfo
         * and setCurrUserInfo below, which would otherwise have the same JVM signatures.
         */
        @get:JvmName("currUserInfo") @set:JvmName("currUserInfo")
        var currUserInfo: UserInfo? = null
        fun getCurrUserInfo() = currUserInfo
        fun setCurrUserInfo(info: UserInfo?) { currUserInfo = info }
        /**
         * Shared by all requests. request resets it, and onRefreshed sets it before the stream's
         * completion handler reads it, so complete is skipped when the cache fallback finds
         * nothing.
         */
        var isError = false
        /**
         * Queries the cache synchronously and passes the first match, or null if there is none.
         * Without a callback the result is dropped.
         */
        fun refresh(uid: String, findCallback: ((UserInfo?) -> Unit)? = null) {
            findCallback?.invoke(TownletCacheHolder.instance.query(UserInfo::class.java) { it.equalTo(KEY_UUID, uid) }.firstOrNull())
        }

        /**
         * If loadUser emits nothing within 30 seconds, the stream fails with a timeout and only
         * error runs.
         */
        fun request(uid: String, complete: (() -> Unit)? = null, error: ((Throwable) -> Unit)? = null): Disposable {
            isError = false
            return Observable
                .create<UserInfo>{ loadUser(uid, it) }
                .timeout(30, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onUserLoaded(error, complete, it)
                }, {
                    error?.invoke(it)
                }, {
                    if (!isError) {
                        complete?.invoke()
                    }
                })
        }

        private fun onUserLoaded(error: ((Throwable) -> Unit)?, complete: (() -> Unit)?, it: UserInfo) {
            // The fallback looks up the signed-in user's uid, not the uid that was requested. It
            // uses an empty uid when nobody is signed in.
            if (!it.error.isNullOrEmpty()) {
                val currentUser = AuthManager.instance.currentUser
                val currentUid = currentUser?.uid ?: ""
                refresh(currentUid) { found ->
                    onRefreshed(error, it, complete, found)
                }
            }else {
                currUserInfo = it
                // Only this path writes to the cache; the fallback in onRefreshed does not.
                currUserInfo?.let { info -> TownletCacheHolder.instance.insertOrUpdate(info) }
                AppEventBus.instance.post(ACTION_USER_INFO_UPDATED, UserInfoUpdatedEvent(it))
            }
        }

        private fun onRefreshed(
            error: ((Throwable) -> Unit)?,
            it: UserInfo,
            complete: (() -> Unit)?,
            found: UserInfo?
        ) {
            if (found == null) {
                isError = true
                error?.invoke(NullPointerException(it.error.toString()))
            } else {
                isError = false
                // Builds a fresh object instead of reusing found, so the cached record itself is
                // left unchanged.
                val userInfo = UserInfo()
                userInfo.uid = found.uid

                val cs = ContextHelper.getContext(userInfo).assets.open(CharacterStore.characterDir + "character.json")
                val source = cs.source()
                val jsonText = source.buffer().readUtf8()
                val character =
                    Gson().fromJson<Character>(jsonText, object : TypeToken<Character>() {}.type)

                val imageList = arrayListOf<Image>()
                imageList.addAll(character.boys)
                imageList.addAll(character.girls)
                // role indexes the boys followed by the girls. With, say, 3 boys, role 4 picks the
                // second girl, while a role of -1 or one past the end gives no image.
                userInfo.image =
                    if (found.role in 0 until imageList.size) imageList[found.role] else null
                userInfo.name = found.name
                userInfo.role = found.role
                currUserInfo = userInfo
                AppEventBus.instance.post(ACTION_USER_INFO_UPDATED, UserInfoUpdatedEvent(userInfo))
            }
        }

        private fun loadUser(uid: String, emitter: ObservableEmitter<UserInfo>) {
            // The character list is read before the auth check because both branches need it to
            // pick the image.
            val cs = ContextHelper.getContext(this).assets.open(CharacterStore.characterDir + "character.json")
            val source = cs.source()
            val jsonText = source.buffer().readUtf8()
            val character =
                Gson().fromJson<Character>(jsonText, object : TypeToken<Character>() {}.type)
            val imageList = arrayListOf<Image>()
            imageList.addAll(character.boys)
            imageList.addAll(character.girls)
            val currUser = AuthManager.instance.currentUser
            // Anonymous users get a guest profile with role 0 and no Firestore read.
            if (currUser != null && currUser.isAnonymous) {
                var userInfo = UserInfo().apply {
                    name = ContextHelper.getContext(this).getString(R.string.guest)
                    role = 0
                    this.uid = AuthManager.instance.currentUser?.uid ?: ""
                    image = if (this.role in 0 until imageList.size) imageList[this.role] else null
                }
                emitter.onNext(userInfo)
                emitter.onComplete()
            }else{
                // A failed read is emitted as a UserInfo carrying only error, not as a stream
                // error. A successful read with no document emits a user with no name and role -1.
                FirestoreRepository.get().userDocument(uid).get().addOnCompleteListener {
                    if (it.isSuccessful) {
                        val document = it.result
                        document?.let {
                            val userInfo = UserInfo().apply {
                                name = it.getString("name") ?: ""
                                role = it.getLong("role")?.toInt() ?: -1
                                this.uid = AuthManager.instance.currentUser?.uid ?: ""
                                image = if (this.role in 0 until imageList.size) imageList[this.role] else null
                            }
                            emitter.onNext(userInfo)
                        }
                    } else {
                        val userInfo = UserInfo().apply {
                            // The other fields keep their defaults, so only error marks this
                            // result as failed.
                            error = it.exception?.message ?: "error"
                        }
                        emitter.onNext(userInfo)
                    }
                    // Runs after either branch, so a successful task with a null result completes
                    // the stream without emitting anything.
                    emitter.onComplete()
                }
            }
        }
    }

    class UserInfoUpdatedEvent(val userInfo: UserInfo): AppEvent.Event
    class UserInfoLogoutEvent: AppEvent.Event

    var name: String = ""
    var role = -1
    /**
     * uid is the primary key, so insertOrUpdate replaces any earlier cached record for the same
     * user.
     */
    @PrimaryKey
    var uid: String = ""
    /**
     * image and error are not persisted, and image is rebuilt from character.json after every
     * load.
     */
    @Ignore
    var image: Image? = null
    @Ignore
    var error: String? = null
}
