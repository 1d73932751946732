package com.selnolia.workflow.ble.data;

/**
 * What a print task says of itself: the protocol its commands were built with ("tspl", "cpcl")
 * and the one used to ask the printer's status.
 */
public class ExtraBean {
    private final String protocol;
    private final String stateProtocol;

    public ExtraBean(String protocol, String stateProtocol) {
        this.protocol = protocol;
        this.stateProtocol = stateProtocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getStateProtocol() {
        return stateProtocol;
    }
}
