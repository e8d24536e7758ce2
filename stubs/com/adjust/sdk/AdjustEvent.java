// Stand-in for the Adjust attribution SDK (ad service, not rebuilt): it keeps what it is given,
// logs it, and runs sessions locally. Nothing is sent anywhere.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {

    private final String eventToken;
    private Double revenue;
    private String currency;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();
    private final Map<String, String> partnerParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        // The token is kept without the check the real SDK makes on it.
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    @Override
    public String toString() {
        return eventToken + (revenue != null ? " revenue " + revenue + " " + currency : "")
                + " callback " + callbackParameters + " partner " + partnerParameters;
    }
}
