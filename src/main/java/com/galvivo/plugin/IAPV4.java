/*
 * Bridges engine calls to the com.galvivo.IAPV4 purchase API. executeNative picks a method by name
 * and runs it on the UI thread of the most recent HiveActivity. Each public method reads its
 * inputs from jsonParam, starts the matching call with a listener and returns an empty string at
 * once. The answer arrives later in that listener, which builds a reply with
 * HivePlugin.createResponse, adds the callback's data as JSON and hands the string to callEngine
 * under the caller's targetObject. The product, purchase and restore replies share the two private
 * converters that turn products and receipts into JSON.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPV4 {

    /**
     * Set once in the constructor and read inside every listener below, so all replies from this
     * bridge leave through the same engine.
     */
    private ICallEngine callEngine;

    public IAPV4(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Asks for the available markets and replies with each market type's enum name under
     * iapV4TypeList. The empty return value is only an acknowledgement, since the data comes back
     * through callEngine.
     */
    public String marketConnect(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.marketConnect(new com.galvivo.IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI result, List<com.galvivo.IAPV4.IAPV4Type> iapV4TypeList) {
                // The reply is built from both the callback's result and the incoming request, and
                // the fields below are added on top of it.
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                JSONArray iapV4TypeArray = new JSONArray();
                // If the list is null or a put fails, the exception is caught here and the reply
                // is still sent, just without iapV4TypeList.
                try {
                    for (com.galvivo.IAPV4.IAPV4Type item : iapV4TypeList) {
                        iapV4TypeArray.put(item.name());
                    }
                    resJsonParam.put("iapV4TypeList", iapV4TypeArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    /**
     * Fetches product details and the balance, and turns each product into an object with
     * IAPV4ProductToJson.
     */
    public String getProductInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.getProductInfo(new com.galvivo.IAPV4.IAPV4ProductInfoListener() {
            @Override
            public void onIAPV4ProductInfo(ResultAPI result, List<com.galvivo.IAPV4.IAPV4Product> iapV4ProductList, int balance) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                JSONArray iapV4ProductArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Product iapV4Product : iapV4ProductList) {
                        JSONObject iapV4ProductJson = IAPV4ProductToJson(iapV4Product);
                        iapV4ProductArray.put(iapV4ProductJson);
                    }
                    // balance is put after the list, so an exception while building the list
                    // leaves both keys out of the reply.
                    resJsonParam.put("iapV4ProductList", iapV4ProductArray);
                    resJsonParam.put("balance", balance);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String purchase(final String targetObject, final JSONObject jsonParam) {
        // optString gives an empty string for a missing key, so a request without marketPid still
        // reaches the purchase call with "" rather than null.
        String marketPid = jsonParam.optString("marketPid");
        String additionalInfo = jsonParam.optString("additionalInfo");

        com.galvivo.IAPV4.purchase(marketPid, additionalInfo, new com.galvivo.IAPV4.IAPV4PurchaseListener() {
            @Override
            public void onIAPV4Purchase(ResultAPI result, com.galvivo.IAPV4.IAPV4Receipt iapV4Receipt) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                // A null receipt leaves the iapV4Receipt key out, and the reply is still sent
                // without it.
                if (iapV4Receipt != null) {
                    try {
                        JSONObject jsonIapV4Receipt = IAPV4ReceiptToJson(iapV4Receipt);
                        resJsonParam.put("iapV4Receipt", jsonIapV4Receipt);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String restore(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.restore(new com.galvivo.IAPV4.IAPV4RestoreListener() {
            @Override
            public void onIAPV4Restore(ResultAPI result, List<com.galvivo.IAPV4.IAPV4Receipt> iapv4ReceiptList) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                JSONArray iapV4ReceiptArray = new JSONArray();
                try {
                    // Null entries are skipped, so the array can be shorter than the callback's
                    // list: three receipts with one null yield two objects.
                    for (com.galvivo.IAPV4.IAPV4Receipt iapV4Receipt : iapv4ReceiptList) {
                        if (iapV4Receipt != null) {
                            JSONObject jsonIapV4Receipt = IAPV4ReceiptToJson(iapV4Receipt);
                            iapV4ReceiptArray.put(jsonIapV4Receipt);
                        }
                    }
                    // The key is spelled iapv4ReceiptList with a lower-case v, unlike the other
                    // reply keys, and the engine side must read that exact spelling.
                    resJsonParam.put("iapv4ReceiptList", iapV4ReceiptArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String transactionFinish(final String targetObject, final JSONObject jsonParam) {
        // A missing marketPid is passed on as an empty string.
        String marketPid = jsonParam.optString("marketPid");

        com.galvivo.IAPV4.transactionFinish(marketPid, new com.galvivo.IAPV4.IAPV4TransactionFinishListener() {
            @Override
            public void onIAPV4TransacionFinish(ResultAPI result, String marketPid) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                try {
                    // This marketPid is the listener's own parameter, which hides the outer local,
                    // so the reply echoes the pid the callback reports.
                    resJsonParam.put("marketPid", marketPid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    public String transactionMultiFinish(final String targetObject, final JSONObject jsonParam) {
        // Starts as an empty list so a missing or malformed marketPidList still yields a list; if
        // reading stops partway, the pids read before it are kept and the call goes ahead with
        // them.
        List<String> marketPidList = new ArrayList<String>();
        try {
            JSONArray marketPidArray = jsonParam.getJSONArray("marketPidList");
            for (int i = 0; i < marketPidArray.length(); i++) {
                String marketPid = marketPidArray.getString(i);
                marketPidList.add(marketPid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.galvivo.IAPV4.transactionMultiFinish(marketPidList, new com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener() {
            @Override
            public void onIAPV4TransacionMultiFinish(List<ResultAPI> resultList, List<String> marketPidList) {
                // Passes null as the result because the outcomes are per pid and go into
                // resultList, one object per entry from result.toJson().
                JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);

                try {
                    JSONArray resultListArray = new JSONArray();
                    // Each list keeps the order the callback gives it; neither one is sorted or
                    // matched to the other here.
                    for (ResultAPI result : resultList) {
                        resultListArray.put(result.toJson());
                    }

                    resJsonParam.put("resultList", resultListArray);

                    JSONArray marketPidArray = new JSONArray();
                    for (String marketPid: marketPidList) {
                        marketPidArray.put(marketPid);
                    }
                    resJsonParam.put("marketPidList", marketPidArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    /**
     * Shows the market selection and replies in the same shape as marketConnect: a result plus
     * iapV4TypeList of enum names.
     */
    public String showMarketSelection(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.showMarketSelection(new com.galvivo.IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI result, List<com.galvivo.IAPV4.IAPV4Type> iapV4TypeList) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                JSONArray iapV4TypeArray = new JSONArray();
                try {
                    for (com.galvivo.IAPV4.IAPV4Type item : iapV4TypeList) {
                        iapV4TypeArray.put(item.name());
                    }
                    resJsonParam.put("iapV4TypeList", iapV4TypeArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    /**
     * Replies with the balance from the callback as an int under balance.
     */
    public String getBalanceInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.getBalanceInfo(new com.galvivo.IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI result, int balance) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                try {
                    resJsonParam.put("balance", balance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    /**
     * Uses the same balance listener as getBalanceInfo, so the reply after the charge screen has
     * the same shape: a result plus balance.
     */
    public String showCharge(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.IAPV4.showCharge(new com.galvivo.IAPV4.IAPV4BalanceInfoListener() {
            @Override
            public void onIAPV4Balance(ResultAPI result, int balance) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

                try {
                    resJsonParam.put("balance", balance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObject, resJsonParamString);
            }
        });

        return "";
    }

    /**
     * A null product gives an empty object rather than null, so a receipt's product key holds {}
     * when the receipt has no product.
     */
    private JSONObject IAPV4ProductToJson(com.galvivo.IAPV4.IAPV4Product iapV4Product) {
        JSONObject jsonIapV4Product = new JSONObject();

        if (iapV4Product != null) {
            try {
                // org.json's put removes the key when the value is null, so null fields are absent
                // from the object rather than written as null.
                jsonIapV4Product.put("marketPid", iapV4Product.marketPid);
                jsonIapV4Product.put("currency", iapV4Product.currency);
                jsonIapV4Product.put("price", iapV4Product.price);
                jsonIapV4Product.put("displayPrice", iapV4Product.displayPrice);
                jsonIapV4Product.put("title", iapV4Product.title);
                // description is published under productDescription, not description.
                jsonIapV4Product.put("productDescription", iapV4Product.description);
                jsonIapV4Product.put("originalJson", iapV4Product.originalJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jsonIapV4Product;
    }

    /**
     * Expects a non-null receipt, and both callers check for null first. An exception anywhere
     * leaves the object with only the keys put so far.
     */
    private JSONObject IAPV4ReceiptToJson(com.galvivo.IAPV4.IAPV4Receipt iapV4Receipt) {
        JSONObject jsonIapV4Receipt = new JSONObject();
        try {
            // A null type throws here and is caught, which returns an empty object.
            jsonIapV4Receipt.put("type", iapV4Receipt.type.name());

            JSONObject jsonIapV4Product = IAPV4ProductToJson(iapV4Receipt.product);
            jsonIapV4Receipt.put("product", jsonIapV4Product);

            jsonIapV4Receipt.put("additionalInfo", iapV4Receipt.additionalInfo);
            jsonIapV4Receipt.put("hiveiapReceipt", iapV4Receipt.hiveiapReceipt);

            // The type decides which subclass the receipt is read as. Each branch downcasts and
            // adds that subclass's fields, and any other type gets only the common fields above.
            if (iapV4Receipt.type == com.galvivo.IAPV4.IAPV4Type.GOOGLE_PLAYSTORE) {
                // The cast relies on the receipt's class matching its type. A mismatch throws
                // ClassCastException, which the catch below absorbs, leaving only the common
                // fields.
                com.galvivo.IAPV4.IAPV4ReceiptGoogle iapV4ReceiptGoogle = (com.galvivo.IAPV4.IAPV4ReceiptGoogle)iapV4Receipt;
                jsonIapV4Receipt.put("purchaseData", iapV4ReceiptGoogle.purchaseData);
                jsonIapV4Receipt.put("signature", iapV4ReceiptGoogle.signature);
                jsonIapV4Receipt.put("itemType", iapV4ReceiptGoogle.itemType);
                jsonIapV4Receipt.put("orderId", iapV4ReceiptGoogle.orderId);
                jsonIapV4Receipt.put("packageName", iapV4ReceiptGoogle.packageName);
                jsonIapV4Receipt.put("sku", iapV4ReceiptGoogle.sku);
                jsonIapV4Receipt.put("developerPayload", iapV4ReceiptGoogle.developerPayload);
                jsonIapV4Receipt.put("token", iapV4ReceiptGoogle.token);
                jsonIapV4Receipt.put("vid", iapV4ReceiptGoogle.vid);
                jsonIapV4Receipt.put("gameCurrency", iapV4ReceiptGoogle.gameCurrency);
                jsonIapV4Receipt.put("gamePrice", iapV4ReceiptGoogle.gamePrice);
                jsonIapV4Receipt.put("serverId", iapV4ReceiptGoogle.serverId);
            } else if (iapV4Receipt.type == com.galvivo.IAPV4.IAPV4Type.ONESTORE) {
                com.galvivo.IAPV4.IAPV4ReceiptOneStore iapv4ReceiptOneStore = (com.galvivo.IAPV4.IAPV4ReceiptOneStore)iapV4Receipt;
                jsonIapV4Receipt.put("txid", iapv4ReceiptOneStore.txid);
                jsonIapV4Receipt.put("api_version", iapv4ReceiptOneStore.api_version);
                jsonIapV4Receipt.put("identifier", iapv4ReceiptOneStore.identifier);
                jsonIapV4Receipt.put("method", iapv4ReceiptOneStore.method);
                jsonIapV4Receipt.put("code", iapv4ReceiptOneStore.code);
                jsonIapV4Receipt.put("message", iapv4ReceiptOneStore.message);
                jsonIapV4Receipt.put("receipt", iapv4ReceiptOneStore.receipt);
                jsonIapV4Receipt.put("count", iapv4ReceiptOneStore.count);
                jsonIapV4Receipt.put("oneStoreProduct", iapv4ReceiptOneStore.oneStoreProduct);
                jsonIapV4Receipt.put("purchaseVid", iapv4ReceiptOneStore.purchaseVid);
            } else if (iapV4Receipt.type == com.galvivo.IAPV4.IAPV4Type.HIVE_LEBI) {
                com.galvivo.IAPV4.IAPV4ReceiptLebi iapV4ReceiptLebi = (com.galvivo.IAPV4.IAPV4ReceiptLebi)iapV4Receipt;
                jsonIapV4Receipt.put("tradeno", iapV4ReceiptLebi.tradeno);
                jsonIapV4Receipt.put("uid", iapV4ReceiptLebi.uid);
                jsonIapV4Receipt.put("vid", iapV4ReceiptLebi.vid);
                jsonIapV4Receipt.put("billItemId", iapV4ReceiptLebi.billItemId);
                jsonIapV4Receipt.put("gameName", iapV4ReceiptLebi.gameName);
                jsonIapV4Receipt.put("appId", iapV4ReceiptLebi.appId);
                jsonIapV4Receipt.put("tradeMoney", iapV4ReceiptLebi.tradeMoney);
                jsonIapV4Receipt.put("tradeDate", iapV4ReceiptLebi.tradeDate);
                jsonIapV4Receipt.put("itemName", iapV4ReceiptLebi.itemName);
                jsonIapV4Receipt.put("originalJson", iapV4ReceiptLebi.originalJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonIapV4Receipt;
    }

    /**
     * Dispatch is posted to the UI thread, so this returns "" before the chosen method has
     * started. An unrecognised method name does nothing and sends no reply.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // With no recent activity there is no UI thread to post to. The call is logged to both
        // Android's Log and the base Logger and then dropped, so the engine gets no callback.
        if (HiveActivity.getRecentActivity() == null) {
            Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
            com.galvivo.base.Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
        } else {
            HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("marketConnect".equals(method)) {
                        marketConnect(targetObject, jsonParam);
                    } else if ("getProductInfo".equals(method)) {
                        getProductInfo(targetObject, jsonParam);
                    } else if ("purchase".equals(method)) {
                        purchase(targetObject, jsonParam);
                    } else if ("restore".equals(method)) {
                        restore(targetObject, jsonParam);
                    } else if ("transactionFinish".equals(method)) {
                        transactionFinish(targetObject, jsonParam);
                    } else if ("transactionMultiFinish".equals(method)) {
                        transactionMultiFinish(targetObject, jsonParam);
                    } else if ("showMarketSelection".equals(method)) {
                        showMarketSelection(targetObject, jsonParam);
                    } else if ("getBalanceInfo".equals(method)) {
                        getBalanceInfo(targetObject, jsonParam);
                    } else if ("showCharge".equals(method)) {
                        showCharge(targetObject, jsonParam);
                    }
                }
            });
        }

        return "";
    }
}
