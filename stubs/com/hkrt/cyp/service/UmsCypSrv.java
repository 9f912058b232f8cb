// Stand-in for the encryption machine (HSM) and its client. One device: the key table below is
// shared by all the services; the constructor keeps host and port and opens no connection.
// Crypto is 3DES (DESede/ECB/NoPadding, 16-byte keys K1K2K1) over zero-padded data, hex upper case.
// Codes: 1 success; 10 a needed key or session is missing; 31 bad key hex or keyVerify not the key's
// check value; 5/7 PIK/MAK check value wrong in a key message; 9 empty PIN; 8 PIN not 4-12 digits;
// 98 timestamp off; 97 RT MAC mismatch; 0 other MAC mismatch.
package com.hkrt.cyp.service;

import com.hkrt.cyp.bean.RetData;
import com.hkrt.cyp.util.ApiHex;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UmsCypSrv {
	/** Clear keys by kind and index: "main:", "pin:", "data:", "pik:", "mak:", "session:". */
	static final Map<String, byte[]> KEYS = new HashMap<>();

	final String host;
	final int port;

	public UmsCypSrv(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public RetData RtSignIn(String keyNo, String termId, String keyVerify) throws GeneralSecurityException {
		byte[] key = KEYS.get("main:" + keyNo);
		if (key == null) {
			return new RetData(10, null, null);
		}
		if (!hex(kcv(key)).equalsIgnoreCase(keyVerify)) {
			return new RetData(31, null, null);
		}
		byte[] session = new byte[16];
		new SecureRandom().nextBytes(session);
		KEYS.put("session:" + termId, session);
		return new RetData(1, hex(des(Cipher.ENCRYPT_MODE, key, session)) + hex(kcv(session)), null);
	}

	public RetData RtSignOut(String termId) {
		return KEYS.remove("session:" + termId) == null ? new RetData(10, null, null) : new RetData(1, termId, null);
	}

	public RetData RtChkTimestamp(String termId, String timestamp) {
		try {
			LocalDateTime at = LocalDateTime.parse(timestamp, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
			if (Duration.between(at, LocalDateTime.now()).abs().compareTo(Duration.ofMinutes(10)) <= 0) {
				return new RetData(1, timestamp, null);
			}
		} catch (DateTimeParseException e) {
			// not a timestamp: off the clock
		}
		return new RetData(98, null, null);
	}

	public RetData RtEncypt(String termId, String plaintext) throws GeneralSecurityException {
		byte[] session = KEYS.get("session:" + termId);
		if (session == null) {
			return new RetData(10, null, null);
		}
		return new RetData(1, hex(des(Cipher.ENCRYPT_MODE, session, plaintext.getBytes(StandardCharsets.UTF_8))), null);
	}

	public RetData RtDecypt(String termId, String ciphertext) throws GeneralSecurityException {
		byte[] session = KEYS.get("session:" + termId);
		if (session == null) {
			return new RetData(10, null, null);
		}
		byte[] plain = strip(des(Cipher.DECRYPT_MODE, session, ApiHex.fromString2Compress(ciphertext)));
		return new RetData(1, new String(plain, StandardCharsets.UTF_8), null);
	}

	public RetData RtMac(String termId, String text) throws GeneralSecurityException {
		byte[] session = KEYS.get("session:" + termId);
		if (session == null) {
			return new RetData(10, null, null);
		}
		return new RetData(1, hex(mac(session, text.getBytes(StandardCharsets.UTF_8))), null);
	}

	public RetData RtChkMac(String termId, String text, String mac) throws GeneralSecurityException {
		RetData rd = RtMac(termId, text);
		if (rd.getRetCode() != 1) {
			return rd;
		}
		return rd.getRetStr().equalsIgnoreCase(mac) ? rd : new RetData(97, null, null);
	}

	/** Stores a clear main key (32 hex characters) under idx. */
	public RetData GxInputMainKey(String idx, String mainKey) {
		if (mainKey == null || !mainKey.matches("[0-9A-Fa-f]{32}")) {
			return new RetData(31, null, null);
		}
		KEYS.put("main:" + idx, ApiHex.fromString2Compress(mainKey));
		return new RetData(1, null, null);
	}

	/** Stores the PIN key and the data key, each given as hex under idx's main key. */
	public RetData GxInputPDKey(String idx, String pinKey, String dataKey) throws GeneralSecurityException {
		byte[] main = KEYS.get("main:" + idx);
		if (main == null) {
			return new RetData(10, null, null);
		}
		if (!(pinKey + dataKey).matches("[0-9A-Fa-f]{64}")) {
			return new RetData(31, null, null);
		}
		KEYS.put("pin:" + idx, des(Cipher.DECRYPT_MODE, main, ApiHex.fromString2Compress(pinKey)));
		KEYS.put("data:" + idx, des(Cipher.DECRYPT_MODE, main, ApiHex.fromString2Compress(dataKey)));
		return new RetData(1, null, null);
	}

	/** The PIN block with an all-zero PAN field under idx's PIN key, as the bytes of its hex text. */
	public RetData GxPinBlock(String termId, String idx, String pin) throws GeneralSecurityException {
		RetData rd = pinBlock(termId, pin, null, "pin:" + idx);
		return rd.getRetCode() != 1 ? rd : new RetData(1, rd.getRetStr(), rd.getRetStr().getBytes());
	}

	public RetData GxEncypt(String idx, byte[] plain) throws GeneralSecurityException {
		return encrypt("data:" + idx, plain);
	}

	public RetData GxDecypt(String idx, byte[] cipherHex) throws GeneralSecurityException {
		return decrypt("data:" + idx, cipherHex);
	}

	public RetData GxMKEncypt(String idx, byte[] plain) throws GeneralSecurityException {
		return encrypt("main:" + idx, plain);
	}

	public RetData GxMKDecypt(String idx, byte[] cipherHex) throws GeneralSecurityException {
		return decrypt("main:" + idx, cipherHex);
	}

	public RetData Rt3DesInputMainKey(String vPosId, String mainKey) {
		return GxInputMainKey(vPosId, mainKey);
	}

	/**
	 * A key message of 40 bytes: the PIK under vPosId's main key (16), its check value (4), the MAK
	 * under the main key (16) and its check value (4).
	 */
	public RetData Rt3DesInputPkMk(String vPosId, byte[] keyMsg) throws GeneralSecurityException {
		byte[] main = KEYS.get("main:" + vPosId);
		if (main == null) {
			return new RetData(10, null, null);
		}
		if (keyMsg.length != 40) {
			return new RetData(31, null, null);
		}
		byte[] pik = des(Cipher.DECRYPT_MODE, main, Arrays.copyOfRange(keyMsg, 0, 16));
		if (!Arrays.equals(kcv(pik), Arrays.copyOfRange(keyMsg, 16, 20))) {
			return new RetData(5, null, null);
		}
		byte[] mak = des(Cipher.DECRYPT_MODE, main, Arrays.copyOfRange(keyMsg, 20, 36));
		if (!Arrays.equals(kcv(mak), Arrays.copyOfRange(keyMsg, 36, 40))) {
			return new RetData(7, null, null);
		}
		KEYS.put("pik:" + vPosId, pik);
		KEYS.put("mak:" + vPosId, mak);
		return new RetData(1, null, null);
	}

	/** The PIN block under vPosId's PIK: retStr its hex, retBytes its bytes. */
	public RetData Rt3DesEncryptPin(String termId, String vPosId, String pin, String cardNo)
			throws GeneralSecurityException {
		return pinBlock(termId, pin, cardNo, "pik:" + vPosId);
	}

	/** The MAC under vPosId's MAK, as the bytes of its hex text. */
	public RetData Rt3DesMac(String vPosId, byte[] data) throws GeneralSecurityException {
		byte[] mak = KEYS.get("mak:" + vPosId);
		if (mak == null) {
			return new RetData(10, null, null);
		}
		String mac = hex(mac(mak, data));
		return new RetData(1, mac, mac.getBytes());
	}

	/** Checks a MAC given as the bytes of its hex text. */
	public RetData Rt3DesMacChk(String vPosId, byte[] data, byte[] macHex) throws GeneralSecurityException {
		RetData rd = Rt3DesMac(vPosId, data);
		if (rd.getRetCode() != 1) {
			return rd;
		}
		return rd.getRetStr().equalsIgnoreCase(new String(macHex)) ? rd : new RetData(0, null, null);
	}

	public RetData UmsInputMainKey(String vPosId, String mainKey) {
		return GxInputMainKey(vPosId, mainKey);
	}

	public RetData UmsInputPkMk(String vPosId, byte[] keyMsg) throws GeneralSecurityException {
		return Rt3DesInputPkMk(vPosId, keyMsg);
	}

	public RetData UmsEncryptPin(String vPosId, String termId, String pin, String cardNo)
			throws GeneralSecurityException {
		return Rt3DesEncryptPin(termId, vPosId, pin, cardNo);
	}

	/** Checks a MAC given as its 8 raw bytes. */
	public RetData UmsMacChk(String vPosId, byte[] data, byte[] mac) throws GeneralSecurityException {
		return Rt3DesMacChk(vPosId, data, hex(mac).getBytes());
	}

	/**
	 * Decrypts pin (hex from RtEncypt under termId's session), builds its ISO-0 PIN block (PAN field:
	 * the 12 digits of cardNo left of its check digit, all zero without a card) and encrypts it under
	 * the key named keyName.
	 */
	RetData pinBlock(String termId, String pin, String cardNo, String keyName) throws GeneralSecurityException {
		byte[] session = KEYS.get("session:" + termId);
		byte[] key = KEYS.get(keyName);
		if (session == null || key == null) {
			return new RetData(10, null, null);
		}
		String clear = new String(strip(des(Cipher.DECRYPT_MODE, session, ApiHex.fromString2Compress(pin))),
				StandardCharsets.UTF_8);
		if (clear.isEmpty()) {
			return new RetData(9, null, null);
		}
		if (!clear.matches("\\d{4,12}")) {
			return new RetData(8, null, null);
		}
		byte[] block = ApiHex.fromString2Compress(("0" + Integer.toHexString(clear.length()) + clear + "FFFFFFFFFFFF")
				.substring(0, 16));
		if (cardNo != null) {
			String digits = "000000000000" + cardNo.substring(0, cardNo.length() - 1);
			byte[] pan = ApiHex.fromString2Compress("0000" + digits.substring(digits.length() - 12));
			for (int i = 0; i < 8; i++) {
				block[i] ^= pan[i];
			}
		}
		byte[] encrypted = des(Cipher.ENCRYPT_MODE, key, block);
		return new RetData(1, hex(encrypted), encrypted);
	}

	/** Encrypts under the key named keyName, answering the bytes of the hex text. */
	RetData encrypt(String keyName, byte[] plain) throws GeneralSecurityException {
		byte[] key = KEYS.get(keyName);
		if (key == null) {
			return new RetData(10, null, null);
		}
		String cipher = hex(des(Cipher.ENCRYPT_MODE, key, plain));
		return new RetData(1, cipher, cipher.getBytes());
	}

	/** Decrypts the bytes of a hex text under the key named keyName, zero padding dropped. */
	RetData decrypt(String keyName, byte[] cipherHex) throws GeneralSecurityException {
		byte[] key = KEYS.get(keyName);
		if (key == null) {
			return new RetData(10, null, null);
		}
		byte[] plain = strip(des(Cipher.DECRYPT_MODE, key, ApiHex.fromString2Compress(new String(cipherHex))));
		return new RetData(1, null, plain);
	}

	static byte[] des(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, tripleKey(key));
		return cipher.doFinal(pad(data));
	}

	/** The last block of 3DES-CBC with a zero IV over the zero-padded data. */
	static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, tripleKey(key), new IvParameterSpec(new byte[8]));
		byte[] out = cipher.doFinal(pad(data));
		return Arrays.copyOfRange(out, out.length - 8, out.length);
	}

	/** The key check value: the first 4 bytes of 3DES(key, 8 zero bytes). */
	static byte[] kcv(byte[] key) throws GeneralSecurityException {
		return Arrays.copyOf(des(Cipher.ENCRYPT_MODE, key, new byte[8]), 4);
	}

	static SecretKeySpec tripleKey(byte[] key) {
		byte[] k = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k, 16, 8);
		return new SecretKeySpec(k, "DESede");
	}

	static byte[] pad(byte[] data) {
		return Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
	}

	static byte[] strip(byte[] data) {
		int end = data.length;
		while (end > 0 && data[end - 1] == 0) {
			end--;
		}
		return Arrays.copyOf(data, end);
	}

	static String hex(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}
}
