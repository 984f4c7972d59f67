// Stand-in for the OneStore (SK Planet) billing SDK's JSON converter.
package com.skplanet.dodo.helper;

import com.skplanet.dodo.pdu.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class Converter {

    /** Parses a response JSON text; null when it cannot be parsed. */
    public Response fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Response response = new Response();
            response.api_version = jsonObject.optString("api_version", null);
            response.identifier = jsonObject.optString("identifier", null);
            response.method = jsonObject.optString("method", null);
            JSONObject jsonResult = jsonObject.optJSONObject("result");
            if (jsonResult != null) {
                response.result = new Response.Result();
                response.result.code = jsonResult.optString("code", null);
                response.result.message = jsonResult.optString("message", null);
                response.result.txid = jsonResult.optString("txid", null);
                response.result.receipt = jsonResult.optString("receipt", null);
                response.result.count = jsonResult.optInt("count");
                JSONArray jsonProducts = jsonResult.optJSONArray("product");
                if (jsonProducts != null) {
                    response.result.product = new ArrayList<Response.Product>();
                    for (int i = 0; i < jsonProducts.length(); i++) {
                        JSONObject jsonProduct = jsonProducts.getJSONObject(i);
                        Response.Product product = new Response.Product();
                        product.id = jsonProduct.optString("id", null);
                        product.name = jsonProduct.optString("name", null);
                        product.price = jsonProduct.optDouble("price", 0);
                        response.result.product.add(product);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            return null;
        }
    }
}
