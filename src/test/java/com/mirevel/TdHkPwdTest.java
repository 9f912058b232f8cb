package com.mirevel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

import mirevel.engine.Run;
import mirevel.engine.context.Etf;

/** Expected blocks and MACs were worked out apart from the project, with openssl's des-ede. */
class TdHkPwdTest {
	/**
	 * MAIN_KCV is this key's check value, which sign-in compares against keyVerify.
	 */
	static final String MAIN_KEY = "0123456789ABCDEFFEDCBA9876543210";
	static final String MAIN_KCV = "08D7B4FB";
	/** PIK 1111111111111111 2222222222222222 and MAK 3333333333333333 4444444444444444 under MAIN_KEY. */
	static final String KEY_MSG = "9B3A7B883A100F73B4ABA2BB791C50E7" + "D2B91CC5"
			+ "5ADC39F46164960E17B9F1B1A1B2D33C" + "E18DE25E";
	/**
	 * CARD has 19 digits; dropping the last one and keeping the last 12 of the rest gives the PAN
	 * field 123456789012.
	 */
	static final String CARD = "6222021234567890123";
	/** "hello" MACed under the MAK. */
	static final String HELLO_MAC = "D9B26BC85656C69C";
	/** Bytes 2 to 7 of this message are "hello". */
	static final String MESSAGE = "msg:=0001" + "68656C6C6F" + "FFFF";

	/** Signs terminal T in with the main key keyNo and encrypts pin under its session. */
	static String signInAndEncrypt(String keyNo, String pin) throws Exception {
		// keyVerify must equal the main key's check value, and each sign-in replaces T's session
		// key with a fresh random one.
		assertEquals(0, Run.run("RtSignIn", "keyNo=" + keyNo, "termId=T", "keyVerify=" + MAIN_KCV));
		assertEquals(0, Run.run("RtEncypt", "plaintext=" + pin));
		// The hex ciphertext is what the PIN-block components decrypt under T's session to get the
		// PIN back.
		return Etf.getChildValue("ciphertext");
	}

	static String timestamp(LocalDateTime at) {
		return "Timestamp=" + at.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
	}

	@Test
	void rtTerminalSessionEncryptsAndMacs() throws Exception {
		assertEquals(0, Run.run("Rt3DesInputMainKey", "vPosId=RT", "MainKey=" + MAIN_KEY));
		// A wrong check value is refused with 1; the next call gives only keyVerify and reuses
		// keyNo and termId.
		assertEquals(1, Run.run("RtSignIn", "keyNo=RT", "termId=T", "keyVerify=00000000"));
		assertEquals(0, Run.run("RtSignIn", "keyVerify=" + MAIN_KCV));
		assertEquals(0, Run.run("RtChkTimestamp", timestamp(LocalDateTime.now())));
		assertEquals(1, Run.run("RtChkTimestamp", timestamp(LocalDateTime.now().minusMinutes(11))));
		assertEquals(0, Run.run("RtEncypt", "plaintext=pay 100"));
		// Removes plaintext so the assertion below sees what RtDecypt wrote, not the value given
		// to RtEncypt.
		Etf.CHILDREN.remove("plaintext");
		assertEquals(0, Run.run("RtDecypt", "ciphertext=@ciphertext"));
		assertEquals("pay 100", Etf.getChildValue("plaintext"));
		// RtMac reads its text from the ciphertext field; the check below reuses it and the MAC,
		// and a changed text fails.
		assertEquals(0, Run.run("RtMac", "ciphertext=pay 100"));
		assertEquals(0, Run.run("RtChkMac"));
		assertEquals(1, Run.run("RtChkMac", "ciphertext=pay 101"));
		// Signing out drops T's session, so encrypting afterwards answers 1.
		assertEquals(0, Run.run("RtSignOut"));
		assertEquals(1, Run.run("RtEncypt"));
	}

	@Test
	void gxPinBlockAndDataUnderItsKeys() throws Exception {
		assertEquals(0, Run.run("GxInputMainKey", "Mainkey=" + MAIN_KEY));
		// KEY_MSG is 80 hex characters: the encrypted PIK (0 to 32), its check value (32 to 40),
		// the encrypted MAK (40 to 72) and its check value (72 to 80); here the two encrypted
		// halves serve as the PIN and data keys.
		assertEquals(0, Run.run("GxInputPDKey", "pinKey=" + KEY_MSG.substring(0, 32), "dataKey=" + KEY_MSG.substring(40, 72)));
		// No index was passed when the main key was stored, so the sign-in under TdGxKIdx only
		// succeeds if that is the index it went under.
		assertEquals(0, Run.run("GxPinBlock", "Pin=" + signInAndEncrypt("TdGxKIdx", "1234")));
		assertEquals("82BA09EC92E855FD", Etf.getChildValue("Pin")); // 041234FFFFFFFFFF under the PIK
		assertEquals(0, Run.run("GxEncypt", "plaintext=card data"));
		Etf.CHILDREN.remove("plaintext");
		assertEquals(0, Run.run("GxDecypt", "ciphertext=@ciphertext"));
		assertEquals("card data", Etf.getChildValue("plaintext"));
		assertEquals(0, Run.run("GxMKEncypt", "plaintext=main data"));
		// The main-key encryption is expected to leave its result under MainKey rather than
		// ciphertext.
		assertEquals(0, Run.run("GxMKDecypt", "ciphertext=@MainKey"));
		assertEquals("main data", Etf.getChildValue("plaintext"));
	}

