/*
 * Exposes encryption-device operations as static entry points that each check their string inputs,
 * build a fresh service object, make one device call and map the result. Every entry returns 0 on
 * success and 1 for an empty input, and on device failure returns 1, except Rt3DesInputPkMk, which
 * returns 2. The Init methods read host and port from the HkCypApi resource bundle and replace one
 * of four shared static service fields, which the calling entry then uses. A RetData code of 1
 * counts as success and its result is published through Etf.setChildValue. Any other code is
 * handed to chkRetCode, which only logs it.
 */
package com.mirevel;

import com.hkrt.cyp.bean.RetData;
import com.hkrt.cyp.service.UmsCypSrv;
import com.hkrt.cyp.util.ApiHex;
import com.hkrt.cyp01.service.BJCCBCypSrv;
import com.hkrt.cyp01.service.QdBankcommCypSrv;
import com.hkrt.cyp01.service.QdYlswCypSrv;

import java.util.ResourceBundle;

import javax.inject.Named;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;

public class TdHkPwd 
{
	/**
	 * Key index passed to every Gx* service call, so all of them work against the same index. It
	 * is the first argument everywhere except GxPinBlock, where it is second.
	 */
	static String gxghIdx="TdGxKIdx";
	static String rt3Idx="TdRt3Idx";
	static String umsIdx="TdUmsIdx";
	static String qdyIdx="TdQdyIdx";
	/**
	 * Shared service handle used by the Rt*, Gx*, Rt3Des* and Ums* entries. It is null until
	 * InitGx first runs, and each later InitGx call replaces it with a new instance.
	 */
	public static UmsCypSrv cp;
	/**
	 * Handle for the QdYlsw* entries, replaced by each InitQd call.
	 */
	public static QdYlswCypSrv qd;	
	/**
	 * Handle for the QdBANKCOMM* entries, replaced by each InitQdBank call.
	 */
	public static QdBankcommCypSrv qdbank;
	/**
	 * Handle for the BJCCB* entries, replaced by each InitBjCcb call.
	 */
	public static BJCCBCypSrv bjccb;
	
	/**
	 * Re-reads the HkCypApi bundle on every call and builds a new UmsCypSrv from its host and port
	 * keys. getBundle throws MissingResourceException if the bundle is absent, and parseInt throws
	 * NumberFormatException for a non-numeric port. Either exception aborts the calling entry
	 * before any device call is made.
	 */
	public static void InitGx(){
		//获取配置文件
	    ResourceBundle rb = ResourceBundle.getBundle("HkCypApi");
	    Log.info("读取配置文件成功");
	    cp = new UmsCypSrv(rb.getString("host"), Integer.parseInt(rb.getString("port")));
	    Log.info("连接加密机成功");
	}
	/**
	 * Same steps as InitGx, but fills qd. It reads the same host and port keys, so all four
	 * services are built against one configured address.
	 */
	public static void InitQd(){
		//获取配置文件
	    ResourceBundle rb = ResourceBundle.getBundle("HkCypApi");
	    Log.info("读取配置文件成功");
	    qd = new QdYlswCypSrv(rb.getString("host"), Integer.parseInt(rb.getString("port")));
	    Log.info("连接加密机成功");
	}
	
	/**
	 * Same steps as InitGx, but fills qdbank from the shared host and port.
	 */
	public static void InitQdBank() {
		 ResourceBundle rb = ResourceBundle.getBundle("HkCypApi");
		  Log.info("读取配置文件成功");
		  qdbank = new QdBankcommCypSrv(rb.getString("host"), 
			      Integer.parseInt(rb.getString("port")));
			    Log.info("连接加密机成功");
	}
	
	/**
	 * Same steps as InitGx, but fills bjccb from the shared host and port.
	 */
	public static void InitBjCcb(){
		 ResourceBundle rb = ResourceBundle.getBundle("HkCypApi");
		  Log.info("读取配置文件成功");
		  bjccb = new BJCCBCypSrv(rb.getString("host"), 
				      Integer.parseInt(rb.getString("port")));
				    Log.info("连接加密机成功");
	}
	
	/**
	 * Only logs: it maps a non-success service code to one error message and returns nothing, so
	 * each caller still chooses its own return value. The listed codes 0, 99, 98, 97, 32, 31, 11,
	 * 10, 9, 8, 7, 6 and 5 first log the raw code at info level. Any other code, for example 3,
	 * skips that info line and is logged once with the number in the message.
	 */
	public static void chkRetCode(int retCode){
		if(retCode == 0){
			Log.info("**************i=[%s]",retCode);
        	Log.error("交易失败!");
	    }else if(retCode == 99){
		   Log.info("**************i=[%s]",retCode);
	       Log.error("交易异常!");
	    }else if(retCode == 98){
		   Log.info("**************i=[%s]",retCode);
	       Log.error("校验RT时间戳失败!");
	    }else if(retCode == 97){
		   Log.info("**************i=[%s]",retCode);
		   Log.error("校验RT-MAC失败!");
	    }else if(retCode == 32){
		   Log.info("**************i=[%s]",retCode);
		   Log.error("加解密标志位提交错误!");
	    }else if (retCode == 31) {
		   Log.info("**************i=[%s]",retCode);
           Log.error("密钥标示错误!");
        }else if(retCode == 11){
           Log.info("**************i=[%s]",retCode);
           Log.error("MAC计算有误!");
        }else if (retCode == 10) {
     	   Log.info("**************i=[%s]",retCode);
           Log.error("转加密渠道主密钥丢失!");
        }else if (retCode == 9) {
     	   Log.info("**************i=[%s]",retCode);
           Log.error("PIN输入为NULL!");
        }else if(retCode == 8){
           Log.info("**************i=[%s]",retCode);
           Log.error("PIN输入长度有误!");
        }else if(retCode == 7){
           Log.info("**************i=[%s]",retCode);
           Log.error("MAC checkvalue 失败!");
        }else if(retCode == 6){
            Log.info("**************i=[%s]",retCode);
            Log.error("PIN计算有误!");
        }else if(retCode == 5){
           Log.info("**************i=[%s]",retCode);
           Log.error("Pin checkvalue 失败!");
        }else{
           // Fallback for codes without a dedicated message; the number itself is the only detail
           // logged.
           Log.error("加密机处理失败:[%s]",retCode);
        }	       
	}
	
