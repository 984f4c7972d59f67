// Stand-in for the Tune attribution SDK (com.tune.TuneEvent): accepts the calls, keeps nothing.
package com.tune;

import java.util.List;

public class TuneEvent {
    public TuneEvent(String name) {
    }

    public TuneEvent withAdvertiserRefId(String refId) {
        return this;
    }

    public TuneEvent withEventItems(List<TuneEventItem> items) {
        return this;
    }

    public TuneEvent withRevenue(double revenue) {
        return this;
    }

    public TuneEvent withCurrencyCode(String currency) {
        return this;
    }
}
