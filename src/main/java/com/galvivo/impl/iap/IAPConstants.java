/*
 * Holds the intent action strings that start IAPActivity, one enum constant per screen and API
 * version; IAPActivity compares the incoming action with each getValue() to pick its flow.
 */
package com.galvivo.impl.iap;

public class IAPConstants {

    public interface Action {

        /**
         * The strings must stay distinct, since IAPActivity's match loop keeps the last constant
         * whose value equals the action.
         */
        enum ACTIVITY_ACTION_NAME {
            PAYMENT_ACTION("com.galvivo.iap.action.PAYMENT"),
            PAYMENT_V4_ACTION("com.galvivo.iap.action.PAYMENT_V4"),
            PLAYSTORE_ACTION("com.galvivo.iap.action.PLAYSTORE"),
            PLAYSTORE_V4_ACTION("com.galvivo.iap.action.PLAYSTORE_V4"),
            LEBISTORE_ACTION("com.galvivo.iap.action.LEBISTORE"),
            ONESTORE_PRODUCTINFO_ACTION("com.galvivo.iap.action.ONESTORE_PRODUCTINFO"),
            ONESTORE_PURCHASE_ACTION("com.galvivo.iap.action.ONESTORE_PURCHASE"),
            ONESTORE_PRODUCTINFO_V4_ACTION("com.galvivo.iap.action.ONESTORE_PRODUCTINFO_V4"),
            ONESTORE_PURCHASE_V4_ACTION("com.galvivo.iap.action.ONESTORE_PURCHASE_V4");

            private final String value;

            ACTIVITY_ACTION_NAME(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }
    }
}
