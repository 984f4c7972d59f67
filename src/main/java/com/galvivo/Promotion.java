/*
 * Exposes the promotion features as static calls. Each call logs itself, hands its arguments
 * unchanged to the instance from PromotionImpl.getInstance(), and logs the return. Results reach
 * the caller later through the listener interfaces declared here; getOfferwallState is the one
 * exception and returns its value directly. Most nested enums pair each constant with a lowercase
 * string, and three of them keep a reverse lookup map built once when the enum is loaded.
 * AppInvitationData and AppInvitationCampaign can be built from a JSON string and turned back into
 * a JSONObject, with the QR code held as raw bytes and carried in JSON as hex text. Apart from the
 * TAG used for logging, the static calls share no state in this class.
 */
package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.PromotionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface between CAFE SDK and Game SDK.
 *
 * The interface defines the functions of Promotion.
 *
 */
public class Promotion
{
    /**
     * Tag passed to every Logger call in this class, so each call line and its return line can be
     * matched to Promotion.
     */
    public final static String TAG = Promotion.class.getSimpleName();

    /**
     * Diplay an promotion covering whole screen.
     * <p>Display promotion such as notice, event and offerwall covering whole screen of game</p>
     *
     * @param promotionType type of promotion view
     * @param isForced bool type of promotion is forced or not.
     * @param listener promotion result callback listener
     */
    public static void showPromotion( PromotionViewType promotionType, Boolean isForced, PromotionViewListener listener )
    {
        // Only the listener goes into the call log; promotionType and isForced are forwarded
        // without being logged.
        String log = String.format( "listener = %s", listener );
        Logger.apiCalledLog( TAG, log );
        PromotionImpl impl = PromotionImpl.getInstance();
        // Every public call here follows the same steps: log the call, fetch the PromotionImpl
        // instance, forward the arguments unchanged, then log the return. The outcome reaches the
        // caller only through the listener, so the method can return before the view has been
        // shown or closed.
        impl.showPromotion(promotionType,isForced,listener);

        // An empty string is logged as the return value because the outcome goes to the listener,
        // not back to the caller.
        Logger.apiReturnLog( TAG, "" );
    }


    /**
     * Diplay custom contents.
     *
     * @param customType type of custom view
     * @param tags A string value set by user to fetch data.
     *
     * @param listener promotion result callback listener
     */
    public static void showCustomContents( PromotionCustomType customType, String tags, PromotionViewListener listener )
    {
        String log = String.format( "listener = %s", listener );
        Logger.apiCalledLog( TAG, log );
        PromotionImpl impl = PromotionImpl.getInstance();
        // customType and tags are forwarded as given; tags never appears in the log.
        impl.showCustomContents(customType,tags,listener);
        Logger.apiReturnLog( TAG, "" );
    }

    /**
     * Get offerwall display information.
     *
     * @return offerwall state
     */
    public static OfferwallState getOfferwallState( )
    {
        // null is passed as the log text because this call takes no arguments.
        Logger.apiCalledLog( TAG, null );
        PromotionImpl impl = PromotionImpl.getInstance();
        // Unlike the other calls, the state comes back synchronously from the impl instead of
        // through a listener.
        OfferwallState retVal = impl.getOfferwallState();
        // The logged value is the lowercase string, such as "enabled", not the enum constant name.
        Logger.apiReturnLog( TAG, retVal.getValue() );
        return retVal;
    }

    /**
     * Display offerwall.
     *
     * @param listener promotion result callback listener
     */
    public static void showOfferwall( PromotionViewListener listener )
    {
        String log = String.format( "listener = %s", listener );
        Logger.apiCalledLog( TAG, log );
        PromotionImpl impl = PromotionImpl.getInstance();
        impl.showOfferwall(listener);
        Logger.apiReturnLog( TAG, "" );
    }


