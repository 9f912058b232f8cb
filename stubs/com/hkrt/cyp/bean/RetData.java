// Stand-in for the encryption machine's answer: retCode (1 is success), retStr and retBytes.
package com.hkrt.cyp.bean;

public class RetData {
	private final int retCode;
	private final String retStr;
	private final byte[] retBytes;

	public RetData(int retCode, String retStr, byte[] retBytes) {
		this.retCode = retCode;
		this.retStr = retStr;
		this.retBytes = retBytes;
	}

	public int getRetCode() {
		return retCode;
	}

	public String getRetStr() {
		return retStr;
	}

	public byte[] getRetBytes() {
		return retBytes;
	}
}
