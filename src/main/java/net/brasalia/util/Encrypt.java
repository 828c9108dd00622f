package net.brasalia.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the values the app keeps in its database (the saved password, the first
 * bytes of a downloaded video). The output is Base64 of a random IV followed by the cipher text;
 * null stays null.
 */
public class Encrypt {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final SecretKeySpec KEY = new SecretKeySpec(
			Arrays.copyOf("net.brasalia.sa.android.mobile".getBytes(UTF8), 16), "AES");
	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	public static String encrypt(String plain) {
		if (plain == null)
			return null;
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance(CIPHER);
			c.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
			byte[] body = c.doFinal(plain.getBytes(UTF8));
			byte[] out = Arrays.copyOf(iv, iv.length + body.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String encrypted) {
		if (encrypted == null)
			return null;
		try {
			byte[] in = Base64.decode(encrypted, Base64.DEFAULT);
			Cipher c = Cipher.getInstance(CIPHER);
			c.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, 16));
			return new String(c.doFinal(in, 16, in.length - 16), UTF8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
