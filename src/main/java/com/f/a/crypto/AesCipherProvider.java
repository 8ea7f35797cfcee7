package com.f.a.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES ciphers under a key and IV made once per install and kept in the app's private "crypto"
 * preferences, so what one run encrypts the next run decrypts. The IV is fixed because a cipher
 * is reused for many values and the output carries no IV.
 */
public class AesCipherProvider {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static Cipher getEncryptCipher(Context context) {
		return cipher(context, Cipher.ENCRYPT_MODE);
	}

	public static Cipher getDecryptCipher(Context context) {
		return cipher(context, Cipher.DECRYPT_MODE);
	}

	private static Cipher cipher(Context context, int mode) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("crypto", Context.MODE_PRIVATE);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(secret(prefs, "key", 32), "AES"), new IvParameterSpec(secret(prefs, "iv", 16)));
			return cipher;
		} catch (Exception e) {
			throw new IllegalStateException("AES cipher unavailable", e);
		}
	}

	/**
	 * Reads the stored random bytes under name, making and storing them on first use.
	 */
	private static synchronized byte[] secret(SharedPreferences prefs, String name, int length) {
		String stored = prefs.getString(name, null);
		if (stored != null) {
			return Base64.decode(stored, Base64.DEFAULT);
		}
		byte[] bytes = new byte[length];
		new SecureRandom().nextBytes(bytes);
		prefs.edit().putString(name, Base64.encodeToString(bytes, Base64.NO_WRAP)).commit();
		return bytes;
	}
}