    /**
     * Display an promotion view to ask playing a review.
     *
     * @param listener promotion result callback listener
     */
    public static void showReview( PromotionViewListener listener )
    {
        String log = String.format( "listener = %s", listener );
        Logger.apiCalledLog( TAG, log );
        PromotionImpl impl = PromotionImpl.getInstance();
        impl.showReview(listener);
        Logger.apiReturnLog( TAG, "" );
    }


    /**
     * Show exit view when game is terminated.
     *
     * @param listener promotion result callback listener.
     */
    public static void showExit( PromotionViewListener listener )
    {
        String log = String.format( "listener = %s", listener );
        Logger.apiCalledLog( TAG, log );
        PromotionImpl impl = PromotionImpl.getInstance();
        impl.showExit(listener);
        Logger.apiReturnLog( TAG, "" );
    }


    /**
     * Get information return by Promotion server
     * info: array of PromotionViewInfo
     *
     * @param type custom type of the information to fetch
     *
     * @param identifier A string value set by user to fetch data.
     *
     * @param listener View information result callback listener

     * @see PromotionCustomType
     * @see PromotionViewInfo
     * @see PromotionViewInfoListener
     */
    public static void getViewInfo( PromotionCustomType type, String identifier, PromotionViewInfoListener listener )
    {
        String log = String.format( "listener = %s", listener );
        Logger.apiCalledLog( TAG, log );
        PromotionImpl impl = PromotionImpl.getInstance();
        // type and identifier go to the impl as given; the matching PromotionViewInfo list arrives
        // later in PromotionViewInfoListener.onReceiveInfo.
        impl.getViewInfo(type,identifier,listener);
        Logger.apiReturnLog( TAG, "" );
    }




    /**
     * Get badge information.
     *
     * @param listener badge information result callback listener
     * @see Promotion.PromotionBadge
     */
    public static void getBadgeInfo( PromotionBadgeInfoListener listener )
    {
        String log = String.format( "listener = %s", listener );
        Logger.apiCalledLog( TAG, log );
        PromotionImpl impl = PromotionImpl.getInstance();
        impl.getBadgeInfo(listener);
        Logger.apiReturnLog( TAG, "" );
    }

    /**
     * Asks the impl for invitation data; the result arrives as AppInvitationData through
     * AppInvitationDataListener.onAppInvitationData.
     */
    public static void getAppInvitationData( AppInvitationDataListener listener )
    {
        String log = String.format( "listener = %s", listener );
        Logger.apiCalledLog( TAG, log );
        PromotionImpl impl = PromotionImpl.getInstance();
        impl.getAppInvitationData(listener);
        Logger.apiReturnLog( TAG, "" );
    }

    /**
     * Set additional information used by Promotion.
     *
     * @param info Additional information.
     * @see #showPromotion( PromotionViewType,Boolean, PromotionViewListener)
     * @see #showCustomContents( PromotionCustomType, String ,PromotionViewListener )
     */
    public static void setAdditionalInfo( String info )
    {
        // The info text is kept out of the call log, since String.format with an empty pattern
        // just yields an empty string.
        String log = String.format( "" );
        Logger.apiCalledLog( TAG, log );
        PromotionImpl impl = PromotionImpl.getInstance();
        // The value is only forwarded; this class keeps no copy of it.
        impl.setAdditionalInfo(info);
        Logger.apiReturnLog( TAG, "" );
    }


    /**
     * Enumeration of PromotionViewType. The promotion type to diplay promotion.
     */
    public enum  PromotionViewType {
        /**
         * Each constant carries the lowercase string that get() maps back to it.
         */
        BANNER("banner"),
        NEWS("news"),
        NOTICE("notice");

        /**
         * Reverse lookup from string value to constant, filled once when the enum class is
         * initialised.
         */
        private static Map<String,PromotionViewType>  map;

        /**
         * Enum constants are initialised before later static blocks, so values() is complete when
         * this loop runs.
         */
        static
        {
            map = new HashMap<String, PromotionViewType>();
            for( PromotionViewType t  : values() )
            {
                map.put( t.value, t);
            }
        }