	/**
	 * Checks keyNo, termId and keyVerify in that order and returns 1 at the first empty one;
	 * StringUtils.isEmpty treats null and "" alike. All checks run before InitGx, so a rejected
	 * call never builds a service. On success the service's RetStr is published under the name
	 * RetStr.
	 */
	@Named("RtSignIn")
	public static int RtSignIn(@Named("keyNo")String keyNo, 
							   @Named("termId")String termId, 
		                     @Named("keyVerify")String keyVerify) throws Exception
	{
		if(StringUtils.isEmpty(keyNo)){
			Log.error("终端卡密钥标示keyNo不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(termId)){
			Log.error("终端号termId不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(keyVerify)){
			Log.error("密钥验证码keyVerify不能为空!");
			return 1;
		}

		// InitGx must come before the cp call, because cp is null until the first Init, and this
		// line also replaces any earlier instance.
		InitGx();

		RetData rd = cp.RtSignIn(keyNo, termId, keyVerify);
		// Service code 1 is success. Any other value, including 0, goes to chkRetCode, and the
		// entry returns 1.
		if (rd.getRetCode() == 1){
			Etf.setChildValue("RetStr", rd.getRetStr());
			Log.info("签到成功,RetStr=[%s]",rd.getRetStr());
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
			return 1;
		}	
	}
	
	/**
	 * Same pattern as RtSignIn with termId as the only input; on success RetStr is published.
	 */
	@Named("RtSignOut")
	public static int RtSignOut(@Named("termId")String termId) throws Exception
	{
		if(StringUtils.isEmpty(termId)){
			Log.error("终端号不能为空!");
			return 1;
		}

		InitGx();
		RetData rd = cp.RtSignOut(termId);
		if (rd.getRetCode() == 1){
			Etf.setChildValue("RetStr", rd.getRetStr());
			Log.info("签退成功,RetStr=[%s]",rd.getRetStr());
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		}	
	}
	
	/**
	 * Verification only: on success nothing is stored, so callers learn the outcome from the
	 * return value alone.
	 */
	@Named("RtChkTimestamp")
	public static int RtChkTimestamp(@Named("termId")String termId,
			                      @Named("Timestamp")String Timestamp) throws Exception
	{
		if(StringUtils.isEmpty(termId)){
			Log.error("终端号不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(Timestamp)){
			Log.error("时间戳不能为空!");
			return 1;
		}

		InitGx();
		RetData rd = cp.RtChkTimestamp(termId,Timestamp);
		if (rd.getRetCode() == 1){
			Log.info("校验时间戳成功! [%s]", rd.getRetStr());
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		}                            
	}

	/**
	 * Sends ciphertext for the termId and publishes the returned string under the name Mac.
	 */
	@Named("RtMac")
	public static int RtMac(@Named("termId")String termId,
			                      @Named("ciphertext")String ciphertext) throws Exception
	{
		if(StringUtils.isEmpty(termId)){
			Log.error("终端号不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(ciphertext)){
			Log.error("密文信息不能为空!");
			return 1;
		}

		InitGx();
		RetData rd = cp.RtMac(termId,ciphertext);
		if (rd.getRetCode() == 1){
			Etf.setChildValue("Mac", rd.getRetStr());
			Log.info("计算MAC成功,Mac=[%s]",rd.getRetStr());
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		}                             
	}
	
	/**
	 * Three non-empty inputs are required, and all are checked before InitGx. As with
	 * RtChkTimestamp, success publishes nothing.
	 */
	@Named("RtChkMac")
	public static int RtChkMac(@Named("termId")String termId,
			                      @Named("ciphertext")String ciphertext,
			                      @Named("Mac")String Mac) throws Exception
	{
		if(StringUtils.isEmpty(termId)){
			Log.error("终端号不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(ciphertext)){
			Log.error("密文信息不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(Mac)){
			Log.error("Mac不能为空!");
			return 1;
		}

		InitGx();
		RetData rd = cp.RtChkMac(termId,ciphertext,Mac);
		if (rd.getRetCode() == 1){
			Log.info("检验Mac成功,返回:RetStr=[%s]",rd.getRetStr());
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		}                            
	}
		
	/**
	 * Publishes the decrypted string under plaintext. The success log does not include that value,
	 * unlike RtEncypt, which logs its output.
	 */
	@Named("RtDecypt")
	public static int RtDecypt(@Named("termId")String termId,
			                      @Named("ciphertext")String ciphertext) throws Exception
	{
		if(StringUtils.isEmpty(termId)){
			Log.error("终端号不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(ciphertext)){
			Log.error("密文信息不能为空!");
			return 1;
		}

		InitGx();
		RetData rd = cp.RtDecypt(termId,ciphertext);
		if (rd.getRetCode() == 1){
			Etf.setChildValue("plaintext", rd.getRetStr());
			Log.info("解密成功");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		}                            
	}
	
	/**
	 * Publishes the service's string result under ciphertext and also writes it to the info log.
	 */
	@Named("RtEncypt")
	public static int RtEncypt(@Named("termId")String termId,
			                      @Named("plaintext")String plaintext) throws Exception
	{
		if(StringUtils.isEmpty(termId)){
			Log.error("终端号不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(plaintext)){
			Log.error("明文信息不能为空!");
			return 1;
		}

		InitGx();
		RetData rd = cp.RtEncypt(termId,plaintext);
		if (rd.getRetCode() == 1){
			Etf.setChildValue("ciphertext", rd.getRetStr());
			Log.info("加密成功,密文:ciphertext=[%s]",rd.getRetStr());
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		}                            
	}
	
	/**
	 *国信-主密钥录入
	 * @param Mainkey
	 * @return
	 * @throws Exception
	 */
	@Named("GxInputMainKey")
	public static int GxInputMainKey(@Named("Mainkey")String Mainkey
                     ) throws Exception{
		// An empty Mainkey is rejected. The key is then sent with the shared gxghIdx index, and
		// success stores nothing in Etf.
		if(StringUtils.isEmpty(Mainkey)){
			Log.error("主密钥不能为空!");
			return 1;
		}
		InitGx();
		RetData rd = cp.GxInputMainKey(gxghIdx,Mainkey);
		if (rd.getRetCode() == 1){
			Log.info("主密钥录入成功!");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 
	}
	
	/**
	 * 国信--渠道pinKEY&Datakey录入
	 * @param pinKey
	 * @param dataKey
	 * @return
	 * @throws Exception
	 */
	@Named("GxInputPDKey")
	public static int GxInputPDKey(@Named("pinKey")String pinKey,
			                      @Named("dataKey")String dataKey) throws Exception
	{
		// Both keys are checked before InitGx, so one empty key means neither is sent. They go to
		// the service together with gxghIdx in a single call.
		if(StringUtils.isEmpty(pinKey)){
			Log.error("pin密钥不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(dataKey)){
			Log.error("数据密钥不能为空!");
			return 1;
		}

		InitGx();

		RetData rd = cp.GxInputPDKey(gxghIdx,pinKey,dataKey);
		if (rd.getRetCode() == 1){
			Log.info("渠道pinKey,Datakey录入成功!");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 	
	}
	
	/**
	 * 国信--加密PIN
	 * @param termId
	 * @param Pin
	 * @return
	 * @throws Exception
	 */
	@Named("GxPinBlock")
	public static int GxPinBlock(@Named("termId")String termId,
		                      @Named("Pin")String Pin) throws Exception
	{
		if(StringUtils.isEmpty(termId)){
			Log.error("终端号不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(Pin)){
			Log.error("Pin不能为空!");
			return 1;
		}

		InitGx();

		// The termId comes first and gxghIdx second, unlike the other Gx* calls where the index
		// leads.
		RetData rd = cp.GxPinBlock(termId,gxghIdx,Pin);
		if (rd.getRetCode() == 1){
			// The result arrives as bytes and is turned into a String with the platform default
			// charset. The same conversion is repeated for the log line.
			Etf.setChildValue("Pin", new String(rd.getRetBytes()));
			Log.info("加密后的Pin=[%s]",new String(rd.getRetBytes()));
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 
	}
	
	/**
	 * plaintext is turned into bytes with getBytes() in the default charset. The returned bytes
	 * are decoded the same way into ciphertext, so both conversions follow the JVM's default
	 * charset.
	 */
	@Named("GxEncypt")
	public static int GxEncypt(@Named("plaintext")String plaintext
			) throws Exception
	{
		if(StringUtils.isEmpty(plaintext)){
			Log.error("pin密钥不能为空!");
			return 1;
		}
		InitGx();
		RetData rd = cp.GxEncypt(gxghIdx,plaintext.getBytes());
		if (rd.getRetCode() == 1){
			Etf.setChildValue("ciphertext", new String(rd.getRetBytes()));
			Log.info("渠道加密成功!ciphertext=[%s]",new String(rd.getRetBytes()));
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 
	}
	
	/**
	 * The mirror of GxEncypt: ciphertext text is sent as default-charset bytes, and the reply is
	 * published as plaintext without being logged.
	 */
	@Named("GxDecypt")
	public static int GxDecypt(@Named("ciphertext")String ciphertext
                   ) throws Exception
	{
		if(StringUtils.isEmpty(ciphertext)){
			Log.error("密文不能为空!");
			return 1;
		}
		InitGx();
		RetData rd = cp.GxDecypt(gxghIdx,ciphertext.getBytes());
		if (rd.getRetCode() == 1){
			Etf.setChildValue("plaintext", new String(rd.getRetBytes()));
			Log.info("渠道解密成功!");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 
	}
	
	/**
	 * Same byte handling as GxEncypt, but uses the service's main-key encryption and publishes the
	 * result under the name MainKey.
	 */
	@Named("GxMKEncypt")
	public static int GxMKEncypt(@Named("plaintext")String plaintext 
                                        ) throws Exception
	{
		if(StringUtils.isEmpty(plaintext)){
			Log.error("原文不能为空!");
			return 1;
		}
		InitGx();
		RetData rd = cp.GxMKEncypt(gxghIdx,plaintext.getBytes());
		if (rd.getRetCode() == 1){
			Etf.setChildValue("MainKey", new String(rd.getRetBytes()));
			Log.info("MainKey加密成功!ciphertext=[%s]",new String(rd.getRetBytes()));
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 
	}
	
	/**
	 * Main-key counterpart of GxDecypt; it publishes the result under plaintext and does not log
	 * it.
	 */
	@Named("GxMKDecypt")
	public static int GxMKDecypt(@Named("ciphertext")String ciphertext
                                   ) throws Exception
	{
		if(StringUtils.isEmpty(ciphertext)){
			Log.error("原文不能为空!");
			return 1;
		}
		InitGx();
		RetData rd = cp.GxMKDecypt(gxghIdx,ciphertext.getBytes());
		if (rd.getRetCode() == 1){
			Etf.setChildValue("plaintext", new String(rd.getRetBytes()));
			Log.info("MainKey解密成功!");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 
	}
	
	
	
	/**
	 * Only MainKey is checked; vPosId is forwarded to cp as given. Success stores nothing in Etf.
	 */
	@Named("Rt3DesInputMainKey")
	public static int Rt3DesInputMainKey(@Named("vPosId")String vPosId,
			                            @Named("MainKey")String MainKey) throws Exception
	{
		if(StringUtils.isEmpty(MainKey)){
			Log.error("主密钥不能为空!");
			return 1;
		}

		InitGx();

		RetData rd = cp.Rt3DesInputMainKey(vPosId,MainKey);
		if (rd.getRetCode() == 1){
			Log.info("主密钥录入成功!");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 
	}
	
	/**
	 *付临门——PinKey&MacKey录入
	 * @param vPosId
	 * @param keyMsg
	 * @return
	 * @throws Exception
	 */
	@Named("Rt3DesInputPkMk")
	public static int Rt3DesInputPkMk(@Named("vPosId")String vPosId,
			                            @Named("keyMsg")String keyMsg) throws Exception
	{
		// A device failure here returns 2, not 1, so callers can tell it apart from an empty
		// keyMsg, which still returns 1. vPosId is forwarded without a check.
		if(StringUtils.isEmpty(keyMsg)){
			Log.error("付临门签到返回Key消息包不能为空!");
			return 1;
		}

		InitGx();

		// keyMsg is passed through ApiHex.fromString2Compress before the call, rather than
		// getBytes().
		RetData rd = cp.Rt3DesInputPkMk(vPosId,ApiHex.fromString2Compress(keyMsg));
		if (rd.getRetCode() == 1){
			Log.info("PinKey&MacKey录入成功!");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 2;
		} 
	}
	
	/**
	 * Checks termId, Pin and CardNo; vPosId is not checked. On success the service's string result
	 * is published under Pin, the same name as the input parameter.
	 */
	@Named("Rt3DesEncryptPin")
	public static int Rt3DesEncryptPin(@Named("termId")String termId,
			                            @Named("vPosId")String vPosId,
			                            @Named("Pin")String Pin,
			                            @Named("CardNo") String CardNo) throws Exception
	{
		if(StringUtils.isEmpty(termId)){
			Log.error("支付通终端号不能为空!");
			return 1;
		}
			
		if(StringUtils.isEmpty(Pin)){
			Log.error("支付通加密后的pin密文不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(CardNo)){
			Log.error("卡号不能为空!");
			return 1;
		}
				
		InitGx();

		RetData rd = cp.Rt3DesEncryptPin(termId,vPosId,Pin,CardNo);
		if (rd.getRetCode() == 1){
			Etf.setChildValue("Pin", rd.getRetStr());
			Log.info("付临门PIN转加密成功!");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 	 	
	}
	
	/**
	 * The message text becomes bytes through getBytes(), and the returned bytes are decoded with
	 * the default charset and published under Mac.
	 */
	@Named("Rt3DesMac")
	public static int Rt3DesMac(@Named("vPosId")String vPosId,
			                    @Named("mesage")String mesage) throws Exception
	{
		if(StringUtils.isEmpty(mesage)){
			Log.error("原数据不能为空!");
			return 1;
		}
		
		InitGx();		
		RetData rd = cp.Rt3DesMac(vPosId,mesage.getBytes());
		if (rd.getRetCode() == 1){
			Etf.setChildValue("Mac", new String(rd.getRetBytes()));
			Log.info("付临门计算MAC成功,MAC=[%s]",new String(rd.getRetBytes()));
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 	 
	}
	
	/**
	 * Both the message and Mac go to the service as raw getBytes() of their text, not through
	 * ApiHex, unlike UmsMacChk and the Qd* checks.
	 */
	@Named("Rt3DesMacChk")
	public static int Rt3DesMacChk(@Named("vPosId")String vPosId,
			                     @Named("mesage")String mesage,
			                     @Named("Mac")String Mac) throws Exception
	{
		if(StringUtils.isEmpty(mesage)){
			Log.error("原数据不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(Mac)){
			Log.error("Mac不能为空!");
			return 1;
		}
	
		InitGx();		
		RetData rd = cp.Rt3DesMacChk(vPosId,mesage.getBytes(),Mac.getBytes());
		if (rd.getRetCode() == 1){
			Log.info("MAC校验成功");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 	 
	}
	
	/**
	 * Unlike Rt3DesInputMainKey, vPosId must be non-empty here too before InitGx runs.
	 */
	@Named("UmsInputMainKey")
	public static int UmsInputMainKey(@Named("vPosId")String vPosId,
			                     @Named("Mainkey")String Mainkey) throws Exception
	{
		if(StringUtils.isEmpty(vPosId)){
			Log.error("密钥索引号不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(Mainkey)){
			Log.error("主密钥不能为空!");
			return 1;
		}
	
		InitGx();		
		RetData rd = cp.UmsInputMainKey(vPosId,Mainkey);
		if (rd.getRetCode() == 1){
			Log.info("银联商务主密钥录入成功!");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 	 
	}
	
	/**
	 * Same conversion of keyMsg through ApiHex as Rt3DesInputPkMk, but a device failure returns 1
	 * here rather than 2.
	 */
	@Named("UmsInputPkMk")
	public static int UmsInputPkMk(@Named("vPosId")String vPosId,
			                          @Named("keyMsg")String keyMsg) throws Exception
	{
		if(StringUtils.isEmpty(vPosId)){
			Log.error("密钥索引号不能为空!");
			return 1;
		}
				
		if(StringUtils.isEmpty(keyMsg)){
			Log.error("签到返回Key消息包不能为空!");
			return 1;
		}	
		
		InitGx();		
		RetData rd = cp.UmsInputPkMk(vPosId,ApiHex.fromString2Compress(keyMsg));
		if (rd.getRetCode() == 1){
			Log.info("银联商务PinKey&MacKey录入成功!");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 	 
	}
	
	/**
	 * All four inputs are required. Note that the service call takes vPosId before termId, the
	 * reverse of Rt3DesEncryptPin's call. The string result replaces the Pin value.
	 */
	@Named("UmsEncryptPin")
	public static int UmsEncryptPin(@Named("vPosId")String vPosId,
					     			@Named("termId")String termId,
					     			@Named("Pin")String Pin,
					     			@Named("CardNo")String CardNo) throws Exception
	{
		
		if(StringUtils.isEmpty(vPosId)){
			Log.error("密钥索引号不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(termId)){
			Log.error("支付通终端号不能为空!");
			return 1;
		}
			
		if(StringUtils.isEmpty(Pin)){
			Log.error("支付通加密后的pin密文不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(CardNo)){
			Log.error("卡号不能为空!");
			return 1;
		}	
		
		InitGx();
		RetData rd = cp.UmsEncryptPin(vPosId,termId,Pin,CardNo);
		if (rd.getRetCode() == 1){
			Etf.setChildValue("Pin", rd.getRetStr());
			Log.info("银联商务PIN转加密成功!");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 	 
	}
	
	/**
	 * mesage is not the data itself but the key for a stored value: Msg.getTmp(mesage) is cast to
	 * byte[], so a value of another type throws ClassCastException. If the lookup yields null,
	 * SubBytes throws NullPointerException. The sliced bytes are MACed with cp.Rt3DesMac, the same
	 * call Rt3DesMac uses.
	 */
	@Named("UmsMac")
	public static int UmsMac(@Named("vPosId")String vPosId,
					          @Named("mesage")String mesage,
					          @Named("begtar")int begtar,
					          @Named("endtar")int endtar) throws Exception
	{
			if(StringUtils.isEmpty(vPosId)){
				Log.error("密钥索引号不能为空!");
				return 1;
			}
		
			if(StringUtils.isEmpty(mesage)){
				Log.error("原数据不能为空!");
				return 1;
			}
			
			byte sourcebyte[] = (byte[])Msg.getTmp(mesage);
			// begtar bytes are dropped from the front and endtar bytes from the end. For example,
			// 30 bytes with begtar 2 and endtar 8 leaves the 20 bytes at indices 2 through 21.
			byte tarbyte[] = SubBytes(sourcebyte,begtar,endtar);
			InitGx();		
			RetData rd = cp.Rt3DesMac(vPosId,tarbyte);
			if (rd.getRetCode() == 1){
				Etf.setChildValue("Mac", new String(rd.getRetBytes()));
				Log.info("银联商务计算MAC成功,MAC=[%s]",new String(rd.getRetBytes()));
				return 0;
			}else{
				chkRetCode(rd.getRetCode());
	            return 1;
			} 	 		
	}
	
	 // 截取 pos 开始、去掉末尾 len 个字节后的部分
	 public static byte[] SubBytes( byte[] args,int pos,  int len) 
	    { 
 	      // len is reused: on entry it is the number of bytes to drop from the end, and after this
 	      // line it is the number to keep. For example, 20 bytes with pos 4 and len 6 gives 20-6-4
 	      // = 10, copying indices 4 to 13. If pos plus the original len equals the array length,
 	      // the result is an empty array. If the sum is larger, len becomes negative and new
 	      // byte[] throws NegativeArraySizeException.
 	      len=args.length-len-pos;
 	      byte[] dest = new byte[len]; 
	 	  // A negative pos makes arraycopy throw IndexOutOfBoundsException, because it reads from
	 	  // args starting at pos.
	 	  System.arraycopy(args, pos, dest, 0, len); 
	      return dest;
	     } 
	
	/**
	 * Unlike UmsMac, mesage here is the data text itself, not a Msg key. Both it and Mac are
	 * converted with ApiHex.fromString2Compress before the check.
	 */
	@Named("UmsMacChk")
	public static int UmsMacChk(@Named("vPosId")String vPosId,
					            @Named("mesage")String mesage,
					            @Named("Mac")String Mac) throws Exception
	{
		if(StringUtils.isEmpty(vPosId)){
			Log.error("密钥索引号不能为空!");
			return 1;
		}
	
		if(StringUtils.isEmpty(mesage)){
			Log.error("原数据不能为空!");
			return 1;
		}
		
		if(StringUtils.isEmpty(Mac)){
			Log.error("Mac不能为空!");
			return 1;
		}
	
		InitGx();		
		RetData rd = cp.UmsMacChk(vPosId,ApiHex.fromString2Compress(mesage),ApiHex.fromString2Compress(Mac));
		if (rd.getRetCode() == 1){
			Log.info("银联商务MAC校验成功");
			return 0;
		}else{
			chkRetCode(rd.getRetCode());
            return 1;
		} 	 		
	}
	
	/**
	 * Same keyMsg handling as UmsInputPkMk, but it builds and uses qd through InitQd. It logs the
	 * same success text.
	 */
	@Named("QdYlswUpdateWorkKey")
		public static int QdYlswUpdateWorkKey(@Named("vPosId")String vPosId,
						          @Named("keyMsg")String keyMsg) throws Exception
		{
			if(StringUtils.isEmpty(vPosId)){
				Log.error("密钥索引号不能为空!");
				return 1;
			}
			
			if(StringUtils.isEmpty(keyMsg)){
				Log.error("签到返回Key消息包不能为空!");
				return 1;
			}		
			
			InitQd();		
			RetData rd = qd.QdYlswUpdateWorkKey(vPosId,ApiHex.fromString2Compress(keyMsg));
			if (rd.getRetCode() == 1){
				Log.info("银联商务PinKey&MacKey录入成功!");
				return 0;
			}else{
				chkRetCode(rd.getRetCode());
	            return 1;
			} 		
	}
		
		/**
		 * Unlike the Ums and Rt3Des PIN entries, the result bytes are hex-encoded with
		 * Hex.encodeHexString, giving two lowercase characters per byte. For example, bytes 0x0A
		 * and 0xF3 are stored as "0af3".
		 */
		@Named("QdYlswPinBlock")
	    public static int QdYlswPinBlock(@Named("termId")String termId,
						     			@Named("vPosId")String vPosId,
						     			@Named("Pin")String Pin,
						     			@Named("CardNo")String CardNo) throws Exception
	    {
		    if(StringUtils.isEmpty(termId)){
			    Log.error("支付通终端号不能为空!");
			    return 1;
		    }
		    
		
		    if(StringUtils.isEmpty(vPosId)){
			    Log.error("密钥索引号不能为空!");
			    return 1;
		    }
			
		    if(StringUtils.isEmpty(Pin)){
			    Log.error("支付通加密后的pin密文不能为空!");
			    return 1;
		    }
			
		    if(StringUtils.isEmpty(CardNo)){
		    	Log.error("卡号不能为空!");
		    	return 1;
		    }
		
		    InitQd();
		    RetData rd = qd.QdYlswPinBlock(termId,vPosId,Pin,CardNo);
		    if (rd.getRetCode() == 1){
		    	Etf.setChildValue("Pin", Hex.encodeHexString(rd.getRetBytes()));
		    	Log.info("银联商务PIN转加密成功!");
		    	return 0;
		    }else{
		    	chkRetCode(rd.getRetCode());
		    	return 1;
		    } 	 	
       }
	   
	   /**
	    * Same Msg lookup and SubBytes slicing as UmsMac, but the MAC is computed by qd and the
	    * returned bytes are decoded as a default-charset String.
	    */
	   @Named("QdYlswMac")
		public static int QdYlswMac(@Named("vPosId")String vPosId,
						          @Named("mesage")String mesage,
						          @Named("begtar")int begtar,
						          @Named("endtar")int endtar) throws Exception
		{
				if(StringUtils.isEmpty(vPosId)){
					Log.error("密钥索引号不能为空!");
					return 1;
				}
			
				if(StringUtils.isEmpty(mesage)){
					Log.error("原数据不能为空!");
					return 1;
				}
				
				byte sourcebyte[] = (byte[])Msg.getTmp(mesage);
				byte tarbyte[] = SubBytes(sourcebyte,begtar,endtar);
				InitQd();		
				RetData rd = qd.QdYlswMac(vPosId,tarbyte);
				if (rd.getRetCode() == 1){
					Etf.setChildValue("Mac", new String(rd.getRetBytes()));
					Log.info("银联商务计算MAC成功,MAC=[%s]",new String(rd.getRetBytes()));
					return 0;
				}else{
					chkRetCode(rd.getRetCode());
		            return 1;
				} 	 		
		   }
		   
		   
		   /**
		    * Both inputs are converted with ApiHex before reaching qd.QdylswChkMac. Success only
		    * logs.
		    */
		   @Named("QdYlswChkMac")
			public static int QdYlswChkMac(@Named("vPosId")String vPosId,
							            @Named("mesage")String mesage,
							            @Named("Mac")String Mac) throws Exception
			{
				if(StringUtils.isEmpty(vPosId)){
					Log.error("密钥索引号不能为空!");
					return 1;
				}
			
				if(StringUtils.isEmpty(mesage)){
					Log.error("原数据不能为空!");
					return 1;
				}
				
				if(StringUtils.isEmpty(Mac)){
					Log.error("Mac不能为空!");
					return 1;
				}
			
				InitQd();		
				RetData rd = qd.QdylswChkMac(vPosId,ApiHex.fromString2Compress(mesage),ApiHex.fromString2Compress(Mac));
				if (rd.getRetCode() == 1){
					Log.info("银联商务MAC校验成功");
					return 0;
				}else{
					chkRetCode(rd.getRetCode());
		            return 1;
				} 	 	
				
				
			}   
		   
		   /**
		    * QdYlswUpdateWorkKey's flow on the qdbank service, built by InitQdBank; the same
		    * success text is logged.
		    */
		   @Named("QdBANKCOMMUpdateWorkKey")
			public static int QdBANKCOMMUpdateWorkKey(@Named("vPosId")String vPosId,
							          @Named("keyMsg")String keyMsg) throws Exception
			{
				if(StringUtils.isEmpty(vPosId)){
					Log.error("密钥索引号不能为空!");
					return 1;
				}
				
				if(StringUtils.isEmpty(keyMsg)){
					Log.error("签到返回Key消息包不能为空!");
					return 1;
				}		
				
				InitQdBank();		
				RetData rd = qdbank.QdBANKCOMMUpdateWorkKey(vPosId,ApiHex.fromString2Compress(keyMsg));
				if (rd.getRetCode() == 1){
					Log.info("银联商务PinKey&MacKey录入成功!");
					return 0;
				}else{
					chkRetCode(rd.getRetCode());
		            return 1;
				} 		
		}
			
			/**
			 * Same checks and lowercase hex encoding of the result bytes as QdYlswPinBlock, using
			 * qdbank.
			 */
			@Named("QdBANKCOMMPinBlock")
		    public static int QdBANKCOMMPinBlock(@Named("termId")String termId,
							     			@Named("vPosId")String vPosId,
							     			@Named("Pin")String Pin,
							     			@Named("CardNo")String CardNo) throws Exception
		    {
			    if(StringUtils.isEmpty(termId)){
				    Log.error("支付通终端号不能为空!");
				    return 1;
			    }
			    
			
			    if(StringUtils.isEmpty(vPosId)){
				    Log.error("密钥索引号不能为空!");
				    return 1;
			    }
				
			    if(StringUtils.isEmpty(Pin)){
				    Log.error("支付通加密后的pin密文不能为空!");
				    return 1;
			    }
				
			    if(StringUtils.isEmpty(CardNo)){
			    	Log.error("卡号不能为空!");
			    	return 1;
			    }
			
			    InitQdBank();
			    RetData rd = qdbank.QdBANKCOMMPinBlock(termId,vPosId,Pin,CardNo);
			    if (rd.getRetCode() == 1){
			    	Etf.setChildValue("Pin", Hex.encodeHexString(rd.getRetBytes()));
			    	Log.info("银联商务PIN转加密成功!");
			    	return 0;
			    }else{
			    	chkRetCode(rd.getRetCode());
			    	return 1;
			    } 	 	
	       }
		   
		   /**
		    * Same stored-bytes lookup and slicing as UmsMac, so the same ClassCastException and
		    * SubBytes edge cases apply; the MAC comes from qdbank.
		    */
		   @Named("QdBANKCOMMMac")
			public static int QdBANKCOMMMac(@Named("vPosId")String vPosId,
							          @Named("mesage")String mesage,
							          @Named("begtar")int begtar,
							          @Named("endtar")int endtar) throws Exception
			{
					if(StringUtils.isEmpty(vPosId)){
						Log.error("密钥索引号不能为空!");
						return 1;
					}
				
					if(StringUtils.isEmpty(mesage)){
						Log.error("原数据不能为空!");
						return 1;
					}
					
					byte sourcebyte[] = (byte[])Msg.getTmp(mesage);
					byte tarbyte[] = SubBytes(sourcebyte,begtar,endtar);
					InitQdBank();		
					RetData rd = qdbank.QdBANKCOMMMac(vPosId,tarbyte);
					if (rd.getRetCode() == 1){
						Etf.setChildValue("Mac", new String(rd.getRetBytes()));
						Log.info("银联商务计算MAC成功,MAC=[%s]",new String(rd.getRetBytes()));
						return 0;
					}else{
						chkRetCode(rd.getRetCode());
			            return 1;
					} 	 		
			   }
			   
			   
			   /**
			    * Mirrors QdYlswChkMac on qdbank, with mesage and Mac both converted through
			    * ApiHex.
			    */
			   @Named("QdBANKCOMMMacChk")
				public static int QdBANKCOMMMacChk(@Named("vPosId")String vPosId,
								            @Named("mesage")String mesage,
								            @Named("Mac")String Mac) throws Exception
				{
					if(StringUtils.isEmpty(vPosId)){
						Log.error("密钥索引号不能为空!");
						return 1;
					}
				
					if(StringUtils.isEmpty(mesage)){
						Log.error("原数据不能为空!");
						return 1;
					}
					
					if(StringUtils.isEmpty(Mac)){
						Log.error("Mac不能为空!");
						return 1;
					}
				
					InitQdBank();		
					RetData rd = qdbank.QdBANKCOMMMacChk(vPosId,ApiHex.fromString2Compress(mesage),ApiHex.fromString2Compress(Mac));
					if (rd.getRetCode() == 1){
						Log.info("银联商务MAC校验成功");
						return 0;
					}else{
						chkRetCode(rd.getRetCode());
			            return 1;
					} 	 	
					
					
				}   
			   
			   /**
			    * Work-key update on the bjccb service built by InitBjCcb; keyMsg goes through
			    * ApiHex like the other UpdateWorkKey entries.
			    */
			   @Named("BJCCBUpdateWorkKey")
				public static int BJCCBUpdateWorkKey(@Named("vPosId")String vPosId,
								          @Named("keyMsg")String keyMsg) throws Exception
				{
					if(StringUtils.isEmpty(vPosId)){
						Log.error("密钥索引号不能为空!");
						return 1;
					}
					
					if(StringUtils.isEmpty(keyMsg)){
						Log.error("签到返回Key消息包不能为空!");
						return 1;
					}		
					
					InitBjCcb();		
					RetData rd = bjccb.BJCCBUpdateWorkKey(vPosId,ApiHex.fromString2Compress(keyMsg));
					if (rd.getRetCode() == 1){
						Log.info("银联商务PinKey&MacKey录入成功!");
						return 0;
					}else{
						chkRetCode(rd.getRetCode());
			            return 1;
					} 		
			}
				
				/**
				 * Same four required inputs and hex encoding of the result bytes as
				 * QdYlswPinBlock, using bjccb.
				 */
				@Named("BJCCBPinBlock")
			    public static int BJCCBPinBlock(@Named("termId")String termId,
								     			@Named("vPosId")String vPosId,
								     			@Named("Pin")String Pin,
								     			@Named("CardNo")String CardNo) throws Exception
			    {
				    if(StringUtils.isEmpty(termId)){
					    Log.error("支付通终端号不能为空!");
					    return 1;
				    }
				    
				
				    if(StringUtils.isEmpty(vPosId)){
					    Log.error("密钥索引号不能为空!");
					    return 1;
				    }
					
				    if(StringUtils.isEmpty(Pin)){
					    Log.error("支付通加密后的pin密文不能为空!");
					    return 1;
				    }
					
				    if(StringUtils.isEmpty(CardNo)){
				    	Log.error("卡号不能为空!");
				    	return 1;
				    }
				
				    InitBjCcb();
				    RetData rd = bjccb.BJCCBPinBlock(termId,vPosId,Pin,CardNo);
				    if (rd.getRetCode() == 1){
				    	Etf.setChildValue("Pin", Hex.encodeHexString(rd.getRetBytes()));
				    	Log.info("银联商务PIN转加密成功!");
				    	return 0;
				    }else{
				    	chkRetCode(rd.getRetCode());
				    	return 1;
				    } 	 	
		       }
		       
		       /**
		        * Same Msg lookup and SubBytes slicing as UmsMac; the MAC from bjccb is decoded as
		        * a default-charset String and published under Mac.
		        */
		       @Named("BJCCBMac")
				public static int BJCCBMac(@Named("vPosId")String vPosId,
								          @Named("mesage")String mesage,
								          @Named("begtar")int begtar,
								          @Named("endtar")int endtar) throws Exception
				{
						if(StringUtils.isEmpty(vPosId)){
							Log.error("密钥索引号不能为空!");
							return 1;
						}
					
						if(StringUtils.isEmpty(mesage)){
							Log.error("原数据不能为空!");
							return 1;
						}
						
						byte sourcebyte[] = (byte[])Msg.getTmp(mesage);
						byte tarbyte[] = SubBytes(sourcebyte,begtar,endtar);
						InitBjCcb();		
						RetData rd = bjccb.BJCCBMac(vPosId,tarbyte);
						if (rd.getRetCode() == 1){
							Etf.setChildValue("Mac", new String(rd.getRetBytes()));
							Log.info("银联商务计算MAC成功,MAC=[%s]",new String(rd.getRetBytes()));
							return 0;
						}else{
							chkRetCode(rd.getRetCode());
				            return 1;
						} 	 		
			   }
			   
			   /**
			    * Unlike the Qd* and Ums checks, mesage and Mac go to bjccb as getBytes() of their
			    * text, as in Rt3DesMacChk, not through ApiHex.
			    */
			   @Named("BJCCBMacCHK")
				public static int BJCCBMacCHK(@Named("vPosId")String vPosId,
								            @Named("mesage")String mesage,
								            @Named("Mac")String Mac) throws Exception
				{
					if(StringUtils.isEmpty(vPosId)){
						Log.error("密钥索引号不能为空!");
						return 1;
					}
				
					if(StringUtils.isEmpty(mesage)){
						Log.error("原数据不能为空!");
						return 1;
					}
					
					if(StringUtils.isEmpty(Mac)){
						Log.error("Mac不能为空!");
						return 1;
					}
				
					InitBjCcb();		
					RetData rd = bjccb.BJCCBMacCHK(vPosId,mesage.getBytes(),Mac.getBytes());
					if (rd.getRetCode() == 1){
						Log.info("银联商务MAC校验成功");
						return 0;
					}else{
						chkRetCode(rd.getRetCode());
			            return 1;
					} 	 	
			   }
}
