package com.brilazo.pack;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

// The cipher of the smart printer's order files: AES-128, ECB mode, PKCS5 padding.
public class AES128Cipher {

	/**
	 * 16 characters (16 bytes in UTF-8): placeholder for the secret shared with the smart printer,
	 * whose real value is unknown here. The printer stand-in takes it from getKey().
	 */
	private static final String KEY = "0123456789abcdef";

	public static String getKey() {
		return KEY;
	}

	public static byte[] encriptarECB(String key, byte[] data) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		return cipher(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] desencriptarECB(String key, byte[] data) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		return cipher(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] cipher(int mode, String key, byte[] data) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// ECB takes no IV: no parameters
		cipher.init(mode, keySpec, (AlgorithmParameterSpec) null);
		return cipher.doFinal(data);
	}
}
