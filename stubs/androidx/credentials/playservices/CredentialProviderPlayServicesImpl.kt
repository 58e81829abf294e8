// Stand-in for the device's Google sign-in service (Play services' credential provider): one test account,
// found by androidx.credentials through the CREDENTIAL_PROVIDER_KEY meta-data of the manifest.
package androidx.credentials.playservices

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

class CredentialProviderPlayServicesImpl(private val context: Context) : CredentialProvider {

    /**
     * Always true here, unlike the real provider, which reports whether Google Play services is
     * present and recent enough.
     */
    override fun isAvailableOnDevice(): Boolean = true

    // Any Google ID option gets the one account; the ID token is the account's id for the Auth stand-in.
    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        // The cancellation signal is never checked here, and the account is returned without
        // showing any picker.
        if (request.credentialOptions.none { it is GetGoogleIdOption || it is GetSignInWithGoogleOption }) {
            executor.execute { callback.onError(NoCredentialException()) }
            return
        }
        val credential = GoogleIdTokenCredential.Builder()
            .setId(ACCOUNT_EMAIL)
            .setIdToken(ACCOUNT_ID_TOKEN)
            .setDisplayName(ACCOUNT_NAME)
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        // Every create request fails as unsupported here, unlike the real provider, which can save
        // passwords and passkeys.
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
    }

    // Nothing is remembered between requests, so clearing always succeeds.
    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val ACCOUNT_EMAIL = "tester@example.com"
        const val ACCOUNT_ID_TOKEN = "google-tester"
        const val ACCOUNT_NAME = "Tester"
    }
}

// The manifest service that carries the provider's meta-data; it is never bound.
class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
