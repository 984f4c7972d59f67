// Stand-in for the Tune attribution SDK (com.tune.TuneEventItem): accepts the calls, keeps nothing.
package com.tune;

public class TuneEventItem {
    public TuneEventItem(String name) {
    }

    public TuneEventItem withQuantity(int quantity) {
        return this;
    }
}