	@Test
	void rt3DesPinAndMac() throws Exception {
		assertEquals(0, Run.run("Rt3DesInputMainKey", "vPosId=R3", "MainKey=" + MAIN_KEY));
		assertEquals(0, Run.run("Rt3DesInputPkMk", "keyMsg=" + KEY_MSG));
		// The PIN block 06123456FFFFFFFF is XORed with the PAN field 0000123456789012 taken from
		// CARD before encryption.
		assertEquals(0, Run.run("Rt3DesEncryptPin", "Pin=" + signInAndEncrypt("R3", "123456"), "CardNo=" + CARD));
		assertEquals("E8A3B2F04FC1E394", Etf.getChildValue("Pin")); // 06122662A9876FED under the PIK
		// The field is spelled mesage, and the MAC comes back in Mac.
		assertEquals(0, Run.run("Rt3DesMac", "mesage=hello"));
		assertEquals(HELLO_MAC, Etf.getChildValue("Mac"));
		// With no arguments, the check reuses mesage and Mac from the call above.
		assertEquals(0, Run.run("Rt3DesMacChk"));
		assertEquals(1, Run.run("Rt3DesMacChk", "mesage=hellp"));
	}

	@Test
	void umsPinAndMacOverASliceOfTheMessage() throws Exception {
		assertEquals(0, Run.run("UmsInputMainKey", "vPosId=U", "Mainkey=" + MAIN_KEY));
		assertEquals(0, Run.run("UmsInputPkMk", "keyMsg=" + KEY_MSG));
		assertEquals(0, Run.run("UmsEncryptPin", "Pin=" + signInAndEncrypt("U", "123456"), "CardNo=" + CARD));
		assertEquals("E8A3B2F04FC1E394", Etf.getChildValue("Pin"));
		// MESSAGE is nine bytes: two of prefix, five of hello and two of FF; HELLO_MAC is
		// expected, which is the MAC of only the five middle bytes.
		assertEquals(0, Run.run("UmsMac", MESSAGE, "mesage=msg", "begtar=2", "endtar=2"));
		assertEquals(HELLO_MAC, Etf.getChildValue("Mac"));
		// Here the check takes the message as hex.
		assertEquals(0, Run.run("UmsMacChk", "mesage=68656C6C6F"));
		assertEquals(1, Run.run("UmsMacChk", "Mac=0000000000000000"));
	}

	@Test
	void qdYlswQdBankcommAndBjccbPinAndMac() throws Exception {
		assertEquals(0, Run.run("UmsInputMainKey", "vPosId=B", "Mainkey=" + MAIN_KEY));
		// One PIN ciphertext serves all three families, since T's session lasts until sign-out.
		String pin = signInAndEncrypt("B", "654321");
		// Each row holds the component prefix, the name of its MAC check and the message form that
		// check takes: hex for the first two, plain text for BJCCB.
		for (String[] family : new String[][] { { "QdYlsw", "QdYlswChkMac", "68656C6C6F" },
				{ "QdBANKCOMM", "QdBANKCOMMMacChk", "68656C6C6F" }, { "BJCCB", "BJCCBMacCHK", "hello" } }) {
			// Clears Mac so each family's MAC assertion sees its own result.
			Etf.CHILDREN.remove("Mac");
			assertEquals(0, Run.run(family[0] + "UpdateWorkKey", "keyMsg=" + KEY_MSG));
			assertEquals(0, Run.run(family[0] + "PinBlock", "Pin=" + pin, "CardNo=" + CARD));
			// These families are expected to give lower-case hex; here the PIN 654321 gives
			// 06654321FFFFFFFF before the PAN XOR.
			assertEquals("20baf88b75df9aad", Etf.getChildValue("Pin")); // 06655115A9876FED under the PIK
			assertEquals(0, Run.run(family[0] + "Mac", MESSAGE, "mesage=msg", "begtar=2", "endtar=2"));
			assertEquals(HELLO_MAC, Etf.getChildValue("Mac"));
			assertEquals(0, Run.run(family[1], "mesage=" + family[2]));
			assertEquals(1, Run.run(family[1], "Mac=0000000000000000"));
		}
	}

	@Test
	void missingKeysBadKeyMessagesAndEmptyFieldsAreRefused() throws Exception {
		// No main key sits under none, so the key message cannot be loaded.
		assertEquals(1, Run.run("UmsInputPkMk", "vPosId=none", "keyMsg=" + KEY_MSG));
		assertEquals(0, Run.run("UmsInputMainKey", "vPosId=E", "Mainkey=" + MAIN_KEY));
		// Puts zeros in place of the PIK check value; the UMS component answers 1 and the Rt3Des
		// one answers 2 for the same failure.
		String badPikCheck = KEY_MSG.substring(0, 32) + "00000000" + KEY_MSG.substring(40);
		assertEquals(1, Run.run("UmsInputPkMk", "keyMsg=" + badPikCheck));
		assertEquals(2, Run.run("Rt3DesInputPkMk", "keyMsg=" + badPikCheck));
		assertEquals(1, Run.run("GxInputMainKey", "Mainkey="));
		assertEquals(1, Run.run("UmsMacChk", "mesage="));
	}
}
