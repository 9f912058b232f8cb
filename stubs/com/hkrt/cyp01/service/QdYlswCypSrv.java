// Stand-in for the encryption machine's QdYlsw service: the same device and key table as UmsCypSrv.
package com.hkrt.cyp01.service;

import com.hkrt.cyp.bean.RetData;
import com.hkrt.cyp.service.UmsCypSrv;

import java.security.GeneralSecurityException;

public class QdYlswCypSrv extends UmsCypSrv {
	public QdYlswCypSrv(String host, int port) {
		super(host, port);
	}

	public RetData QdYlswUpdateWorkKey(String vPosId, byte[] keyMsg) throws GeneralSecurityException {
		return UmsInputPkMk(vPosId, keyMsg);
	}

	/** retBytes: the PIN block's raw bytes. */
	public RetData QdYlswPinBlock(String termId, String vPosId, String pin, String cardNo)
			throws GeneralSecurityException {
		return Rt3DesEncryptPin(termId, vPosId, pin, cardNo);
	}

	public RetData QdYlswMac(String vPosId, byte[] data) throws GeneralSecurityException {
		return Rt3DesMac(vPosId, data);
	}

	public RetData QdylswChkMac(String vPosId, byte[] data, byte[] mac) throws GeneralSecurityException {
		return UmsMacChk(vPosId, data, mac);
	}
}
