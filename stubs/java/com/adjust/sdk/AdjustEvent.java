// Stand-in for the Adjust attribution SDK (com.adjust.sdk.AdjustEvent): accepts the calls, keeps nothing.
package com.adjust.sdk;

public class AdjustEvent {
    public AdjustEvent(String eventToken) {
    }

    public void setRevenue(double revenue, String currency) {
    }

    public void setOrderId(String orderId) {
    }
}