        private PromotionViewType(String value)
        {
            this.value = value;
        }
        public String getValue() { return value;}
        private String value;

        /**
         * Lookup is exact and case-sensitive: get("news") returns NEWS, while get("News") or any
         * unknown string returns null, so callers must handle null.
         */
        public static PromotionViewType get(String value)
        {
            return map.get(value);
        }
    }
    /**
     * Enumeration of PromotionWebviewType. The type of webview type for Promotion.
     */
    public enum  PromotionWebviewType {
        /**
         * Its strings overlap with PromotionViewType (news, notice, banner) and with
         * PromotionCustomType (spot, direct), so the same text can resolve in more than one enum.
         */
        ALL("all"),
        NEWS("news"),
        NOTICE("notice"),
        BANNER("banner"),
        SPOT("spot"),
        CUSTOM_BOARD("custom_board"),
        CUSTOM_VIEW("custom_view"),
        OFFERWALL("offerwall"),
        UA("ua"),
        DIRECT("direct"),
        COMPANION("companion");

        private static Map<String,PromotionWebviewType>  map;

        static
        {
            map = new HashMap<String, PromotionWebviewType>();
            for( PromotionWebviewType t  : values() )
            {
                map.put( t.value, t);
            }
        }

        private PromotionWebviewType(String value)
        {
            this.value = value;
        }
        public String getValue() { return value;}
        private String value;

        /**
         * Follows the same rules as PromotionViewType.get: an exact string match, or null when
         * nothing matches.
         */
        public static PromotionWebviewType get(String value)
        {
            return map.get(value);
        }
    }

    /**
     * Enumeration of PromotionViewResultType.
     */
    public enum PromotionViewResultType{OPENED,CLOSED, NEED_TO_EXIT }

    /**
     * Enumeration of OfferwallState.
     */
    public enum OfferwallState {
        /**
         * Each constant has a string but there is no reverse lookup map, so a string cannot be
         * turned back into an OfferwallState through this enum.
         */
        ENABLED("enabled"),
        DISABLED("disabled"),
        UNKNOWN("unknown");


        private OfferwallState(String value)
        {
            this.value = value;
        }
        public String getValue() { return value;}
        private String value;
    }

    /**
     * Enumeration of PromotionCustomType.
     */
    public enum PromotionCustomType{
        /**
         * getValue gives the string, and get maps it back under the same exact-match, null-on-miss
         * rule.
         */
        VIEW("view"),
        BOARD("board"),
        SPOT("spot"),
        DIRECT("direct");
        private static Map<String,PromotionCustomType> map;

        static
        {
            map = new HashMap<String, PromotionCustomType>();
            for( PromotionCustomType t  : values() )
            {
                map.put( t.value, t);
            }
        }

        private PromotionCustomType(String value)
        {
            this.value = value;
        }
        public String getValue() { return value;}
        private String value;

        public static PromotionCustomType get(String value)
        {
            return map.get(value);
        }
    }
    /**
     * PromotionViewInfo.
     */
    public static class PromotionViewInfo extends DataModel
    {
        /**
         * Promotion view url.
         */
        public String url;

        /**
         * Post data string.
         */
        public String postString;
        /**
         * Both strings are stored as given, null included, with no checks.
         */
        public PromotionViewInfo(String url,String postString)
        {
            this.url = url;
            this.postString = postString;
        }

    }

    /**
     * One badge entry in the list handed to PromotionBadgeInfoListener.
     */
    public static class PromotionBadge extends DataModel
    {
        public PromotionBadgeTarget target;

        /**
         * Filled from the constructor's tag argument.
         */
        public String content_key;

        public String badgeType;

        public PromotionBadge( PromotionBadgeTarget target,String tag, String badgeType)
        {
            this.target = target;
            this.content_key = tag;
            this.badgeType = badgeType;
        }

