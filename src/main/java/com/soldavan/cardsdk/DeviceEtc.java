/*
 * Holds a device id, empty by default, and a verification flag, false by default.
 */
package com.soldavan.cardsdk;

/**
 * 蓝牙设备初始化结果：设备号及是否需要在线认证
 */
public class DeviceEtc {
	public boolean isNeedVerify = false;
	public String mDevId = "";
}
