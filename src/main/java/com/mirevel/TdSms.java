/*
 * Exposes static operations, each registered under a @Named name, that send mail over SMTP with
 * JavaMail and drive an SMS account through a client from SingletonClient. Every method first
 * rejects null or empty required inputs by logging and returning 1, before any network work. The
 * mail methods pick an SMTP host, build the message, connect with the sender address and password,
 * send, and close the transport in a finally block. The SMS methods get a client for the serial
 * number and key, call one client operation, and turn its result into 0 for success or a logged
 * non-zero code. The class keeps no state between calls.
 */
package com.mirevel;

import cn.emay.sdk.client.api.Client;

import java.util.Date;
import java.util.Properties;

import javax.inject.Named;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import mirevel.annotations.Optional;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

/**
 * All members are static and there are no fields, so each call works only from its own arguments.
 */
public class TdSms {
	
	/**
	 * Sends a plain-text mail. It returns 0 on success, 1 when a required field is empty, and -1
	 * when building, connecting or sending throws.
	 */
	@Named("TdMailSend")
	public static int TdMailSend(
			@Named("EmFrom") String  EmFrom,
			@Named("EmPwd")  String  EmPwd,
			@Named("EmSmtp") @Optional String  EmSmtp,
			@Named("EmTo")   String  EmTo,
			@Named("EmTitle")String  EmTitle , 
			@Named("EmText") String  EmText  ){
		// The checks run in parameter order and the first empty one wins; StringUtils.isEmpty
		// treats null and "" as empty, but a string of spaces passes, so an EmText of " " is still
		// sent.
		if ( StringUtils.isEmpty(EmFrom) ){Log.error("发件人不能为空!");return(1);}
		if ( StringUtils.isEmpty(EmPwd) ){Log.error("发件人密码不能为空!");return(1);}
		if ( StringUtils.isEmpty(EmTo) ){Log.error("收件人不能为空!");return(1);}
		if ( StringUtils.isEmpty(EmTitle) ){Log.error("email主题不能为空!");return(1);}
		if ( StringUtils.isEmpty(EmText) ){Log.error("email内容不能为空!");return(1);}
		
        Properties props = new Properties();
        // Passing null as the authenticator means the credentials come only from the connect call
        // further down.
        Session sendMailSession = Session.getInstance(props, null);
        // This uses the same derivation as the registration mail: the text after the first "@",
        // prefixed with "smtp.". Without an "@", the whole address is used.
        if ( StringUtils.isEmpty(EmSmtp)) {
			/**
			 * —–若未指定smtp服务器，按发件人邮箱域名取"smtp."+域名—–— 
			 */
        	EmSmtp = "smtp."+ EmFrom.substring((EmFrom.indexOf("@")+1), EmFrom.length());
		}
		/**
		 * —–指定邮件服务器—–—— 
		 */
		props.put("mail.smtp.host", EmSmtp);
		
		/**
		 * ----true时验证发件人用户名密码是否正确。-----—
		 */
        props.put("mail.smtp.auth","true");
        Message newMessage = new MimeMessage(sendMailSession);
        try { 
			/**
			 * —设置发件人
			 */
        	newMessage.setFrom(new InternetAddress(EmFrom));
			/**
			 * —设置收件人
			 */
        	newMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(EmTo));
			/**
			 * —设置邮件标题
			 */
        	newMessage.setSubject(EmTitle);
			/**
			 * —–设置发送日期
			 */
        	newMessage.setSentDate(new Date());
			/**
			 * —设置邮件内容
			 */
        	newMessage.setText(EmText);
			/**
			 * —发送邮件
			 */
        	Transport transport = sendMailSession.getTransport("smtp");
        	// The host, user and password are all passed to connect, so the SMTP login is the full
        	// EmFrom address.
        	transport.connect(EmSmtp, EmFrom, EmPwd);
        	// The inner finally closes the transport even when sendMessage throws; that exception
        	// still reaches the outer catch, which turns it into -1.
        	try {
        		transport.sendMessage(newMessage, newMessage.getAllRecipients());
        	} finally {
        		transport.close();
        	}
        	Log.error("email发送成功!");
        	return(0);  
            
        } catch (Exception ex) {
        	// The caught exception is not logged, so a -1 result carries only this message.
        	Log.error("email发送失败!");
        	return(-1);  
        }
	}
	
	/**
	 * Callers find this method by the name in the annotation, not by the Java method name. It
	 * returns 0 on success and 1 for both empty input and a send failure.
	 */
	@Named("TdRegMailSendKK")
	/*注册邮件发送*/
	public static int TdRegMailSend(
			@Named("EmFrom") String  EmFrom,
			@Named("EmPwd")  String  EmPwd,
			@Named("EmSmtp") @Optional String  EmSmtp,
			@Named("EmTo")   String  EmTo,
			@Named("EmTitle")String  EmTitle,
			@Named("EmResAddr") String  EmResAddr,//html 页面资源文件
			@Named("UserNam") String  UserNam,
			@Named("UserId") String  UserId,
			@Named("ValUrl") String  ValUrl,
			@Named("XykUrl") @Optional String  XykUrl,
			@Named("SdrUrl") @Optional String  SdrUrl,  
			@Named("HkkpUrl") @Optional String  HkkpUrl   ){
		
		// Seven fields are required and are checked in this order. A failed check returns 1, the
		// same code as a failed send, so a caller cannot tell the two apart from the result.
		if ( StringUtils.isEmpty(EmFrom) ){
			Log.error("发件人 (EmFrom)不能为空!");
			return(1);
		}
		
		if ( StringUtils.isEmpty(EmPwd) ){
			Log.error("发件人密码(EmPwd)不能为空!");
			return(1);
		}
		if ( StringUtils.isEmpty(EmTo) ){
			Log.error("收件人(EmTo)不能为空!");
			return(1);
		}
		if ( StringUtils.isEmpty(EmTitle) ){
			Log.error("标题(EmTitle)不能为空!");
			return(1);
		}
		if ( StringUtils.isEmpty(EmResAddr) ){
			Log.error("html页面引用资源的地址(EmResAddr)不能为空!");
			return(1);
		}
		
		if ( StringUtils.isEmpty(UserNam) ){
			Log.error("用户姓名(UserNam)不能为空!");
			return(1);
		}
		if ( StringUtils.isEmpty(UserId) ){
			Log.error("账户(UserId)不能为空!");
			return(1);
		}
		
		/**
		 * ---------若未指定smtp服务器，按发件人邮箱域名取"smtp."+域名---—
		 */
		if ( StringUtils.isEmpty(EmSmtp)){
			EmSmtp = "smtp."+ EmFrom.substring((EmFrom.indexOf("@")+1), EmFrom.length());
		}
		
		// The chosen host is logged before connecting, so a derived name that does not resolve can
		// be seen in the log.
		Log.info("发件人smtp为:[%s]",EmSmtp);
		Properties props = new Properties();
		/**
		 * --------指定邮件服务器---—
		 */
		props.put("mail.smtp.host", EmSmtp);
		/**
		 * ----true时验证发件人用户名密码是否正确。-----—
		 */
		props.put("mail.smtp.auth", "true");
		// JavaMail closes the connection without waiting for the server's reply to QUIT.
		props.put("mail.smtp.quitwait","false");
		// No authenticator is given; the user and password are supplied directly to
		// transport.connect.
		Session session=Session.getInstance(props);
		// The JavaMail protocol trace for every send is printed to standard output.
		session.setDebug(true);
		
		try {
			MimeMessage message = new MimeMessage(session);
			/**
			 * --------设置发送人地址---------—
			 */
			message.setFrom(new InternetAddress(EmFrom));
			/**
			 * ---设置收件人---
			 */
			message.setRecipient(Message.RecipientType.TO,new InternetAddress(EmTo));
			
			/**
			 * ----------主题---------------— 
			 */
			message.setSubject(EmTitle);
			
			/**
			 * -------------设置发送日期----------
			 */
			message.setSentDate(new Date());
			
			
			// The multipart holds a single HTML part with no attachments, so images are loaded by
			// the mail reader from the EmResAddr base address when the message is opened.
			Multipart mp = new MimeMultipart();
			MimeBodyPart mbp = new MimeBodyPart();
			
			String transSpacOne = "&nbsp;";
			// transSpacSeven is 2+2+2+1 = 7 entities, and SpecialSpacing is 7+2 = 9, used to
			// indent each line of text.
			String transSpacTwo = transSpacOne+transSpacOne;
			String transSpacSeven =transSpacTwo+transSpacTwo+transSpacTwo+transSpacOne;
			String SpecialSpacing = transSpacSeven+transSpacTwo;
			
			// The whole XHTML document is built as one string before any of it is set on the part.
			StringBuffer mailCtx = new StringBuffer();
			mailCtx.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
			mailCtx.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
			mailCtx.append("<head><style>body,div,table,td{margin:0px;padding:0px;}");
			mailCtx.append(";body{text-align:center;};</style></head>");
			mailCtx.append("<body>");
			// EmResAddr is joined as-is in front of "/img/...". A base address ending in "/"
			// therefore yields a path with "//".
			mailCtx.append("<div id=\"youxiangsan\" style=\"background:url("+EmResAddr+"/img/denglu/mima/youxbj_05.gif) no-repeat;");
			mailCtx.append(" width:658px;min-height:500px;_height:500px;");
			mailCtx.append(" margin:0 auto; margin-top:20px; color:#484848; padding-top:66px;");
			mailCtx.append("text-align:left;\">");
			mailCtx.append("<div style=\"text-align:right; padding-right:14px\">");
			mailCtx.append("<a href=\"http://www.portal.example\" target=\"_blank\">");
			mailCtx.append("<img style=\"border:0; \" src=\""+EmResAddr+"/img/logo.gif\" />");
			mailCtx.append("</a>");
			mailCtx.append("</div>");
			mailCtx.append("<div>");
			mailCtx.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
			// Empty 32-pixel rows alternate with 30-pixel text rows to space out the lines. Each
			// text row has a second cell holding a single &nbsp;.
			mailCtx.append("<tr height=\"32\"></tr>");
			// UserNam is HTML-escaped so that markup in a name is shown as text inside the message
			// body.
			mailCtx.append("<tr><td height=\"30\"><strong style=\"font-size:14px\">"+SpecialSpacing+"亲爱的用户（"+StringEscapeUtils.escapeHtml(UserNam)+"）：</strong></td><td height=\"30\">&nbsp;</td></tr>");
			mailCtx.append("<tr height=\"32\"></tr>");
			mailCtx.append("<tr><td height=\"30\"><strong style=\"font-size:14px\">"+SpecialSpacing+"欢迎您加入亮点会员！</strong></td><td height=\"30\">&nbsp;</td></tr>");	
			mailCtx.append("<tr height=\"32\"></tr>");	
			mailCtx.append("<tr><td height=\"30\"><strong style=\"font-size:14px\">"+SpecialSpacing+"亮点会员是专门为用户提供的会员制服务，我们将以提高您的企业效益为目标，持续的为您提供多</strong></td><td height=\"30\">&nbsp;</td></tr>");	
			mailCtx.append("<tr height=\"32\"></tr>");	
			mailCtx.append("<tr><td height=\"30\"><strong style=\"font-size:14px\">"+SpecialSpacing+"样化的服务。您的身份是亮点会员1级，拥有贡献度0，享受一下权益：</strong></td><td height=\"30\">&nbsp;</td></tr>");	
			mailCtx.append("<tr height=\"32\"></tr>");	
			mailCtx.append("<tr><td height=\"30\"><strong style=\"font-size:14px\">"+SpecialSpacing+"XXXXXXXXXXX</strong></td><td height=\"30\">&nbsp;</td></tr>");
			mailCtx.append("<tr height=\"32\"></tr>");	
			mailCtx.append("<tr><td height=\"30\"><strong style=\"font-size:14px\">"+SpecialSpacing+"XXXXXXXXXXX</strong></td><td height=\"30\">&nbsp;</td></tr>");
			mailCtx.append("<tr height=\"32\"></tr>");	
			mailCtx.append("<tr><td height=\"30\"><strong style=\"font-size:14px\">"+SpecialSpacing+"您可以通过使用亮点移动终端刷卡消费，快速积累贡献度，提高等级享受更多权益\t。</strong></td><td height=\"30\">&nbsp;</td></tr>");		
			mailCtx.append("</table>");
			mailCtx.append("</div>");
			mailCtx.append("</div>");
			mailCtx.append("</body>");
			mailCtx.append("</html>");
			
			// The charset is declared here so the Chinese text in the body is sent as UTF-8.
			mbp.setContent(mailCtx.toString(), "text/html;charset=UTF-8");
			 
			// The part must be added to the multipart before the multipart becomes the message
			// content.
			mp.addBodyPart(mbp);
			 
			message.setContent(mp);
			 
			// sendMessage, unlike Transport.send, does not call saveChanges. The headers that
			// follow from the multipart content are therefore set here, before sending.
			message.saveChanges();
			 
			// The same host, sender and password as the plain-text method are used for the SMTP
			// login.
			Transport transport = session.getTransport("smtp");
			transport.connect(EmSmtp, EmFrom, EmPwd);
			// The transport is closed whether or not sendMessage throws; a failure then reaches
			// the catch below.
			try {
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				transport.close();
			}
			Log.info("支付通账户验证邮件发送成功!");
			
			return(0);  
		} catch (Exception e) {
			Log.error("支付通账户验证邮件发送失败!");
			// Unlike the plain-text method, this prints the exception's stack trace to standard
			// error next to the log line.
			e.printStackTrace();
			return(1);
		} 
	}
	
	/**
	 * Sends one SMS to a single number. It returns 0 only when the client returns 0, and 1 for any
	 * other code or empty input. Exceptions from the client propagate to the caller.
	 */
	@Named("TdMsgSend")
	public static int TdMsgSend(
			@Named("softwareSerialNo") String Sn,//序列号
			@Named("smspassword") String Key,    //key
			@Named("MobNo")String MobNo,  //手机号
			@Named("Context")String Content) throws Exception{ //短信内容
		if ( StringUtils.isEmpty(Sn) ){Log.error("序列号不能为空!");return(1);}
		if ( StringUtils.isEmpty(Key) ){Log.error("Key不能为空!");return(1);}
		if ( StringUtils.isEmpty(MobNo) ){Log.error("手机号码不能为空!");return(1);}
		if ( StringUtils.isEmpty(Content) ){Log.error("短信内容不能为空!");return(1);}
		
		// A client is obtained for each call from the serial number and key. The number is wrapped
		// in a one-element array, so every call sends to exactly one recipient.
		Client client = SingletonClient.getClient(Sn,Key);
		//发送
		int i = client.sendSMS(new String[]{MobNo}, Content, 5);
		// Each known code only picks a log message; every non-zero code returns 1.
		if(i==0){
			Log.info("短信发送成功!");
			return(0);
		}else if(i==-1){
			// The raw code is logged at info level before the error message, so codes that share a
			// message can still be told apart.
			Log.info("**************i=[%s]", i);
			Log.error("发送信息失败（短信内容长度越界）!");
			return(1);
		}else if(i==17){
			Log.info("**************i=[%s]", i);
			Log.error("发送信息失败（未激活序列号或序列号和KEY值不对，或账户没有余额等）!");
			return(1);
		}else if(i==101){
			Log.info("**************i=[%s]", i);
			Log.error("客户端网络故障!");
			return(1);
		}else if(i==303){
			Log.info("**************i=[%s]", i);
			Log.error("由于客户端网络问题导致信息发送超时，该信息是否成功下发无法确定!");
			return(1);
		}else if(i==305){
			Log.info("**************i=[%s]", i);
			Log.error("服务器端返回错误，错误的返回值（返回值不是数字字符串）!");
			return(1);
		}else if(i==307){
			Log.info("**************i=[%s]", i);
			Log.error("目标电话号码不符合规则，电话号码必须是以0、1开头!");
			return(1);
		}else if(i==997){
			Log.info("**************i=[%s]", i);
			Log.error("平台返回找不到超时的短信，该信息是否成功无法确定!");
			return(1);
		}else{
			Log.info("**************i=[%s]", i);
			Log.error("系统错误!");
		}
		// Only the final else branch reaches this line; every other non-zero branch has already
		// returned 1.
		return(1);
	}
	
	/*SDK注册*/
	@Named("TdMsgReg")
	public static int TdMsgReg(
			@Named("softwareSerialNo") String Sn,//序列号
			@Named("smspassword") String Key,    //key
			@Named("serialpass") String serialpass) throws Exception{ //密码
		if ( StringUtils.isEmpty(Sn) ){Log.error("序列号不能为空!");return(1);}
		if ( StringUtils.isEmpty(Key) ){Log.error("Key不能为空!");return(1);}
		if ( StringUtils.isEmpty(serialpass) ){Log.error("密码不能为空!");return(1);}
		// Registration passes serialpass to registEx on the client for this serial number and key.
		Client sdkclient = SingletonClient.getClient(Sn,Key);
		//注册
		int i = sdkclient.registEx(serialpass);
		// Only a result of 0 returns 0. Each other code logs a message and falls through to the
		// single return of 1 at the end.
		if(i==0){
			Log.info("注册成功!");
			return(0);
		}else if(i==10){
			Log.info("**************i=[%s]", i);
			Log.error("客户端注册失败!");
		}else if(i==101){
			Log.info("**************i=[%s]", i);
			Log.error("客户端网络故障");
		}else if(i==305){
			Log.info("**************i=[%s]", i);
			Log.error("服务器端返回错误，错误的返回值（返回值不是数字字符串）");
		}else if(i==999){
			Log.info("**************i=[%s]", i);
			Log.error("操作频繁");
		}else{
			Log.error("注册失败,返回:[%s]",i);
		}
		return(1);
	}
	
	/*SDK注册注销*/
	@Named("TdMsgRegCnl")
	public static int TdMsgRegCnl(
			@Named("softwareSerialNo") String Sn,//序列号
			@Named("smspassword") String Key) throws Exception{  
		
		if ( StringUtils.isEmpty(Sn) ){Log.error("序列号不能为空!");return(1);}
		if ( StringUtils.isEmpty(Key) ){Log.error("Key不能为空!");return(1);}
		Client sdkclient = SingletonClient.getClient(Sn,Key);
		
		//注销
		int i = sdkclient.logout();
		// A successful logout returns 0 without logging anything, unlike registration, which logs
		// success.
		if(i==0){
			return(0);
		}else if(i==22){
			Log.info("**************i=[%s]", i);
			Log.error("注销失败!");
		}else if(i==101){
			Log.info("**************i=[%s]", i);
			Log.error("客户端网络故障");
		}else if(i==305){
			Log.info("**************i=[%s]", i);
			Log.error("服务器端返回错误，错误的返回值（返回值不是数字字符串）");
		}else if(i==999){
			Log.info("**************i=[%s]", i);
			Log.error("操作频繁");
		}else{
			Log.error("注册失败,返回:[%s]",i);
		}
		return(1);
	}
	
	
	/*SDK余额查询*/
	@Named("TdMsgBalAmt")
	public static int TdMsgBalAmt(
			@Named("softwareSerialNo") String Sn,//序列号
			@Named("smspassword") String Key){    //key
		
		if ( StringUtils.isEmpty(Sn) ){Log.error("序列号不能为空!");return(1);}
		if ( StringUtils.isEmpty(Key) ){Log.error("Key不能为空!");return(1);}
		
		// Unlike the other client methods, this one catches exceptions from getting the client and
		// querying it. A failure returns -1 here instead of propagating to the caller.
		try {
			Client sdkclient = SingletonClient.getClient(Sn,Key);
			String balance = sdkclient.getBalance(); 
			// The balance string returned by the client is stored through Etf under "BalAmt"
			// as-is, without parsing, before 0 is returned; on failure nothing is stored.
			Etf.setChildValue("BalAmt", balance);
			Log.info("序列号余额:[%s]",balance);
			return(0);
		} catch (Exception e) {
			Log.error("查询余额失败!");
			return(-1);
		}
	}
	
	/**
	 * Recharges the account with a card number and password. It returns 0 only when chargeUp
	 * returns 0 and 1 for empty input or any other code; exceptions from the client propagate
	 * because nothing here catches them.
	 */
	@Named("TdMsgAddAmt")
	public static int TdMsgAddAmt(
			@Named("softwareSerialNo") String Sn,//序列号
			@Named("smspassword") String Key,    //key
			@Named("cardNo") String cardNo,      //充值卡号
			@Named("cardPass") String cardPass   //充值卡密码
			) throws Exception{  
		
		if ( StringUtils.isEmpty(Sn) ){Log.error("序列号不能为空!");return(1);}
		if ( StringUtils.isEmpty(Key) ){Log.error("Key不能为空!");return(1);}
		if ( StringUtils.isEmpty(cardNo) ){Log.error("充值卡号不能为空!");return(1);}
		if ( StringUtils.isEmpty(cardPass) ){Log.error("充值卡密码不能为空!");return(1);}
		
		Client sdkclient = SingletonClient.getClient(Sn,Key);
			int i = sdkclient.chargeUp(cardNo, cardPass);
		
		// As in the other client methods, the known codes only choose the log message. An unknown
		// code is logged with its value, and every non-zero code ends in the return of 1.
		if(i==0){
			return(0);
		}else if(i==13){
			Log.info("**************i=[%s]", i);
			Log.error("充值失败!");
		}else if(i==101){
			Log.info("**************i=[%s]", i);
			Log.error("客户端网络故障");
		}else if(i==305){
			Log.info("**************i=[%s]", i);
			Log.error("服务器端返回错误，错误的返回值（返回值不是数字字符串）");
		}else if(i==999){
			Log.info("**************i=[%s]", i);
			Log.error("操作频繁");
		}else{
			Log.error("充值失败,返回:[%s]",i);
		}
		return(1);
	}
}
