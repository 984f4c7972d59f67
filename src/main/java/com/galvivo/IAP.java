/*
 * Exposes the in-app purchase API as static methods that each follow one pattern: log the call and
 * its arguments with Logger.apiCalledLog under TAG, hand the request to the IAPImpl singleton,
 * then log an empty return with Logger.apiReturnLog. Every method returns void, so results reach
 * the caller only through the listener interfaces declared here. The nested data classes extend
 * DataModel and can be built either from explicit field values or by parsing a JSON string.
 * IAPShop parsing builds its product list by turning each array element back into a string and
 * passing it to the IAPProduct JSON constructor.
 */
package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.IAPImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ingroup IAP
 * HIVE SDK IAP 관련기능을 사용하기 위한 API 를 제공한다.
 *
 * Hive IAP 연동 순서
 *
 *   I. IAP 초기화 요청 [ IAP.initialize ]
 *
 *   II. 상점 정보 요청 [ IAP.getShopInfo ]
 *
 *   III. 구매 요청 [ IAP.purchase ]
 *
 *   IV. 미처리 구매 복원 [ IAP.restoreRecipt ]
 *
 */
public class IAP {
    /**
     * Resolves to the simple class name, IAP, and is the tag passed to every Logger call in this
     * class.
     */
    public static final String TAG = IAP.class.getSimpleName();

    /**
     * Each store constant carries a fixed int code. getValue returns that code and getStringValue
     * returns its decimal text, so ONESTORE gives 4 and "4". IAPMarketInfoListener reports the
     * available markets as a list of these constants.
     */
    public enum IAPType {
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        HIVE_LEBI(3),
        ONESTORE(4);

        private int value;

        private IAPType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getStringValue() {
            return String.valueOf(value);
        }
    }

    /**
     * @ingroup IAP
     * @brief IAP 기능을 사용하기 위해 초기화를 요청하고, 사용 가능한 마켓 정보를 콜백함수를 통해 수신한다.
     *
     * @param [in] listener IAP초기화 결과를 수신 받을 콜백 정보
     */
    public static void initialize(IAPMarketInfoListener listener) {
        // String.format with %s turns a null listener into the text "null" and does not throw. A
        // non-null listener is logged through its toString.
        String logMessage = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, logMessage);

        // The IAPImpl singleton does all of the initialization work; this class adds only the
        // logging around the call.
        IAPImpl iapImpl = IAPImpl.getInstance();
        iapImpl.initialize(listener);

        // The return log is empty because no result exists yet at this point; the market list
        // arrives through onIAPMarketInfo.
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * @ingroup IAP
     * @brief 지정한 위치 코드에 대한 상점 정보와 아이템 리스트를 요청한다.
     *
     * @param [in] locationCode 상점 위치 코드
     * @param [in] listener 결과값을 전달 받을 콜백
     */
    public static void getShopInfo(String locationCode, IAPShopInfoListener listener) {
        // The location code is logged exactly as passed, including null.
        String logMessage = String.format("locationCode = %s, listener = %s", locationCode, listener);
        Logger.apiCalledLog(TAG, logMessage);

        IAPImpl iapImpl = IAPImpl.getInstance();
        // The shop and its product count come back through onIAPShopInfo, not from this method.
        iapImpl.getShopInfo(locationCode, listener);

        Logger.apiReturnLog(TAG, "");
    }

    /**
     * @ingroup IAP
     * @brief 특정 아이템에 대한 구매하기 요청을 IAP SDK에 요청한다.
     *
     * @param [in] gamePid 선택된 아이템에 대해 game pid 를 전달<br/>
     * @param [in] listener 결과값을 전달 받을 콜백
     */
    @Deprecated
    public static void purchase(String gamePid, IAPPurchaseListener listener) {
        // This deprecated overload reports through IAPPurchaseListener, which yields an IAPProduct
        // and an error string. The three-argument overload reports through
        // IAPPurchaseReceiptListener, which yields an IAPReceipt instead.
        String logMessage = String.format("pid = %s, listener = %s", gamePid, listener);
        Logger.apiCalledLog(TAG, logMessage);

        IAPImpl iapImpl = IAPImpl.getInstance();
        iapImpl.purchase(gamePid, listener);

        Logger.apiReturnLog(TAG, "");
    }

