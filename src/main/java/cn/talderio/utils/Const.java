/*
 * Shared compile-time constants: a debug switch and integer status codes for update,
 * network-connection and server-setting outcomes.
 */
package cn.talderio.utils;

public class Const {

	/**
	 * 调试开关
	 */
	public final static boolean Debug = true;

	/**
	 * 更新成功
	 */
	public final static int UPDATE_OK = 1;

	/**
	 * 连接网络成功
	 */
	public final static int LINK_INTERNET_OK = 21;
	

	/**
	 * 连接网络失败
	 */
	public final static int LINK_INTERNET_FAIL = 22;
	
	/**
	 * 设置网络成功
	 */
	public final static int SET_SERVER_OK = 23;

	

}
