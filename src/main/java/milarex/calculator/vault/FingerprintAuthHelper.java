/*
 * Wraps FingerprintManager.authenticate: authenticate stores the caller's callback and hands this
 * object to the system, which reports success and failure back here to be forwarded. authenticate,
 * stopListening and startListening share the cancellation signal, and a cancelled signal is
 * replaced before it is used again.
 */
package milarex.calculator.vault;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Runs one fingerprint authentication at a time and reports its outcome to a callback.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthHelper extends FingerprintManager.AuthenticationCallback {

	public interface FingerprintAuthCallback {
		void onAuthSuccess();

		void onAuthFailure();
	}

	public CancellationSignal cancellationSignal;
	FingerprintAuthCallback callback;

	public FingerprintAuthHelper(Context context) {
	}

	public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject, FingerprintAuthCallback callback) {
		this.callback = callback;
		// A live signal is reused; only a missing or cancelled one is replaced.
		if (cancellationSignal == null || cancellationSignal.isCanceled())
			cancellationSignal = new CancellationSignal();
		// With flags 0 and a null handler, results arrive on the main looper.
		manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
	}

	/**
	 * Cancels the running authentication; the signal is kept, so a later startListening and
	 * authenticate restart it.
	 */
	public void stopListening() {
		cancellationSignal.cancel();
	}

	/**
	 * Gives the next authenticate a fresh cancellation signal.
	 */
	public void startListening() {
		cancellationSignal = new CancellationSignal();
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		callback.onAuthSuccess();
	}

	@Override
	public void onAuthenticationFailed() {
		// A finger that was read but not recognised lands here; errors and help messages are not
		// forwarded.
		callback.onAuthFailure();
	}
}
