// Stand-in for the encryption machine's BJCCB service: the same device and key table as UmsCypSrv.
package com.hkrt.cyp01.service;

import com.hkrt.cyp.bean.RetData;
import com.hkrt.cyp.service.UmsCypSrv;

import java.security.GeneralSecurityException;

public class BJCCBCypSrv extends UmsCypSrv {
	public BJCCBCypSrv(String host, int port) {
		super(host, port);
	}

	public RetData BJCCBUpdateWorkKey(String vPosId, byte[] keyMsg) throws GeneralSecurityException {
		return UmsInputPkMk(vPosId, keyMsg);
	}

	/** retBytes: the PIN block's raw bytes. */
	public RetData BJCCBPinBlock(String termId, String vPosId, String pin, String cardNo)
			throws GeneralSecurityException {
		return Rt3DesEncryptPin(termId, vPosId, pin, cardNo);
	}

	public RetData BJCCBMac(String vPosId, byte[] data) throws GeneralSecurityException {
		return Rt3DesMac(vPosId, data);
	}

	public RetData BJCCBMacCHK(String vPosId, byte[] data, byte[] macHex) throws GeneralSecurityException {
		return Rt3DesMacChk(vPosId, data, macHex);
	}
}
