/*
 * Click handler for the signature-failure dialog. Pressing its button calls AppManager.exit.
 */
package org.briviro.plugin.feature;

import android.content.DialogInterface;

import org.briviro.core.AppManager;

final class SignatureDialogListener
		implements DialogInterface.OnClickListener {

	final SignatureCheck signatureCheck;

	SignatureDialogListener(final SignatureCheck signatureCheck) {
		this.signatureCheck = signatureCheck;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		AppManager.exit();
	}
}
