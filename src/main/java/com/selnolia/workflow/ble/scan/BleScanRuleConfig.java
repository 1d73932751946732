package com.selnolia.workflow.ble.scan;

public class BleScanRuleConfig {
    private long scanTimeOut = 10000;
    private boolean autoConnect;
    private String deviceMac;

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * Only this device is reported when set.
     */
    public String getDeviceMac() {
        return deviceMac;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setScanTimeOut(long scanTimeOut) {
            config.scanTimeOut = scanTimeOut;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setDeviceMac(String deviceMac) {
            config.deviceMac = deviceMac;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
