package com.Mivolin.security.managers;

import android.content.Context;

import com.Mivolin.gui.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data the app ships: the CA public key server certificates are checked against.
 */
public class StaticManager {

	private Context context;

	public StaticManager(Context c) {
		context = c;
	}

	/**
	 * X.509 SubjectPublicKeyInfo (DER) from res/raw/ca_public_key.der.
	 */
	public byte[] getCaPublicKey() throws IOException {
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(R.raw.ca_public_key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (RuntimeException e) {
			// Resources.NotFoundException
			throw new IOException(e);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
