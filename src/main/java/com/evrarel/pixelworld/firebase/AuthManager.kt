/*
 * Wraps Firebase Authentication in a lazily created singleton that signs users in anonymously or
 * with Google, links the current user to a Google ID token, signs out and deletes accounts.
 * googleSignIn gets a Google ID token credential from Credential Manager, while the other Google
 * methods take an ID token string. The shared state is the FirebaseAuth instance and a list of
 * Firestore listener registrations. Sign-out and both delete paths remove and clear those
 * registrations and also clear the town cache and the current UserInfo. The callback methods run
 * on RxJava and report on the main thread; the suspend methods run on Dispatchers.IO with
 * timeouts.
 */
package com.evrarel.pixelworld.firebase

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import cache.TownletCacheHolder
import com.evrarel.pixelworld.bean.UserInfo
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.ListenerRegistration
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

// 认证管理器
class AuthManager private constructor() {

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Other code adds registrations through addListenerRegistration so that removeAllListeners can
     * detach them all when the session ends.
     */
    private val listenerRegistrations: MutableList<ListenerRegistration> = mutableListOf()

    /**
     * The listener is registered once, when the singleton is created, and is never removed.
     */
    init {
        // 监听认证状态变化
        auth.addAuthStateListener { firebaseAuth ->
            onAuthStateChanged(firebaseAuth)
        }
    }

