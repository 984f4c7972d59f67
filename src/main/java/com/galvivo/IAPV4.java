/*
 * Public in-app purchase API plus the data types it hands back. Each static method formats its
 * arguments into a call log, forwards to the IAPV4Impl singleton, then writes an empty return log;
 * results reach the game only through the nested listener interfaces, since every method returns
 * void. IAPV4Product describes a sellable item, built from fields or parsed from JSON.
 * IAPV4Receipt holds the store type, product, developer additionalInfo and a hiveiapReceipt JSON
 * string. One subclass per store copies that store's purchase data and serializes a store-specific
 * subset into hiveiapReceipt, setting it to null when building that JSON throws.
 */
package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iap.google.PlayStorePurchase;
import com.galvivo.impl.iap.lebi.LebiStorePurchaseInfo;
import com.galvivo.impl.iap.onestore.OneStoreProduct;
import com.galvivo.impl.iapv4.IAPV4Network;
import com.skplanet.dodo.pdu.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPV4
{
    /**
     * Simple class name, "IAPV4", passed to every Logger call below so all log lines from this
     * facade share one tag.
     */
    public static final String TAG = IAPV4.class.getSimpleName();
    
    /**
     * Stores are numbered explicitly from 1 to 4 rather than by ordinal(), so reordering the
     * constants would not change the code each one reports.
     */
    public static enum IAPV4Type
    {
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        HIVE_LEBI(3),
        ONESTORE(4);
        
        private int value;
        
        private IAPV4Type(int value)
        {
            this.value = value;
        }

        /**
         * @return value
         */
        public int getValue()
        {
            return value;
        }

        /**
         * @return String value
         */
        public String getStringValue()
        {
            // Decimal text of the stored code, for example GOOGLE_PLAYSTORE gives "2" and ONESTORE
            // gives "4".
            return String.valueOf(value);
        }
    }

    
    /**
     * Product data shown to the game, filled either field by field or from a JSON string whose raw
     * text is kept in originalJson.
     */
    public static class IAPV4Product extends DataModel
    {
        public String marketPid;
        public String currency;
        public double price;
        public String displayPrice;
        public String title;
        public String description;
        public String originalJson;

        /**
         * Sets none of the fields here, so strings stay null and price stays 0.0 until assigned.
         */
        public IAPV4Product()
        {
            super();
        }


        public IAPV4Product(String marketPid, String currency, double price, String displayPrice, String title, String description, String originalJson)
        {
            super();
            this.marketPid = marketPid;
            this.currency = currency;
            this.price = price;
            this.displayPrice = displayPrice;
            this.title = title;
            this.description = description;
            this.originalJson = originalJson;
        }

        /**
         * Reads keys market_pid, currency, price, display_price, title and description with opt
         * getters, so missing keys do not throw: strings become "" and price becomes NaN, e.g.
         * {"market_pid":"p1","price":1.5} gives currency "" and price 1.5.
         */
        public IAPV4Product(String jsonProductInfo) throws JSONException
        {
            // The double negation reduces to TextUtils.isEmpty, so null or "" input throws
            // JSONException before any field is assigned.
            if(!TextUtils.isEmpty(jsonProductInfo) == false)
            {
                throw new JSONException("jsonProductInfo is null");
            }

            this.originalJson = jsonProductInfo;

            // Malformed text throws JSONException from the JSONObject constructor, so construction
            // fails and no partly filled product reaches the caller.
            JSONObject object = new JSONObject(originalJson);

            marketPid = object.optString("market_pid");
            currency = object.optString("currency");
            price = object.optDouble("price");
            displayPrice = object.optString("display_price");
            title = object.optString("title");
            description = object.optString("description");
        }


        /**
         * Prints every field except originalJson, one per indented line.
         */
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();

            builder.append("[IAPV4Product]");
            builder.append("\n    marketPid: " + marketPid);
            builder.append("\n    currency: " + currency);
            builder.append("\n    price: " + price);
            builder.append("\n    displayPrice: " + displayPrice);
            builder.append("\n    title: " + title);
            builder.append("\n    description: " + description);

            builder.append("\n");

            return builder.toString();
        }

        
    }
    
    /**
     * Apple receipt that only stores the given originReceipt; this constructor does not build
     * hiveiapReceipt, so it keeps its unset value.
     */
    public static class IAPV4ReceiptApple extends IAPV4Receipt
    {
        String originReceipt;

        public IAPV4ReceiptApple()
        {
            super();
        }

        public IAPV4ReceiptApple(IAPV4Product product, String additionalInfo, String originReceipt)
        {
            super(IAPV4Type.APPLE_APPSTORE, product, additionalInfo);
            this.originReceipt = originReceipt;
        }

        /**
         * Prints the inherited fields, then originReceipt, in the same layout as the other receipt
         * types.
         */
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("[IAPV4ReceiptApple]");
            builder.append("\n    type: " + type);
            builder.append("\n    product: " + product);
            builder.append("\n    additionalInfo: " + additionalInfo);

            builder.append("\n");
            builder.append("\n    hiveiapReceipt: " + hiveiapReceipt);

            builder.append("\n");
            builder.append("\n    originReceipt: " + originReceipt);

            builder.append("\n");
            return builder.toString();
        }
    }
    
    /**
     * Google Play receipt holding a flat copy of the store purchase; only purchaseData and
     * signature go into hiveiapReceipt.
     */
    public static class IAPV4ReceiptGoogle extends IAPV4Receipt
    {
        public String purchaseData;
        public String signature;
        public String itemType;
        public String orderId;
        public String packageName;
        public String sku;
        public long purchaseTime;
        public int purchaseState;
        public String developerPayload;
        public String token;
        public String vid;
        public String gameCurrency;
        public double gamePrice;
        public String serverId;


        public IAPV4ReceiptGoogle()
        {
            super();
        }

        /**
         * With a null playStorePurchase only type, product and additionalInfo are set, every
         * purchase field keeps its default and hiveiapReceipt is not built.
         */
        public IAPV4ReceiptGoogle(IAPV4Product product, String additionalInfo, PlayStorePurchase playStorePurchase)
        {
            super(IAPV4Type.GOOGLE_PLAYSTORE, product, additionalInfo);

            if(playStorePurchase != null)
            {
                // purchaseData holds the purchase's original JSON text, which is what ends up
                // under purchase_data in the receipt below.
                purchaseData = playStorePurchase.getOriginalJson();
                signature = playStorePurchase.getSignature();
                itemType = playStorePurchase.getItemType();
                orderId = playStorePurchase.getOrderId();
                packageName = playStorePurchase.getPackageName();
                sku = playStorePurchase.getSku();
                purchaseTime = playStorePurchase.getPurchaseTime();
                purchaseState = playStorePurchase.getPurchaseState();
                developerPayload = playStorePurchase.getDeveloperPayload();
                token = playStorePurchase.getToken();
                vid = playStorePurchase.getVid();
                gameCurrency = playStorePurchase.getGameCurrency();
                gamePrice = playStorePurchase.getGamePrice();
                serverId = playStorePurchase.getServerId();

                try
                {
                    // Builds {"purchase_data": ..., "signature": ...}; the other copied fields
                    // stay on the object but are not part of this JSON.
                    JSONObject receipt = new JSONObject();
                    receipt.put("purchase_data", IAPV4Network.checkNull(purchaseData));
                    receipt.put("signature", IAPV4Network.checkNull(signature));

                    hiveiapReceipt = receipt.toString();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    // On any failure the field is reset to null, so a failed build never keeps a
                    // value from earlier code.
                    hiveiapReceipt = null;
                }
            }
        }

        /**
         * Lists the base fields, then hiveiapReceipt, the signed pair and the remaining purchase
         * details in groups.
         */
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("[IAPV4ReceiptGoogle]");
            builder.append("\n    type: " + type);
            builder.append("\n    product: " + product);
            builder.append("\n    additionalInfo: " + additionalInfo);

            builder.append("\n");
            builder.append("\n    hiveiapReceipt: " + hiveiapReceipt);

            builder.append("\n");
            builder.append("\n    purchaseData: " + purchaseData);
            builder.append("\n    signature: " + signature);

            builder.append("\n");
            builder.append("\n    itemType: " + itemType);
            builder.append("\n    orderId: " + orderId);
            builder.append("\n    packageName: " + packageName);
            builder.append("\n    sku: " + sku);
            builder.append("\n    purchaseTime: " + purchaseTime);
            builder.append("\n    purchaseState: " + purchaseState);
            builder.append("\n    developerPayload: " + developerPayload);
            builder.append("\n    token: " + token);
            builder.append("\n    vid: " + vid);
            builder.append("\n    gameCurrency: " + gameCurrency);
            builder.append("\n    gamePrice: " + gamePrice);
            builder.append("\n    serverId: " + serverId);

            builder.append("\n");
            return builder.toString();
        }
    }

    /**
     * Receipt for the HIVE_LEBI store, copying the store purchase info and serializing ids plus
     * the bill item into hiveiapReceipt.
     */
    public static class IAPV4ReceiptLebi extends IAPV4Receipt
    {
        public long tradeno;
        public long uid;
        public long vid;
        public String billItemId;
        public String gameName;
        public String appId;
        public int tradeMoney;
        public String tradeDate;
        public String itemName;
        public String originalJson;

        public IAPV4ReceiptLebi()
        {
            super();
        }

        /**
         * A null lebiStorePurchaseInfo leaves all purchase fields at their defaults and skips
         * building hiveiapReceipt.
         */
        public IAPV4ReceiptLebi(IAPV4Product product, String additionalInfo, LebiStorePurchaseInfo lebiStorePurchaseInfo)
        {
            super(IAPV4Type.HIVE_LEBI, product, additionalInfo);

            if(lebiStorePurchaseInfo != null)
            {
                tradeno = lebiStorePurchaseInfo.getTradeNo();
                uid = lebiStorePurchaseInfo.getUid();
                vid = lebiStorePurchaseInfo.getVid();
                billItemId = lebiStorePurchaseInfo.getBillItemId();
                gameName = lebiStorePurchaseInfo.getGameName();
                appId = lebiStorePurchaseInfo.getAppId();
                tradeMoney = lebiStorePurchaseInfo.getTradeMoney();
                tradeDate = lebiStorePurchaseInfo.getTradeDate();
                itemName = lebiStorePurchaseInfo.getItemName();
                originalJson = lebiStorePurchaseInfo.getOriginalJson();

                try
                {
                    // Key order in the output follows the put calls: uid, vid, optional vid_type,
                    // tradeno, billitemid.
                    JSONObject receipt = new JSONObject();

                    receipt.put("uid", uid);
                    receipt.put("vid", vid);

                    // vid_type is added only when the vid belongs to the current account
                    String vidString = String.valueOf(vid);
                    if (vidString != null) {
                        AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
                        // String.valueOf turns a vid such as 12345 into "12345", so vid_type is
                        // added only when the account's vid equals that exact text; a null account
                        // skips it.
                        if (accountV4 != null && vidString.equals(accountV4.vid)) {
                            receipt.put("vid_type", accountV4.vidType);
                        }
                    }
                    receipt.put("tradeno", tradeno);
                    // JSONObject.NULL keeps the billitemid key with an explicit JSON null when
                    // billItemId is null or "", whereas putting a Java null would drop the key.
                    receipt.put("billitemid", TextUtils.isEmpty(billItemId) ? JSONObject.NULL : billItemId);

                    hiveiapReceipt = receipt.toString();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    hiveiapReceipt = null;
                }
            }
        }

        /**
         * Prints base fields and hiveiapReceipt, then billItemId, the numeric ids and the
         * remaining trade details including originalJson.
         */
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("[IAPV4ReceiptLebi]");
            builder.append("\n    type: " + type);
            builder.append("\n    product: " + product);
            builder.append("\n    additionalInfo: " + additionalInfo);

            builder.append("\n");
            builder.append("\n    hiveiapReceipt: " + hiveiapReceipt);

            builder.append("\n");
            builder.append("\n    billItemId: " + billItemId);

            builder.append("\n");
            builder.append("\n    uid: " + uid);
            builder.append("\n    vid: " + vid);
            builder.append("\n    tradeno: " + tradeno);

            builder.append("\n");
            builder.append("\n    gameName: " + gameName);
            builder.append("\n    appId: " + appId);
            builder.append("\n    tradeMoney: " + tradeMoney);
            builder.append("\n    tradeDate: " + tradeDate);
            builder.append("\n    itemName: " + itemName);
            builder.append("\n    originalJson: " + originalJson);

            builder.append("\n");
            return builder.toString();
        }
    }



    /**
     * ONE store receipt that copies the store Response and rebuilds a nested JSON receipt from it.
     */
    public static class IAPV4ReceiptOneStore extends IAPV4Receipt {
        public String txid;
        public String api_version;
        public String identifier;
        public String method;
        public String code;
        public String message;
        public String receipt;
        public int count;
        public String oneStoreProduct;
        public String purchaseVid;

        public IAPV4ReceiptOneStore()
        {
            super();

        }

        /**
         * @fn IAPV4ReceiptOneStore(IAPV4Product product, String additionalInfo, String purchaseVid, Response response) {
         * @brief ONE 스토어 결과값으로 영수증 생성
         * @param product   IAPV4Product 클래스
         * @param additionalInfo   String 개발사 파라미터
         * @param purchaseVid   String VID
         * @param response  Response ONE 스토어 응답
         */
        public IAPV4ReceiptOneStore(IAPV4Product product, String additionalInfo, String purchaseVid, Response response)
        {
            super(IAPV4Type.ONESTORE, product, additionalInfo);
            // purchaseVid is stored even when response is null, and it is not part of
            // hiveiapReceipt.
            this.purchaseVid = purchaseVid;

            if(response != null) {
                this.txid = response.result.txid;
                this.api_version = response.api_version;
                this.identifier = response.identifier;
                this.method = response.method;
                this.code = response.result.code;
                this.message = response.result.message;
                this.receipt = response.result.receipt;
                this.count = response.result.count;

                try {
                    // Only the first entry of result.product is converted; a JSONException here
                    // leaves oneStoreProduct null and execution moves on to the receipt build.
                    OneStoreProduct firstProduct = new OneStoreProduct(response.result.product.get(0));
                    this.oneStoreProduct = firstProduct.toJSONObject().toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Produces
                    // {"api_version","identifier","method","result":{"code","message","txid","receipt","count","product"}},
                    // mirroring the Response layout.
                    JSONObject receipt = new JSONObject();
                    receipt.put("api_version", IAPV4Network.checkNull(api_version));
                    receipt.put("identifier", IAPV4Network.checkNull(identifier));
                    receipt.put("method", IAPV4Network.checkNull(method));

                    JSONObject result = new JSONObject();
                    result.put("code", IAPV4Network.checkNull(code));
                    result.put("message", IAPV4Network.checkNull(message));
                    result.put("txid", IAPV4Network.checkNull(txid));
                    // this.receipt is required because the local JSONObject named receipt hides
                    // the String field within this block.
                    result.put("receipt", IAPV4Network.checkNull(this.receipt));
                    // count is an int and is put directly, without the checkNull wrapper used for
                    // the strings.
                    result.put("count", count);

                    // The product string is parsed back into a JSONObject so it nests as an
                    // object, not as an escaped string.
                    JSONObject completeProduct = new JSONObject(this.oneStoreProduct);
                    result.put("product", completeProduct);

                    receipt.put("result", result);
                    hiveiapReceipt = receipt.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while building leaves hiveiapReceipt null rather than a
                    // partial receipt.
                    hiveiapReceipt = null;
                }
            }
        }

        /**
         * Prints base fields, hiveiapReceipt, txid, the response fields and the product JSON
         * string.
         */
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("[IAPV4ReceiptOneStore]");
            builder.append("\n    type: " + type);
            builder.append("\n    product: " + product);
            builder.append("\n    additionalInfo: " + additionalInfo);

            builder.append("\n");
            builder.append("\n    hiveiapReceipt: " + hiveiapReceipt);

            builder.append("\n");
            builder.append("\n    txid: " + txid);

            builder.append("\n");
            builder.append("\n    api_version: " + api_version);
            builder.append("\n    identifier: " + identifier);
            builder.append("\n    method: " + method);
            builder.append("\n    code: " + code);
            builder.append("\n    message: " + message);
            builder.append("\n    receipt: " + receipt);
            builder.append("\n    count: " + count);

            builder.append("\n    oneStoreProduct: " + oneStoreProduct);

            builder.append("\n");

            return builder.toString();
        }
    }



    /**
     * Common receipt fields; hiveiapReceipt carries the JSON text that the store-specific
     * constructors build.
     */
    public static class IAPV4Receipt extends DataModel
    {
        public IAPV4Type type;
        public IAPV4Product product;
        public String additionalInfo;
        public String hiveiapReceipt;

        public IAPV4Receipt()
        {
            super();
        }

        /**
         * Only stores the three values; hiveiapReceipt is left for subclasses to fill.
         */
        public IAPV4Receipt(IAPV4Type type, IAPV4Product product, String additionalInfo)
        {
            super();
            this.type = type;
            this.product = product;
            this.additionalInfo = additionalInfo;
        }


        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("[IAPV4Receipt]");
            builder.append("\n    type: " + type);
            builder.append("\n    product: " + product);
            builder.append("\n    additionalInfo: " + additionalInfo);

            builder.append("\n");
            builder.append("\n    hiveiapReceipt: " + hiveiapReceipt);

            builder.append("\n");
            return builder.toString();
        }
    }
    
    /**
     * Listeners through which each facade method delivers its outcome, each pairing a ResultAPI
     * with the data of that call.
     */
    public interface IAPV4MarketInfoListener
    {
        public void onIAPV4MarketInfo(ResultAPI resultAPI, List<IAPV4Type> marketList);
    }
    
    public interface IAPV4ProductInfoListener
    {
        /**
         * Delivers the product list together with an int lastUpdateTime.
         */
        public void onIAPV4ProductInfo(ResultAPI resultAPI, List<IAPV4Product> products, int lastUpdateTime);
    }
    
    public interface IAPV4PurchaseListener
    {
        public void onIAPV4Purchase(ResultAPI resultAPI, IAPV4Receipt receipt);
    }
    
    public interface IAPV4RestoreListener
    {
        /**
         * Restore hands back a list of receipts, each of which may be any of the store-specific
         * subclasses.
         */
        public void onIAPV4Restore(ResultAPI resultAPI, List<IAPV4Receipt> receiptList);
    }
    
    public interface IAPV4TransactionFinishListener
    {
        public void onIAPV4TransacionFinish(ResultAPI resultAPI, String marketPid);
    }
    
    public interface IAPV4TransactionMultiFinishListener
    {
        /**
         * The multi-finish callback takes a list of ResultAPI values rather than a single one.
         */
        public void onIAPV4TransacionMultiFinish(List<ResultAPI> resultList, List<String> marketPidList);
    }

    public interface IAPV4BalanceInfoListener
    {
        public void onIAPV4Balance(ResultAPI resultAPI, int balance);
    }

    /**
     * Logs the listener, delegates to the impl singleton and logs an empty return; the outcome
     * arrives later through the listener.
     */
    public static void marketConnect(IAPV4MarketInfoListener listener)
    {
        String format = "listener = %s";        
        String log = String.format(format, listener);
        Logger.apiCalledLog(TAG, log);
        
        IAPV4Impl impl = IAPV4Impl.getInstance();
        impl.marketConnect(listener);
        
        log = "";
        Logger.apiReturnLog(TAG, log);
    }
    
    /**
     * Same log, delegate, log pattern; products come back through IAPV4ProductInfoListener.
     */
    public static void getProductInfo(IAPV4ProductInfoListener listener)
    {
        String format = "listener = %s";        
        String log = String.format(format, listener);
        Logger.apiCalledLog(TAG, log);
        
        IAPV4Impl impl = IAPV4Impl.getInstance();
        impl.getProductInfo(listener);
        
        log = "";
        Logger.apiReturnLog(TAG, log);
    }
    
    /**
     * marketPid and additionalInfo are written to the call log as given, together with the
     * listener.
     */
    public static void purchase(String marketPid, String additionalInfo, IAPV4PurchaseListener listener)
    {
        String format = "marketPid = %s, additionalInfo = %s, listener = %s";        
        String log = String.format(format, marketPid, additionalInfo, listener);
        Logger.apiCalledLog(TAG, log);
        
        IAPV4Impl impl = IAPV4Impl.getInstance();
        impl.purchase(marketPid, additionalInfo, listener);
        
        log = "";
        Logger.apiReturnLog(TAG, log);
    }
    
    /**
     * Same pattern; restored receipts come back as a list through IAPV4RestoreListener.
     */
    public static void restore(IAPV4RestoreListener listener)
    {
        String format = "listener = %s";        
        String log = String.format(format, listener);
        Logger.apiCalledLog(TAG, log);
        
        IAPV4Impl impl = IAPV4Impl.getInstance();
        impl.restore(listener);
        
        log = "";
        Logger.apiReturnLog(TAG, log);
    }
    
    
    /**
     * Logs marketPid and the listener, then asks the impl to finish that product's transaction.
     */
    public static void transactionFinish(String marketPid, IAPV4TransactionFinishListener listener)
    {
        String format = "marketPid = %s listener = %s";        
        String log = String.format(format, marketPid, listener);
        Logger.apiCalledLog(TAG, log);
        
        IAPV4Impl impl = IAPV4Impl.getInstance();
        impl.transactionFinish(marketPid, listener);
        
        log = "";
        Logger.apiReturnLog(TAG, log);
    }
    
    /**
     * Only the listener is logged here; the marketPidList contents are passed on but not written
     * to the log.
     */
    public static void transactionMultiFinish(List<String> marketPidList, IAPV4TransactionMultiFinishListener listener)
    {
        String format = "listener = %s";        
        String log = String.format(format, listener);
        Logger.apiCalledLog(TAG, log);
        
        IAPV4Impl impl = IAPV4Impl.getInstance();
        impl.transactionMultiFinish(marketPidList, listener);
        
        log = "";
        Logger.apiReturnLog(TAG, log);
    }
    
    /**
     * Shares IAPV4MarketInfoListener with marketConnect, so both report the market list in the
     * same form.
     */
    public static void showMarketSelection(IAPV4MarketInfoListener listener)
    {
        String format = "listener = %s";        
        String log = String.format(format, listener);
        Logger.apiCalledLog(TAG, log);
        
        IAPV4Impl impl = IAPV4Impl.getInstance();
        impl.showMarketSelection(listener);
        
        log = "";
        Logger.apiReturnLog(TAG, log);
    }
    
    /**
     * Balance arrives as an int through IAPV4BalanceInfoListener.
     */
    public static void getBalanceInfo(IAPV4BalanceInfoListener listener)
    {
        String format = "listener = %s";        
        String log = String.format(format, listener);
        Logger.apiCalledLog(TAG, log);
        
        IAPV4Impl impl = IAPV4Impl.getInstance();
        impl.getBalanceInfo(listener);
        
        log = "";
        Logger.apiReturnLog(TAG, log);
    }
    
    
    /**
     * Reuses IAPV4BalanceInfoListener, so the charge result is reported as a balance.
     */
    public static void showCharge(IAPV4BalanceInfoListener listener)
    {
        String format = "listener = %s";        
        String log = String.format(format, listener);
        Logger.apiCalledLog(TAG, log);
        
        IAPV4Impl impl = IAPV4Impl.getInstance();
        impl.showCharge(listener);
        
        log = "";
        Logger.apiReturnLog(TAG, log);
    }
    
}
