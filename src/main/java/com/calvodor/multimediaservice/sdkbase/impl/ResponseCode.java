package com.calvodor.multimediaservice.sdkbase.impl;

import com.calvodor.android.http.RKServiceBaseApiResponseCode;

/**
 * 功能：异常响应码
 */
public interface ResponseCode extends RKServiceBaseApiResponseCode {

	/** 用户名格式不正确 */
	public final static int USERNAME_FORMAT_ERROR = 1001;

	/** 用户名已存在 */
	public final static int USERNAME_HASEXIST = 1002;

	/** 认证失败 */
	public final static int AUTH_ERROR = 1003;

	/** 服务端密钥不正常 */
	public final static int AUTH_SERVERKEY_ERROR = 1007;

	/** 用户帐号或密码错误 */
	public final static int ACCOUNT_OR_PWD_ERROR = 1010;

	/** 无效的session */
	public final static int INVALID_SESSION = 1011;

	/** 用户被禁止 */
	public final static int BANNED_USER = 1999;

	/** 发送用户消息失败 */
	public final static int SEND_USERMSG_FIALED = 2002;

	/** 通用响应码，帐号或密码错误 */
	public final static int ACCOUNT_OR_PASSWORD_ERROR = 4001;

}