    private fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
        val user = firebaseAuth.currentUser
        if (user != null) {
            // 用户已登录
            val uid = user.uid
        }
    }

    // 获取当前用户
    fun getCurrentUser(): FirebaseUser? = auth.currentUser

    // 获取当前用户ID
    fun getCurrentUserId(): String? = getCurrentUser()?.uid

    // The same two, for callers that read them as properties
    @get:JvmName("currentUser")
    val currentUser: FirebaseUser? get() = getCurrentUser()

    /**
     * Renaming both getters avoids a JVM signature clash with the explicit getCurrentUser and
     * getCurrentUserId functions, which would otherwise compile to the same method names.
     */
    @get:JvmName("currentUserId")
    val currentUserId: String? get() = getCurrentUserId()

    // 匿名登录（RxJava）
    fun signInAnonymously(completeCallback: (Task<AuthResult>?) -> Unit): Disposable {

        // Each subscriber callback sets this flag, so a Firebase result that arrives after the
        // subscriber has finished, for example after the 30 second timeout fired, is not emitted.
        val isError = Ref.BooleanRef()

        return Observable.create<Task<AuthResult>> { emitter ->
            auth.signInAnonymously().addOnCompleteListener { task ->
                if (!isError.element) {
                    // The task is passed on even when it failed, so callers must check
                    // isSuccessful themselves.
                    emitter.onNext(task)
                }
                // Completion is signalled even when onNext was skipped.
                emitter.onComplete()
            }
        }
            .timeout(30, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { task ->
                    isError.element = true
                    completeCallback?.invoke(task)

                },
                { throwable ->
                    isError.element = true
                    throwable.printStackTrace()
                    // On a timeout or any other error the callback gets null instead of a task.
                    completeCallback?.invoke(null)
                },
                {
                    isError.element = true
                }
            )
    }

    // 使用Google凭证链接当前用户，并回调结果（RxJava）
    fun linkWithGoogleToken(idToken: String, completeCallback: (Task<AuthResult>?) -> Unit): Disposable {

        val isError = Ref.BooleanRef()

        return Observable.create<Task<AuthResult>> { emitter ->
            val credential = GoogleAuthProvider.getCredential(idToken, null)
            // With no signed-in user, linkWithCredential is never called and nothing is emitted,
            // so after 15 seconds the timeout fires and the callback receives null.
            instance.getCurrentUser()?.linkWithCredential(credential)
                ?.addOnCompleteListener { task ->
                    if (!isError.element) {
                        emitter.onNext(task)
                    }
                    emitter.onComplete()
                }
        }
            .timeout(15, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { task ->
                    isError.element = true
                    completeCallback?.invoke(task)

                },
                { throwable ->
                    isError.element = true
                    throwable.printStackTrace()
                    completeCallback?.invoke(null)

                },
                {
                    isError.element = true
                }
            )
    }

    // 退出登录
    fun signOut() {
        // Firebase sign-out is skipped when nobody is signed in, but the local cleanup below
        // always runs.
        if (isSignedIn()) {
            auth.signOut()
        }
        TownletCacheHolder.instance.clear()
        UserInfo.setCurrUserInfo(null)
        removeAllListeners()
    }

    fun removeAllListeners() {
        listenerRegistrations.forEach { it.remove() }
        // After the list is cleared, a second call does nothing.
        listenerRegistrations.clear()

    }

    fun addListenerRegistration(listenerRegistration: ListenerRegistration) {
        listenerRegistrations.add(listenerRegistration)
    }

    // 检查是否已登录
    fun isSignedIn(): Boolean = getCurrentUser() != null

    suspend fun deleteAccountByGoogle(idToken: String) {
        // Returns silently when nobody is signed in, without touching local data.
        if (!isSignedIn()) return

        withContext(Dispatchers.IO) {
            withTimeout(30000) { // 30秒超时
                // 重新认证用户
                val credential = GoogleAuthProvider.getCredential(idToken, null)
                // Firebase requires a recent login before delete, so the user is re-authenticated
                // first. If either await throws, or the timeout cancels the block, the local data
                // below is not cleared.
                getCurrentUser()!!.reauthenticate(credential).await()

                // 删除用户
                getCurrentUser()!!.delete().await()

                // 清除本地数据
                TownletCacheHolder.instance.clear()
                UserInfo.setCurrUserInfo(null)
                removeAllListeners()
            }
        }
    }

    // 协程版本
    suspend fun deleteAccountSuspending() {
        withContext(Dispatchers.IO) {
            withTimeout(30000) { // 30秒超时
                // Unlike deleteAccountByGoogle there is no re-authentication or signed-in check
                // here, so a signed-out state throws a NullPointerException.
                getCurrentUser()!!.delete().await()

                TownletCacheHolder.instance.clear()
                UserInfo.setCurrUserInfo(null)
                removeAllListeners()
            }
        }
    }

    // 超时返回null
    suspend fun firebaseAuthByGoogleWithTimeout(idToken: String, timeoutMs: Long = 30000): AuthResult? {
        return withContext(Dispatchers.IO) {
            // Only the timeout yields null; Firebase sign-in failures still surface as exceptions
            // thrown from await.
            withTimeoutOrNull(timeoutMs) {
                val credential = GoogleAuthProvider.getCredential(idToken, null)
                auth.signInWithCredential(credential).await()
            }
        }
    }

    /**
     * 谷歌登录
     *
     * @param context 上下文
     * @param serverClientId 服务器客户端ID
     * @return 登录成功返回凭证对象，失败返回null
     */
    suspend fun googleSignIn(context: Context, serverClientId: String): Credential? {
        // 清除之前的凭证状态
        try {
            // This runs before each attempt so that a previously selected account is not reused
            // silently; any failure here is swallowed.
            val credentialManager = CredentialManager.create(context)
            val clearRequest = ClearCredentialStateRequest()
            credentialManager.clearCredentialState(clearRequest)
        } catch (e: Throwable) {
            // 清除状态失败不影响后续流程
        }

        var credential: Credential? = null

        // 尝试使用授权账户选项登录
        try {
            // The first attempt offers only accounts that have already authorized this client, and
            // does not auto-select even if there is just one.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setServerClientId(serverClientId)
                .setFilterByAuthorizedAccounts(true)
                .setAutoSelectEnabled(false)

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption.build())
                .build()

            val credentialManager = CredentialManager.create(context)
            val result = credentialManager.getCredential(
                context = context,
                request = request
            )

            // Only a CustomCredential of the Google ID token type is accepted; any other result is
            // reported to Crashlytics and set to null, which triggers the fallback below.
            credential = result.credential

            // 确认凭证类型是否正确
            if (credential is CustomCredential && credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
                credential = result.credential
            } else {
                // 非预期的凭证类型
                FirebaseCrashlytics.getInstance().recordException(
                    Exception("Unexpected credential type: ${result.credential}")
                )
                credential = null
            }
        } catch (e: Throwable) {
            // A user cancellation ends sign-in at once with null and skips the fallback; any other
            // error is logged and falls through to the second attempt.
            if (e is GetCredentialCancellationException) {
                // 用户主动取消登录
                return null
            }
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            credential = null
        }

        // 如果授权账户选项登录成功，直接返回凭证
        if (credential != null) {
            return credential
        }

        // 授权账户选项失败时，改用谷歌登录选项
        try {
            // The fallback uses the Sign in with Google option, which is not limited to previously
            // authorized accounts.
            val googleIdOption = GetSignInWithGoogleOption.Builder(
                serverClientId
            )

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption.build())
                .build()

            val credentialManager = CredentialManager.create(context)
            val result = credentialManager.getCredential(
                context = context,
                request = request
            )

            // 确认凭证类型是否正确
            if (result.credential is CustomCredential &&
                result.credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
            ) {
                credential = result.credential
            } else {
                // 非预期的凭证类型
                FirebaseCrashlytics.getInstance().recordException(
                    Exception("Unexpected credential type: ${result.credential}")
                )
            }
            // Credential is still null here when the type check failed, because the first attempt
            // left it null.
            return credential
        } catch (e: Throwable) {
            // This path does not single out cancellation: every error is logged and the result is
            // null.
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            return credential
        }
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first accesses still create exactly
         * one instance, and that first access is when the auth state listener gets registered.
         */
        private val instanceHolder: Lazy<AuthManager> = lazy { AuthManager() }

        // 获取单例实例
        val instance: AuthManager
            get() = instanceHolder.value
    }
}