        /**
         * Leaves all three fields null for callers that fill them in later.
         */
        public PromotionBadge()
        {}
    }
    /**
     * Each target pairs a value with a second key string; the two differ, for example NEWS has
     * value "news" but key "promotion.time_requested_new".
     */
    public enum  PromotionBadgeTarget {
        NEWS("news","promotion.time_requested_new"),
        NOTICE("notice","promotion.time_requested_notice"),
        CUSTOMVIEW("customview","promotion.time_requested_customview"),
        CUSTOMBOARD("customboard","promotion.time_requested_customboard");

        private String value;
        private String mPmKey;
        PromotionBadgeTarget(String value,String pmKey)
        {
            this.value = value;
            this.mPmKey = pmKey;
        }
        public String getValue() { return value;}

        /**
         * Returns the second string given to the constant, not the one from getValue().
         */
        public String getPromotionKey() {
            return mPmKey;
        }
    }
    /**
     * Callback for the show calls; resultType carries one of OPENED, CLOSED or NEED_TO_EXIT
     * together with the result.
     */
    public interface PromotionViewListener {
        void onPromotionView(ResultAPI result, PromotionViewResultType resultType);
    }

    public interface PromotionViewInfoListener {
        /**
         * Receive promotion information.
         *
         *
         * @param result HIVE SDK default error information
         * @param info list of PromotionViewInfo
         * @see PromotionViewInfo
         */
        void onReceiveInfo(ResultAPI result, ArrayList<PromotionViewInfo> info);
    }

    /**
     * Receives the badge list requested by getBadgeInfo.
     */
    public interface PromotionBadgeInfoListener {
        void onReceiveInfo(ResultAPI result, ArrayList<PromotionBadge> info);
    }


    /**
     * One invitation campaign, built from separate fields or from a JSON object string, and
     * written back out by toJson.
     */
    public static class AppInvitationCampaign
    {
        public String title;
        public String description;
        public String imageUrl;
        /**
         * Nested item object kept as a JSONObject; it stays null when the source has no "item"
         * object.
         */
        public JSONObject item;
        public int count;
        public int limit;

        /**
         * Leaves the strings and item null and both ints at 0.
         */
        public AppInvitationCampaign() {}
        public AppInvitationCampaign(String title,
                                     String description,
                                     String image_url,
                                     JSONObject item,
                                     int count,
                                     int limit)
        {
            this.title = title;
            this.description = description;
            this.imageUrl = image_url;
            this.item = item;
            this.count = count;
            this.limit = limit;
        }

        /**
         * Missing keys do not cause a failure: strings fall back to "", item to null, and count
         * and limit to 0. For example, {"title":"A"} gives title "A", an empty description and
         * imageUrl, a null item, and count and limit of 0.
         */
        public AppInvitationCampaign(String jsonCampaignInfo) throws JSONException {

            // TextUtils.isEmpty is true for both null and "", so either one throws here before
            // parsing starts.
            if (TextUtils.isEmpty(jsonCampaignInfo))
                throw new JSONException("jsonCampaignInfo is null");

            // Throws JSONException if the text is not a JSON object.
            JSONObject rootobj = new JSONObject(jsonCampaignInfo);
            this.title = rootobj.optString("title");
            this.description = rootobj.optString("description");
            // The image is read from the key "img", but toJson writes it as "imageUrl", so feeding
            // toJson output back in here leaves imageUrl as "".
            this.imageUrl = rootobj.optString("img");
            this.item = rootobj.optJSONObject("item");
            this.count = rootobj.optInt("count");
            this.limit = rootobj.optInt("limit");
        }