    /**
     * @ingroup IAP
     * @brief 특정 아이템에 대한 구매하기 요청을 IAP SDK에 요청한다.
     *
     * @param [in] gamePid 선택된 아이템에 대해 game pid 를 전달<br/>
     * @param [in] additionalInfo 구매 시 함께 전달하는 추가 정보<br/>
     * @param [in] listener 결과값을 전달 받을 콜백
     */
    public static void purchase(String gamePid, String additionalInfo, IAPPurchaseReceiptListener listener) {
        // additionalInfo is written to the log in full along with the product id.
        String logMessage = String.format("pid = %s, additionalInfo = %s, listener = %s", gamePid, additionalInfo, listener);
        Logger.apiCalledLog(TAG, logMessage);

        IAPImpl iapImpl = IAPImpl.getInstance();
        iapImpl.purchase(gamePid, additionalInfo, listener);

        Logger.apiReturnLog(TAG, "");
    }

    /**
     * @deprecated
     * @ingroup IAP
     * @brief 미처리한 구매정보를 콜백함수를 통해 수신한다.
     */
    @Deprecated
    public static void restore(IAPRestoreListener listener) {
        // This is the deprecated form of restore. It reports products and market ids as two
        // arrays, while restoreRecipt reports IAPReceipt objects.
        String logMessage = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, logMessage);

        IAPImpl iapImpl = IAPImpl.getInstance();
        iapImpl.restore(listener);

