package com.mirevel;

import cn.emay.sdk.client.api.Client;

/**
 * One SMS gateway client a process, shared by the TdSms components; made from the first serial
 * number and key that it is given.
 */
public class SingletonClient {
	private static Client client;

	public static synchronized Client getClient(String softwareSerialNo, String key) {
		if (client == null) {
			client = new Client(softwareSerialNo, key);
		}
		return client;
	}
}