        /**
         * Builds a fresh object on each call; if a put throws JSONException, the exception is
         * printed and the keys added before it are still returned.
         */
        public JSONObject toJson()
        {
            JSONObject resJson = new JSONObject();
            try
            {
                resJson.put("title",title);
                resJson.put("description",description);
                resJson.put("imageUrl",imageUrl);
                resJson.put("item",item);
                resJson.put("count",count);
                resJson.put("limit",limit);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resJson;
        }

        @Override
        public String toString()
        {
            // Produces text such as Campaign {"title":"A",...} followed by a newline.
            StringBuffer sb = new StringBuffer();

            sb.append("Campaign ").append(toJson().toString()).append("\n");
            return sb.toString();
        }
    }

    /**
     * Invitation data delivered by getAppInvitationData: three links, the QR code bytes and two
     * campaign lists.
     */
    public static class AppInvitationData
    {
        /**
         * Raw bytes decoded from the hex string in invite_link.qrcode; toJson encodes them back to
         * hex.
         */
        public byte[] qrcode;
        public String inviteCommonLink;
        public String inviteHivemsgLink;
        public String inviteFacebookLink;
        /**
         * Built from campaigns.each and campaigns.stage respectively.
         */
        public AppInvitationCampaign[] eachCampaignList;
        public AppInvitationCampaign[] stageCampaignList;

        public AppInvitationData() {}
        public AppInvitationData(String inviteCommonlink,
                                 String inviteHivemsgLink,
                                 String inviteFacebookLink,
                                 byte[] qrcode,
                                 AppInvitationCampaign[] eachCampaignList,
                                 AppInvitationCampaign[] stageCampaignList)
        {
            this.qrcode = qrcode;
            this.inviteCommonLink = inviteCommonlink;
            this.inviteHivemsgLink = inviteHivemsgLink;
            this.inviteFacebookLink = inviteFacebookLink;
            this.eachCampaignList = eachCampaignList;
            this.stageCampaignList = stageCampaignList;
        }

        /**
         * The root needs an "invite_link" object and a "campaigns" object, and campaigns needs
         * "each" and "stage" arrays; a missing array makes createCampaignList throw JSONException.
         * Link fields fall back to "" when their keys are absent.
         */
        public AppInvitationData(String jsonUAdataInfo) throws JSONException { {

            if (TextUtils.isEmpty(jsonUAdataInfo))
                throw new JSONException("jsonCampaignInfo is null");

            JSONObject rootobj = new JSONObject(jsonUAdataInfo);
            JSONObject linkJsonObj = rootobj.optJSONObject("invite_link");
            // An absent qrcode key yields "", which hexToByteArray turns into null.
            this.qrcode = hexToByteArray(linkJsonObj.optString("qrcode"));
            this.inviteCommonLink = linkJsonObj.optString("common");
            this.inviteHivemsgLink = linkJsonObj.optString("hivemsg");
            this.inviteFacebookLink = linkJsonObj.optString("facebook");

            JSONObject campaignJsonObj = rootobj.optJSONObject("campaigns");
            // The lists are parsed one after the other; if "each" fails, "stage" is never read and
            // the constructor throws.
            this.eachCampaignList = createCampaignList(campaignJsonObj.optJSONArray("each"));
            this.stageCampaignList = createCampaignList(campaignJsonObj.optJSONArray("stage"));

        } }