        Logger.apiReturnLog(TAG, "");
    }

    /**
     * @ingroup IAP
     * @brief 미처리한 구매정보를 콜백함수를 통해 수신/제공한다.
     *
     * @param [in] listener 결과값을 전달 받을 콜백
     */
    public static void restoreRecipt(IAPRestoreReceiptListener listener) {
        String logMessage = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, logMessage);

        IAPImpl iapImpl = IAPImpl.getInstance();
        // The method name keeps the restoreRecipt spelling, and callers must use that spelling.
        iapImpl.restoreRecipt(listener);

        Logger.apiReturnLog(TAG, "");
    }

    /**
     * @deprecated
     * @ingroup IAP
     * @brief Deprecated
     */
    @Deprecated
    public static void getBadgeInfo(String locationCode, IAPBadgeInfoListener listener) {
        // Deprecated, but it still forwards to IAPImpl.getBadgeInfo, which reports through
        // IAPBadgeInfoListener.
        String logMessage = String.format("locationCode = %s, listener = %s", locationCode, listener);
        Logger.apiCalledLog(TAG, logMessage);

        IAPImpl iapImpl = IAPImpl.getInstance();
        iapImpl.getBadgeInfo(locationCode, listener);

        Logger.apiReturnLog(TAG, "");
    }

    /**
     * @ingroup IAP
     * @brief 마켓 선택 화면을 표시하고, 선택 결과를 콜백함수를 통해 수신한다.
     *
     * @param [in] listener 결과값을 전달 받을 콜백
     */
    public static void showMarketSelection(IAPMarketInfoListener listener) {
        String logMessage = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, logMessage);

        IAPImpl iapImpl = IAPImpl.getInstance();
        // The market choice comes back in the same IAPMarketInfoListener shape that initialize
        // uses.
        iapImpl.showMarketSelection(listener);

        Logger.apiReturnLog(TAG, "");
    }

    /**
     * @ingroup IAP
     * @brief 유저 잔액 정보를 콜백함수를 통해 수신/제공한다.
     *
     * 콜백함수 인자의 int 형태로 정보를 리턴한다.
     *
     * @param [in] listener 결과값을 전달 받을 콜백
     */
    public static void getBalanceInfo(IAPBalanceInfoListener listener) {
        String logMessage = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, logMessage);

        IAPImpl iapImpl = IAPImpl.getInstance();
        // The remaining balance is reported as an int through onIAPBalance.
        iapImpl.getBalanceInfo(listener);

        Logger.apiReturnLog(TAG, "");
    }

    /**
     * @ingroup IAP
     * @brief 충전 화면을 표시하고, 잔액 정보를 콜백함수를 통해 수신한다.
     *
     * @param [in] listener 결과값을 전달 받을 콜백
     */
    public static void showCharge(IAPBalanceInfoListener listener) {
        String logMessage = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, logMessage);

        IAPImpl iapImpl = IAPImpl.getInstance();
        // The balance after the charge screen comes back through the same IAPBalanceInfoListener
        // used by getBalanceInfo.
        iapImpl.showCharge(listener);

        Logger.apiReturnLog(TAG, "");
    }

    /**
     * @ingroup IAP
     * @brief 사용 가능한 마켓 정보를 전달 받기 위한 콜백함수를 지원한다.
     */
    public interface IAPMarketInfoListener {
        public void onIAPMarketInfo(ResultAPI resultAPI, List<IAPType> listApiInfo);
    }

    /**
     * @ingroup IAP
     * @brief 배지 정보를 전달 받기 위한 콜백함수를 지원한다.
     */
    public interface IAPBadgeInfoListener {
        public void onIAPBadge(ResultAPI resultAPI, IAPBadge badge);
    }

    /**
     * @ingroup IAP
     * @brief 상점 정보와 상품 개수를 전달 받기 위한 콜백함수를 지원한다.
     */
    public interface IAPShopInfoListener {
        /**
         * productCount is passed as a separate argument next to shop, which also holds its own
         * productList.
         */
        public void onIAPShopInfo(ResultAPI resultAPI, IAPShop shop, int productCount);
    }

    /**
     * @ingroup IAP
     * @brief IAP 구매 결과를 전달 받기 위한 콜백함수를 지원한다.
     */
    @Deprecated
    public interface IAPPurchaseListener {
        public void onIAPPurchase(ResultAPI resultAPI, IAPProduct iapInfo, String errorMessage);
    }

    /**
     * @ingroup IAP
     * @brief IAP 구매 시 결과를 알기 위해 콜백함수로 결과를 수신/제공한다.
     *
     */
    public interface IAPPurchaseReceiptListener {
        public void onIAPPurchaseReceipt(ResultAPI resultAPI, IAPReceipt receipt);
    }

    /**
     * @ingroup IAP
     * @brief IAP 구매복원 처리 시 콜백함수로 결과를 수신/제공한다.
     */
    @Deprecated
    public interface IAPRestoreListener {
        /**
         * Deprecated callback that returns restored products as IAPProduct objects plus a String
         * array of market ids.
         */
        public void onIAPRestore(ResultAPI resultAPI, IAPProduct[] iapInfo, String[] marketId);
    }

    /**
     * @ingroup IAP
     * @brief IAP 구매복원 처리 시 콜백함수로 결과를 수신/제공한다.
     *
     */
    public interface IAPRestoreReceiptListener {
        /**
         * Receives the restored purchases as an IAPReceipt array, the form that restoreRecipt
         * produces.
         */
        public void onIAPRestoreReceipt(ResultAPI resultAPI, IAPReceipt[] receipts);
    }

    /**
     * @ingroup IAP
     * @brief 잔액 정보를 가져올 때 결과 수신 콜백함수를 지원한다.
     */
    public interface IAPBalanceInfoListener {
        public void onIAPBalance(ResultAPI resultAPI, int remainBalance);
    }

    /**
     * @ingroup IAP
     * @brief IAP 구매 시 사용하는 결제 프로덕트 정보
     */
    public static class IAPProduct extends DataModel {
        /**
         * The JSON constructor fills gamePid from the key "pid" and marketPid from "market_pid".
         */
        public String gamePid;
        public String marketPid;
        @Deprecated
        public String title;
        @Deprecated
        public String productDescription;
        @Deprecated
        public String productImageUrl;
        @Deprecated
        public String titleLandscapeImageUrl;
        @Deprecated
        public String titlePortraitImageUrl;
        @Deprecated
        public String descLandscapeImageUrl;
        @Deprecated
        public String descPortraitImageUrl;
        public String currency;
        /**
         * This field is stored as a double. When parsed from JSON without a numeric "price", it
         * takes the value of optDouble's fallback, which is NaN.
         */
        public double price;
        public String displayPrice;
        @Deprecated
        public String badgeImageUrl;
        /**
         * Stays null unless the full-field constructor runs, which always creates it, or the
         * parsed JSON contains a series_product_info object.
         */
        @Deprecated
        public SeriesInfo seriesInfo = null;
        /**
         * The JSON constructor sets this field, and salesExpireUTC, to -1 when the key is absent.
         * That keeps a missing time apart from a real time of 0.
         */
        @Deprecated
        public long salesStartUTC;
        @Deprecated
        public long salesExpireUTC;
        @Deprecated
        public String productType;

        /**
         * In the JSON constructor this holds the exact string that was parsed. In the full-field
         * constructor it holds whatever the caller passes.
         */
        public String originalJson;

        @Deprecated
        public class SeriesInfo extends DataModel {
            @Deprecated
            public int seriesSeq;
            @Deprecated
            public int seriesTotalCount;
            @Deprecated
            public int seriesPurchaseStatus;
            @Deprecated
            public String originalJson;

            public SeriesInfo() {
            }

            public SeriesInfo(int seriesSeq, int seriesTotalCount, int seriesPurchaseStatus, String originalJson) {
                this.seriesSeq = seriesSeq;
                this.seriesTotalCount = seriesTotalCount;
                this.seriesPurchaseStatus = seriesPurchaseStatus;

                this.originalJson = originalJson;
            }

            /**
             * This constructor reads camelCase keys such as "seriesSeq". IAPProduct(String) does
             * not call it; instead it reads the snake_case keys of series_product_info itself.
             */
            public SeriesInfo(String jsonProductInfo) throws JSONException {
                // TextUtils.isEmpty is true for both null and "", so an empty string also throws,
                // with the message "jsonProductInfo is null".
                if (TextUtils.isEmpty(jsonProductInfo)) {
                    throw new JSONException("jsonProductInfo is null");
                }

                originalJson = jsonProductInfo;
                // Malformed JSON throws JSONException here. A missing key falls back to optInt's
                // default, 0.
                JSONObject json = new JSONObject(originalJson);
                seriesSeq = json.optInt("seriesSeq");
                seriesTotalCount = json.optInt("seriesTotalCount");
                seriesPurchaseStatus = json.optInt("seriesPurchaseStatus");
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("[SeriesInfo]");
                sb.append("\n    seriesSeq: " + seriesSeq);
                sb.append("\n    seriesTotalCount: " + seriesTotalCount);
                sb.append("\n    seriesPurchaseStatus: " + seriesPurchaseStatus);
                sb.append("\n");
                return sb.toString();
            }
        }

        /**
         * Leaves every field at its default, with seriesInfo null and price 0.0.
         */
        public IAPProduct() {
        }

        /**
         * The description argument is stored in productDescription.
         */
        public IAPProduct(String gamePid, String marketPid, String currency, double price, String displayPrice,
                          String title, String description, String productImageUrl, String badgeImageUrl,
                          String titleLandscapeImageUrl, String titlePortraitImageUrl, String descLandscapeImageUrl,
                          String descPortraitImageUrl, long salesStartUTC, long salesExpireUTC, String productType, int seriesSeq,
                          int seriesTotalCount, int seriesPurchaseStatus, String originalJson) {
            this.gamePid = gamePid;
            this.marketPid = marketPid;
            this.currency = currency;
            this.price = price;
            this.displayPrice = displayPrice;
            this.title = title;
            this.productDescription = description;
            this.productImageUrl = productImageUrl;
            this.badgeImageUrl = badgeImageUrl;
            this.titleLandscapeImageUrl = titleLandscapeImageUrl;
            this.titlePortraitImageUrl = titlePortraitImageUrl;
            this.descLandscapeImageUrl = descLandscapeImageUrl;
            this.descPortraitImageUrl = descPortraitImageUrl;
            this.salesStartUTC = salesStartUTC;
            this.salesExpireUTC = salesExpireUTC;
            this.productType = productType;
            // The SeriesInfo is always created here, even when all three series values are 0, and
            // its originalJson is left null.
            this.seriesInfo = new SeriesInfo();
            this.seriesInfo.seriesSeq = seriesSeq;
            this.seriesInfo.seriesTotalCount = seriesTotalCount;
            this.seriesInfo.seriesPurchaseStatus = seriesPurchaseStatus;
            this.originalJson = originalJson;
        }


        public IAPProduct(String jsonProductInfo) throws JSONException {
            // Rejects null or empty input before parsing, so originalJson is never empty after a
            // successful parse.
            if (TextUtils.isEmpty(jsonProductInfo)) {
                throw new JSONException("jsonProductInfo is null");
            }

            originalJson = jsonProductInfo;
            JSONObject json = new JSONObject(originalJson);
            // optString returns an empty string for absent keys, so parsed string fields become ""
            // rather than null.
            gamePid = json.optString("pid");
            marketPid = json.optString("market_pid");
            currency = json.optString("currency");
            price = json.optDouble("price");
            displayPrice = json.optString("display_price");
            title = json.optString("title");
            productDescription = json.optString("description");
            productImageUrl = json.optString("product_img_url");
            badgeImageUrl = json.optString("badge_img_url");
            titleLandscapeImageUrl = json.optString("title_landscape_img_url");
            titlePortraitImageUrl = json.optString("title_portrait_img_url");
            descLandscapeImageUrl = json.optString("desc_landscape_img_url");
            descPortraitImageUrl = json.optString("desc_portrait_img_url");
            salesStartUTC = json.optLong("sales_start_time_ms", -1);
            salesExpireUTC = json.optLong("sales_expire_time_ms", -1);
            // Products whose JSON has no product_type are recorded as "general".
            productType = json.optString("product_type", "general");


            // seriesInfo
            JSONObject jsonInfo = json.optJSONObject("series_product_info");
            // Without a series_product_info object, seriesInfo stays null. When present, only the
            // three counters are copied and seriesInfo.originalJson stays null.
            if (jsonInfo != null) {
                seriesInfo = new SeriesInfo();
                seriesInfo.seriesSeq = jsonInfo.optInt("series_seq");
                seriesInfo.seriesTotalCount = jsonInfo.optInt("series_total_count");
                seriesInfo.seriesPurchaseStatus = jsonInfo.optInt("series_purchase_status");
            }
        }

        /**
         * A null seriesInfo appears in the output as the text "null".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[IAPProduct]");
            sb.append("\n    gamePid: " + gamePid);
            sb.append("\n    marketPid: " + marketPid);
            sb.append("\n    currency: " + currency);
            sb.append("\n    price: " + price);
            sb.append("\n    displayPrice: " + displayPrice);
            sb.append("\n    title: " + title);
            sb.append("\n    productDescription: " + productDescription);
            sb.append("\n    productImageUrl: " + productImageUrl);
            sb.append("\n    badgeImageUrl: " + badgeImageUrl);
            sb.append("\n    titleLandscapeImageUrl: " + titleLandscapeImageUrl);
            sb.append("\n    titlePortraitImageUrl: " + titlePortraitImageUrl);
            sb.append("\n    descLandscapeImageUrl: " + descLandscapeImageUrl);
            sb.append("\n    descPortraitImageUrl: " + descPortraitImageUrl);
            sb.append("\n    salesStartUTC: " + salesStartUTC);
            sb.append("\n    salesExpireUTC: " + salesExpireUTC);
            sb.append("\n    productType: " + productType);
            sb.append("\n  " + seriesInfo);
            sb.append("\n");
            return sb.toString();
        }
    }

    /**
     * @ingroup IAP
     * @brief IAP 구매된 내역 및 결제 정보
     */
    public static class IAPReceipt extends DataModel {
        /** @copydoc IAP::IAPProduct */
        public IAPProduct product;
        /**
         * The full-field constructor stores these fields as passed, without parsing or checks.
         */
        public String iapTransactionId;
        public String additionalInfo;

        public IAPReceipt() {

        }

        /**
         * Stores the given product reference directly, so later changes to that IAPProduct show
         * through this receipt.
         */
        public IAPReceipt(IAPProduct product, String iapTransactionId, String additionalInfo) {
            this.product = product;
            this.iapTransactionId = iapTransactionId;
            this.additionalInfo = additionalInfo;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[IAPReceipt]");
            sb.append("\n    product: " + product);
            sb.append("\n    iapTransactionId: " + iapTransactionId);
            sb.append("\n    additionalInfo: " + additionalInfo);
            sb.append("\n");
            return sb.toString();
        }
    }

    /**
     * @ingroup IAP
     * @brief IAP 배지 정보
     */
    @Deprecated
    public static class IAPBadge extends DataModel {
        @Deprecated
        public String locationCode;
        @Deprecated
        public int shopId;
        @Deprecated
        public String shopType;
        @Deprecated
        public boolean badgeExist;
        @Deprecated
        public String badgeImageUrl;

        @Deprecated
        public String originalJson;

        /**
         * Leaves all fields at their defaults. Only the JSON constructor parses input.
         */
        public IAPBadge() {

        }

        public IAPBadge(String locationCode, int shopId, String shopType, boolean badgeExist, String badgeImageUrl, String originalJson) {
            this.locationCode = locationCode;
            this.shopId = shopId;
            this.shopType = shopType;
            this.badgeExist = badgeExist;
            this.badgeImageUrl = badgeImageUrl;
            this.originalJson = originalJson;
        }

        public IAPBadge(String jsonBadgeInfo) throws JSONException {
            if (TextUtils.isEmpty(jsonBadgeInfo)) {
                throw new JSONException("jsonBadgeInfo is null");
            }

            // Uses the same keys as IAPShop: "location_code", "shop_id", "type", "badge" and
            // "badge_img_url".
            originalJson = jsonBadgeInfo;
            JSONObject json = new JSONObject(originalJson);
            locationCode = json.optString("location_code");
            shopId = json.optInt("shop_id");
            shopType = json.optString("type");
            // Any non-zero "badge" value counts as true. For example, 2 gives true, while 0 or a
            // missing key (optInt gives 0) gives false.
            badgeExist = json.optInt("badge") != 0 ? true : false;
            badgeImageUrl = json.optString("badge_img_url");
        }

    }

    /**
     * @ingroup IAP
     * @brief IAP 상점 정보
     */
    public static class IAPShop extends DataModel {
        public String locationCode;
        public int shopId;
        public String shopType;
        @Deprecated
        public boolean badgeExist;
        @Deprecated
        public String badgeImageUrl;

        public String originalJson;

        /**
         * Null after the no-arg constructor. After a successful JSON parse it is non-null but may
         * be empty.
         */
        public List<IAPProduct> productList;

        public IAPShop() {
        }

        /**
         * Keeps the caller's list reference as is.
         */
        public IAPShop(String locationCode, int shopId, String shopType, boolean badgeExist, String badgeImageUrl, String originalJson, List<IAPProduct> productList) {
            this.locationCode = locationCode;
            this.shopId = shopId;
            this.shopType = shopType;
            this.badgeExist = badgeExist;
            this.badgeImageUrl = badgeImageUrl;

            this.originalJson = originalJson;
            this.productList = productList;
        }

        public IAPShop(String jsonShopInfo) throws JSONException {
            // Null and empty strings both throw here, before any parsing happens.
            if (TextUtils.isEmpty(jsonShopInfo)) {
                throw new JSONException("jsonShopInfo is null");
            }

            originalJson = jsonShopInfo;
            JSONObject json = new JSONObject(originalJson);
            locationCode = json.optString("location_code");
            shopId = json.optInt("shop_id");
            shopType = json.optString("type");
            // Reads the badge flag the same way as IAPBadge, where a non-zero int means true.
            badgeExist = json.optInt("badge") != 0 ? true : false;
            badgeImageUrl = json.optString("badge_img_url");

            // productList
            JSONArray jsonArray = json.optJSONArray("product_list");
            // When "product_list" is missing or is not an array, optJSONArray returns null and
            // createProductList throws. That makes the whole shop parse fail instead of producing
            // a shop with no products.
            productList = createProductList(jsonArray);
        }

        /**
         * Builds one IAPProduct per array element, in array order. An empty array gives an empty
         * list. If any element is not a JSON object, or fails the IAPProduct parse, the whole list
         * fails with a JSONException.
         */
        List<IAPProduct> createProductList(JSONArray jsonArray) throws JSONException {
            if (jsonArray == null) {
                throw new JSONException("Invalid shop product list");
            }

            int size = jsonArray.length();
            // The list is sized to the element count, since exactly one product is added per
            // element.
            List<IAPProduct> list = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                JSONObject jsonProduct = jsonArray.getJSONObject(i);
                // Each element is turned back into a string and parsed again, so every product's
                // originalJson is that string form of the element, not a slice of the shop's
                // originalJson.
                IAPProduct product = new IAPProduct(jsonProduct.toString());
                list.add(product);
            }

            return list;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[IAPShop]");
            sb.append("\n    locationCode: " + locationCode);
            sb.append("\n    shopId: " + shopId);
            sb.append("\n    shopType: " + shopType);
            sb.append("\n    badgeExist: " + badgeExist);
            sb.append("\n    badgeImageUrl: " + badgeImageUrl);
            sb.append("\n    productList: ");
            // A null productList prints only the productList header, with no entries under it.
            if (productList != null) {
                for (IAPProduct item : productList) {
                    sb.append("\n" + item);
                }
            }
            sb.append("\n");
            return sb.toString();
        }
    }

}
