package com.selnolia.workflow.ble.data;

public class LastDeviceBean {
    private String mac;
    private String name;

    public LastDeviceBean() {
    }

    public LastDeviceBean(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
