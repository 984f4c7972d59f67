package com.galvivo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ResultAPI is a callback data structure provided by SDK API.
 *
 */
public class ResultAPI
{
    /**
     * A freshly constructed result reports success, with code SUCCESS, message "SUCCESS" and zero
     * latency.
     */
    public int errorCode = SUCCESS;

    /**
     * description of result.
     */
    public String errorMessage =  "SUCCESS";

    /**
     * latency of SDK API action
     */
    public long latencyMs = 0;



    public ResultAPI(){};
    public ResultAPI( int errorCode, String errorMessage)
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Success code
     * The errorCode sets success when SDK API call is success.
     *
     */
    public static final int SUCCESS = 0;


// ERROR CODE
// SDK API call failure.

    /**
     * HIVE SDK unknown error code.
     */
    public static final int UNKNOWN = -99;

    /**
     * errorCode sets failed when the wrong argument value is delivered to API.
     */
    public static final int INVALID_PARAM = -1;

    /**
     * This error code is returned when the performing API call is not supported function.
     */
    public static final int NOT_SUPPORTED = -2;

    /**
     * This error code is returned when the same API call is made while it is still in progress.
     */
    public static final int IN_PROGRESS = -3;

    /**
     * This error code is returned when no server response is received for the API call that is awaiting server response.
     */
    public static final int TIMEOUT = -4;

    /**
     * This error code is returned when it cannot access the user's network.
     */
    public static final int NETWORK = -5;
    /**
     * This error code is returned when CANCEL is selected while the API call is performing UI action.
     */
    public static final int CANCELED = -6;
    /**
     * This error code is returned when SDK initialization is needed for requesting CAFE SDK API.
     */
    public static final int NEED_INITIALIZE = -7;

    /**
     * This error code is returned when server response fails during request CAFE SDK API.
     * Check the errorCode and errorMessage fields of ResultApi value for error details.
     */
    public static final int RESPONSE_FAIL = -8;
    /**
     * This error code is returned when the session is invalid.
     */
    public static final int INVALID_SESSION = -9;

    /**
     * This error code is returned when game player data needs to be restored.
     */
    public static final int NEED_RESTORE = -10;

    /**
     * This error code is returned when a conflict occurs in game player data.
     */
    public static final int CONFLICT_PLAYER = -11;


    /**
     * This is the error code returned when the user is on the black list.
     *
     */
    public static final int BLACKLIST = -12;

    /**
     * This is the error code returned when an error occurs because of the developer.
     *
     */
    public static final int DEVELOPER_ERROR = -13;

    /**
     * This is the error code returned when the user tries a promotion code that is already used.
     *
     */
    public static final int DUPLICATED_PROMOTION_CODE = -14;

    /**
     * SUCCESS
     * errorCode when the item is purchased but not granted to the player.
     */
    public static final int ITEM_DELIVERY_DELAYED = 11;

    /**
     * SUCCESS
     * errorCode to deliver to player when item purchase authorization and item granting is done properly.
     */
    public static final int AUTHORIZED = 20;

    /**
     * SUCCESS
     * errorCode to deliver to player when the item not purchased.
     */
    public static final int NOT_OWNED = 10;
    /**
     * Shares the value 10 with NOT_OWNED, so the two cannot be told apart by code, and toString
     * prints RESTORE_NOT_OWNED for both.
     */
    public static final int RESTORE_NOT_OWNED = 10;



    /**
     * Any code of 0 or above counts as success, including NOT_OWNED (10), ITEM_DELIVERY_DELAYED
     * (11) and AUTHORIZED (20). Every negative code is a failure, UNKNOWN (-99) included.
     */
    public Boolean isSuccess() { return (errorCode >= 0); }
    public Boolean isFailure() { return !isSuccess(); }

    /**
     * latencyMs is always written here, even when 0. A null errorMessage drops that key, because
     * put with a null value removes it.
     */
    public JSONObject toJson()
    {
        JSONObject resJsonParam = new JSONObject();
        try
        {
            resJsonParam.put("errorCode",errorCode);
            resJsonParam.put("errorMessage",errorMessage);
            resJsonParam.put("latencyMs",latencyMs);

        } catch (JSONException e) {
            // A JSONException is only printed, and whatever was already put is still returned.
            e.printStackTrace();
        }
        return resJsonParam;
    }
    @Override
    public String toString()
    {
        String errorCodeMsg;
        // A new constant needs its own case here. Any unmatched code prints as UNKNOWN, the same
        // as -99.
        switch (errorCode) {
            case SUCCESS:
                errorCodeMsg = "SUCCESS";
                break;
            case UNKNOWN:
                errorCodeMsg = "UNKNOWN";
                break;
            case INVALID_PARAM:
                errorCodeMsg = "INVALID_PARAM";
                    break;
            case NOT_SUPPORTED:
                errorCodeMsg = "NOT_SUPPORTED";
                break;
            case IN_PROGRESS:
                errorCodeMsg = "IN_PROGRESS";
                break;
            case TIMEOUT:
                errorCodeMsg = "TIMEOUT";
            break;
            case NETWORK:
                errorCodeMsg = "NETWORK";
                break;
            case CANCELED:
                errorCodeMsg = "CANCELED";
                break;
            case NEED_INITIALIZE:
                errorCodeMsg = "NEED_INITIALIZE";
            break;
            case RESPONSE_FAIL:
                errorCodeMsg = "RESPONSE_FAIL";
                break;
            case INVALID_SESSION:
                errorCodeMsg = "INVALID_SESSION";
                break;
            case NEED_RESTORE:
                errorCodeMsg = "NEED_RESTORE";
                break;
            case CONFLICT_PLAYER:
                errorCodeMsg = "CONFLICT_PLAYER";
                break;
            case BLACKLIST:
                errorCodeMsg = "BLACKLIST";
                break;
            case DEVELOPER_ERROR:
                errorCodeMsg = "DEVELOPER_ERROR";
                break;
            case DUPLICATED_PROMOTION_CODE:
                errorCodeMsg = "DUPLICATED_PROMOTION_CODE";
                break;
            case ITEM_DELIVERY_DELAYED:
                errorCodeMsg = "ITEM_DELIVERY_DELAYED";
                break;
            case AUTHORIZED:
                errorCodeMsg = "AUTHORIZED";
                break;
            case RESTORE_NOT_OWNED:
                errorCodeMsg = "RESTORE_NOT_OWNED";
                break;
            default:
                errorCodeMsg = "UNKNOWN";
                break;
        };
        // A latency of 0 is left out of the text. A nonzero value is appended, e.g. "ResultAPI {
        // code = TIMEOUT, msg = ..., latency = 120 }".
        if( latencyMs == 0)
        {
            return "ResultAPI { code = " + errorCodeMsg + ", msg = " + errorMessage + " }\n";
        }else {
            return "ResultAPI { code = " + errorCodeMsg + ", msg = " + errorMessage + ", latency = " + latencyMs + " }\n";

        }
    }
}
