package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * 设备回复指令 7 的 Wi-Fi 网络信息
 */
public class WifiNetworkInfo {

    private int time;

    public int getTime() {
        return time;
    }
}
