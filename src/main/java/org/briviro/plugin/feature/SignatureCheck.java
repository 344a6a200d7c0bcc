/*
 * Checks when check runs that the app is signed by an expected certificate. On a mismatch it shows
 * a dialog that cannot be cancelled, and its button, through SignatureDialogListener, exits the
 * app. Either way the instance then registers with the message dispatcher.
 */
package org.briviro.plugin.feature;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Message;

import com.app.engine.feature.Feature;
import com.app.engine.util.Configuration2;
import com.app.engine.util.Hex;

import java.security.MessageDigest;

import org.briviro.core.AppManager;
import org.briviro.core.MessageDispatcher;

/**
 * Compares the SHA-1 digest of the app's first signing certificate with the
 * hex digests listed in the SIGN argument, divided by ';'.
 */
public class SignatureCheck implements Feature, MessageDispatcher.MessageHandler {

	private String signatureHash;

	/**
	 * Never reset, so once a check matches, later calls never show the dialog.
	 */
	private boolean signatureMatched = false;

	@Override
	public final void check(final String args) {
		String digests = new Configuration2(args).getArg("SIGN");
		try {
			final PackageInfo packageInfo = AppManager.getActivity().getPackageManager().getPackageInfo(AppManager.getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
			final Signature[] signatureList = packageInfo.signatures;

			final MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Only the first signature is hashed.
			final byte[] digest = md.digest(signatureList[0].toByteArray());
			signatureHash = Hex.toHexString(digest);
			// A missing SIGN argument skips the loop, so nothing matches and the dialog is shown.
			if (digests != null) {
			    final String[] signatures= digests.split(";");
				for(int i=0;i<signatures.length;i++) {
					// equals is case sensitive, so each SIGN entry must match Hex.toHexString's
					// output exactly.
					if (signatures[i].equals(signatureHash)) {
						signatureMatched = true;
						break;
					}
				}
			}
		} catch (final Exception e) {
			// Any failure leaves signatureMatched false, so the failure dialog follows.
			e.printStackTrace();
		}
		if (!signatureMatched) {
			AppManager.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(AppManager.getActivity()).setMessage("签名校验失败").setCancelable(false)
							.setPositiveButton("退出", new SignatureDialogListener(SignatureCheck.this)).show();
				}
			});
		}
		MessageDispatcher.register(this);
	}

	@Override
	public final void onDestroy() {
	}

	@Override
	public final boolean handleMessage(final Message msg) {
		final int what = msg.what;

		return false;
	}

    @Override
    public final String getName() {
        return "SignatureCheck";
    }

}
