/*
 * Holds one product's store details in final fields set once by the constructor, and exports them
 * as a flat JSON object whose keys match the field names.
 */
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store's details of one product.
 */
public class SkuDetailsInfo {
    /**
     * Only four fields have getters; type, description and jsonExtra leave the object only through
     * obj2Json.
     */
    private final String type;
    private final String productId;
    private final String price;
    private final String priceCurrencyCode;
    private final String description;
    private final String title;
    /**
     * obj2Json puts this as a string value, not as a nested object.
     */
    private final String jsonExtra;

    public SkuDetailsInfo(String type, String productId, String price, String priceCurrencyCode,
                          String description, String title, String jsonExtra) {
        this.type = type;
        this.productId = productId;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.description = description;
        this.title = title;
        this.jsonExtra = jsonExtra;
    }

    /**
     * Always returns an object; if a put throws, the message is logged and the keys put before it
     * remain.
     */
    public static JSONObject obj2Json(SkuDetailsInfo info) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", info.type);
            o.put("productId", info.productId);
            o.put("price", info.price);
            o.put("priceCurrencyCode", info.priceCurrencyCode);
            o.put("description", info.description);
            o.put("title", info.title);
            o.put("jsonExtra", info.jsonExtra);
        } catch (JSONException e) {
            UniSdkUtils.e("UniSDK SkuDetailsInfo", e.getMessage());
        }
        return o;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }
}
