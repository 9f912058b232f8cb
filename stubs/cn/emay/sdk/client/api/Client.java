// Stand-in for the SMS gateway's client. It delivers a message by printing one line a number on
// standard output. The account is billing and answers unpaid: no credit, and no top-up card is taken.
package cn.emay.sdk.client.api;

public class Client {
	private final String softwareSerialNo;
	private boolean registered;

	public Client(String softwareSerialNo, String key) {
		this.softwareSerialNo = softwareSerialNo;
	}

	public int registEx(String pass) {
		registered = true;
		return 0;
	}

	public int logout() {
		if (!registered) {
			return 22;
		}
		registered = false;
		return 0;
	}

	public int sendSMS(String[] mobiles, String content, int priority) {
		if (!registered) {
			return 17;
		}
		for (String mobile : mobiles) {
			if (!mobile.matches("[01]\\d*")) {
				return 307;
			}
		}
		if (content.length() > 500) {
			return -1;
		}
		for (String mobile : mobiles) {
			System.out.println("SMS from " + softwareSerialNo + " to " + mobile + ": " + content);
		}
		return 0;
	}

	public String getBalance() {
		return "0";
	}

	public int chargeUp(String cardNo, String cardPass) {
		return 13;
	}
}