        /**
         * Keeps the array order. An empty array gives a zero-length result, and an element that is
         * not an object makes getJSONObject throw JSONException.
         */
        AppInvitationCampaign[] createCampaignList(JSONArray jsonArray) throws JSONException
        {
            AppInvitationCampaign[] res_arr = null;
            if (jsonArray == null)
                throw new JSONException("Invalid campaign list");


            int it_num = jsonArray.length();

            res_arr = new AppInvitationCampaign[it_num];
            for(int i=0; i<it_num; i++) {
                JSONObject tmpobj = jsonArray.getJSONObject(i);
                // Each element is written back to text and parsed again by the string constructor,
                // so it gets the same defaults for missing keys.
                res_arr[i] = new AppInvitationCampaign(tmpobj.toString());
            }

            return res_arr;
        }
        /**
         * Decodes two hex digits per byte, high digit first, and returns null for null or empty
         * input. For example, "abc" has odd length, becomes "0abc", and yields {0x0a, 0xbc}.
         */
        byte[] hexToByteArray(String str){
            byte[] ba =null;
            if(str ==null || str.length() == 0){
                return null;
            }
            if(str.length() % 2 != 0){
                // Padding on the left keeps the numeric value: "abc" is read as 0x0abc and no
                // digit is dropped.
                str = "0" + str;
            }
            try {
                ba = new byte[str.length() / 2];
                for(int i = 0; i < ba.length; i++){
                    // The high digit is shifted into the top four bits; for "bc", 11 << 4 = 176,
                    // which cast to byte is -80.
                    ba[i] = (byte)(Character.digit(str.charAt(2 * i), 16) << 4);
                    // Adding the low digit fills the bottom four bits: -80 + 12 = -68, which is
                    // 0xbc as an unsigned byte.
                    ba[i] += (byte)Character.digit(str.charAt(2 * i + 1), 16);
                }
                return ba;
            }
            catch (Exception e) {
                return null;
            }
        }

        /**
         * Writes each byte as exactly two lowercase hex digits, and returns null for a null or
         * empty array. For example, {0x0a, 0xbc} gives "0abc".
         */
        String byteArrayToHex(byte[] ba){
            if(ba ==null || ba.length == 0){
                return null;
            }
            try{
                StringBuffer sb = new StringBuffer();
                for(int i = 0; i < ba.length; i++){
                    // Masking with 0xFF reads the byte as 0..255, and values under 16 get a
                    // leading "0", so 10 becomes "0a" rather than "a".
                    if( (ba[i] & 0xFF) < 0x10){
                        sb.append("0");
                    }
                    // The masked value is never negative, so radix 16 gives plain lowercase digits
                    // with no sign.
                    sb.append(Long.toString(ba[i]& 0xFF,16));
                }
                return sb.toString();
            }
            catch(Exception e)
            {
                return null;
            }
        }

        /**
         * The keys here differ from the parsed payload: the links are written flat as
         * inviteCommonLink, inviteHivemsgLink and inviteFacebookLink, not nested under
         * invite_link, so this output is not valid input for the string constructor.
         */
        public JSONObject toJson()
        {
            JSONObject resJson = new JSONObject();
            try
            {
                resJson.put("inviteCommonLink",inviteCommonLink);
                resJson.put("inviteHivemsgLink",inviteHivemsgLink);
                resJson.put("inviteFacebookLink",inviteFacebookLink);
                // Decoding "abc" earlier and encoding here gives "0abc", with the padding digit
                // kept.
                final String qrcodeStr = byteArrayToHex(qrcode);
                resJson.put("qrcode",qrcodeStr);

                JSONArray eachJsonArray = new JSONArray();
                // Both campaign lists must be non-null for these loops.
                for(AppInvitationCampaign e : this.eachCampaignList){
                    eachJsonArray.put(e.toJson());
                }
                resJson.put("eachCampaignList",eachJsonArray);

                JSONArray stageJsonArray = new JSONArray();
                for(AppInvitationCampaign e : this.stageCampaignList){
                    stageJsonArray.put(e.toJson());
                }
                resJson.put("stageCampaignList",stageJsonArray);

            } catch (JSONException e) {
                // A put failure is printed, and the partly built object is still returned.
                e.printStackTrace();
            }
            return resJson;
        }
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();

            // The output starts with "AppInvitationData " and ends with a newline.
            sb.append("AppInvitationData ").append(toJson().toString()).append("\n");
            return sb.toString();
        }

    }

    /**
     * Receives the result of getAppInvitationData.
     */
    public interface AppInvitationDataListener
    {
        void onAppInvitationData( ResultAPI result, AppInvitationData appInvitationData );
    }
}
