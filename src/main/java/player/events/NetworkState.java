/*
 * Connection kinds, each mapped to the string that getValue returns; for example, MOBILE gives
 * cellularConnection.
 */
package player.events;

import player.api.NamedValue;

public enum NetworkState implements NamedValue {
    WIFI("wifiConnection"),
    MOBILE("cellularConnection"),
    NONE("noConnection"),
    ETHERNET("ethernetConnection"),
    ;

    private String value;

    NetworkState(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

}
