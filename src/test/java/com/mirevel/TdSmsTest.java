package com.mirevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import mirevel.engine.Run;
import mirevel.engine.context.Etf;

class TdSmsTest {
	static final String[] MAIL = { "EmFrom=from@example.com", "EmPwd=secret", "EmSmtp=localhost",
			"EmTo=to@example.com" };
	/**
	 * UserNam carries markup so the test can check that it is escaped in the HTML.
	 */
	static final String[] REGISTRATION = { "EmTitle=Welcome", "EmResAddr=http://res.example", "UserNam=<b>Ann</b>",
			"UserId=ann", "ValUrl=http://val.example" };
	GreenMail smtp;

	/** A real SMTP server on port 25 of this machine, where the sender may log in. */
	@BeforeEach
	void smtp() {
		smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		// The sender logs in with its address as the user name and secret as the password,
		// matching EmPwd in MAIL.
		smtp.setUser("from@example.com", "from@example.com", "secret");
		smtp.start();
	}

	@AfterEach
	void stop() {
		smtp.stop();
	}

	@Test
	void plainMailArrives() throws Exception {
		assertEquals(0, Run.run("TdMailSend", concat(MAIL, "EmTitle=Report", "EmText=All is well")));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("Report", mail.getSubject());
		assertEquals("All is well", ((String) mail.getContent()).trim());
	}

	@Test
	void registrationMailArrivesAsUtf8HtmlWithTheNameEscaped() throws Exception {
		assertEquals(0, Run.run("TdRegMailSendKK", concat(MAIL, REGISTRATION)));
		Multipart body = (Multipart) smtp.getReceivedMessages()[0].getContent();
		// The first body part must be HTML declared as UTF-8, and the greeting must hold the name
		// with its angle brackets escaped.
		assertTrue(body.getBodyPart(0).getContentType().startsWith("text/html;charset=UTF-8"));
		String html = (String) body.getBodyPart(0).getContent();
		assertTrue(html.contains("亲爱的用户（&lt;b&gt;Ann&lt;/b&gt;）"), html);
		assertTrue(html.contains("http://res.example/img/logo.gif"));
	}

	@Test
	void emptyFieldsAndFailedSendsAreRefused() throws Exception {
		assertEquals(1, Run.run("TdMailSend", concat(MAIL, "EmTitle=", "EmText=x")));
		// An empty UserNam is refused with 1; the mail fields are kept from the call above.
		assertEquals(1, Run.run("TdRegMailSendKK", concat(REGISTRATION, "UserNam=")));
		// A wrong password fails the login and so the send, answering -1.
		assertEquals(-1, Run.run("TdMailSend", "EmTitle=t", "EmPwd=wrong"));
		assertEquals(1, Run.run("TdRegMailSendKK", "UserNam=Ann"));
		smtp.stop();
		// With the server stopped, the send fails even with the right password.
		assertEquals(-1, Run.run("TdMailSend", "EmPwd=secret"));
		// None of the calls above may have delivered anything.
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	void smsAccountRegistersSendsAndLogsOut() throws Exception {
		String[] account = { "softwareSerialNo=SN-1", "smspassword=key" };
		// The client is not registered yet, so the gateway refuses and the component answers 1.
		assertEquals(1, Run.run("TdMsgSend", concat(account, "MobNo=13800000000", "Context=hi")));
		assertEquals(0, Run.run("TdMsgReg", "serialpass=pass"));
		PrintStream out = System.out;
		ByteArrayOutputStream delivered = new ByteArrayOutputStream();
		System.setOut(new PrintStream(delivered, true, "UTF-8"));
		try {
			// MobNo still holds the number given above.
			assertEquals(0, Run.run("TdMsgSend", "Context=your code is 1234"));
		} finally {
			System.setOut(out);
		}
		assertTrue(delivered.toString("UTF-8").contains("13800000000: your code is 1234"));
		// The gateway refuses a number that starts with neither 0 nor 1.
		assertEquals(1, Run.run("TdMsgSend", "MobNo=23800000000"));
		assertEquals(0, Run.run("TdMsgBalAmt"));
		assertEquals("0", Etf.getChildValue("BalAmt"));
		assertEquals(1, Run.run("TdMsgAddAmt", "cardNo=C1", "cardPass=P1"));
		assertEquals(1, Run.run("TdMsgReg", "serialpass="));
		assertEquals(0, Run.run("TdMsgRegCnl"));
		// A second logout finds no registration and answers 1.
		assertEquals(1, Run.run("TdMsgRegCnl"));
	}

	/**
	 * Joins the arrays into a new one, first followed by more.
	 */
	static String[] concat(String[] first, String... more) {
		String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}
}
