/*
 * Screens callers before starting a verification run: it marks the window secure, then accepts the
 * launch only if the calling package equals TRUSTED_COMPANION, that package has exactly one
 * signing certificate whose SHA-256 hex equals TRUSTED_CERT_SHA256, and the intent carries a
 * "nonce" extra. Any failed check returns RESULT_FAILED and finishes. On success it shows a status
 * text, creates an ActionOverlay held in verifier, and submits a DispatchRunnable wired to a
 * CompanionResultConsumer to that overlay's executor. onDestroy cancels verifier, tying the
 * submitted work to the activity's life.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.widget.TextView;

import java.security.MessageDigest;

/** Lets the trusted companion app start the lifetime membership verification. */
public final class CompanionGrantActivity extends Activity {
    /**
     * Equal to RESULT_CANCELED, so a rejected launch looks to the caller like an ordinary cancel.
     */
    public static final int RESULT_FAILED = RESULT_CANCELED;

    /** The only app allowed to request a grant. */
    private static final String TRUSTED_COMPANION = "com.callanex.localservice.test";

    /** SHA-256 of the trusted companion's single signing certificate. */
    private static final String TRUSTED_CERT_SHA256 =
            "343a4bd5474a7fabfdccb14f49ae2458c4fa7740843a9a1c25fb6e90bcddc6ed";

    public ActionOverlay verifier;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any content is shown, so the status screen never appears in screenshots or on
        // non-secure displays.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        if (!isTrustedCompanion() || getIntent().getStringExtra("nonce") == null) {
            setResult(RESULT_FAILED);
            finish();
            return;
        }
        TextView view = new TextView(this);
        view.setText("正在验证永久会员资格…");
        view.setTextSize(18);
        view.setPadding(32, 32, 32, 32);
        setContentView(view);
        // Kept in a field so onDestroy can cancel it.
        verifier = new ActionOverlay(this, new ResponseHandler(1));
        CompanionResultConsumer updater = new CompanionResultConsumer(this, 1);
        verifier.executor.execute(new DispatchRunnable(verifier, 8, updater));
    }

    /** True only if the caller is the companion app signed with exactly the expected certificate. */
    private boolean isTrustedCompanion() {
        try {
            // getCallingPackage is null unless the activity was started for a result; calling
            // equals on the constant turns that into a false result instead of an exception.
            if (!TRUSTED_COMPANION.equals(getCallingPackage())) {
                return false;
            }
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getCallingPackage(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // With several signers, checking only the first certificate would say nothing about
            // the others, so only single-signer packages pass.
            if (signatures == null || signatures.length != 1) {
                return false;
            }
            // String.equals is case-sensitive, so the hex produced must use lowercase digits like
            // the constant.
            return StreamHelpers.toHex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()))
                    .equals(TRUSTED_CERT_SHA256);
        } catch (Exception e) {
            // Any failure, such as the package not being found, counts as a rejection.
            return false;
        }
    }

    @Override
    public final void onDestroy() {
        // verifier is still null when onCreate rejected the caller and returned early.
        if (verifier != null) verifier.cancel();
        super.onDestroy();
    }
}
