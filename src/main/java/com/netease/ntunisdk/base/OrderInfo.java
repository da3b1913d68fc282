/*
 * Holds one order and a static registry of products shared by all orders. The JSON constructor
 * looks up the product id in the registry first. A registered product then supplies the name,
 * price, count and channel product ids, and any fields present in the JSON override them. obj2Json
 * writes the keys that constructor reads. The copy constructor and the registry lookup give each
 * order its own sdkPids map, while getSdkPids and getProductList hand out live maps.
 */
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * An order of one registered product. The products are registered once by the game; an order of a
 * registered product takes its name, price and channel product ids.
 */
public class OrderInfo {
    public static class ProductInfo {
        public String productId;
        public String productName;
        public float productPrice;
        public int count;
        public HashMap<String, String> sdkPids = new HashMap<String, String>();
    }

    /**
     * Shared by every order and keyed by product id; being a Hashtable, it rejects null ids.
     */
    private static final Hashtable<String, ProductInfo> productList = new Hashtable<String, ProductInfo>();

    private String orderId = "";
    private String productId = "";
    private String productName = "";
    private float productCurrentPrice;
    private int count = 1;
    private String orderChannel = "";
    private String orderCurrency = "";
    private int orderStatus;
    private String orderErrReason = "";
    private Map<String, String> sdkPids = new HashMap<String, String>();

    public OrderInfo() {
    }

    /**
     * The product lookup runs first so that each later optX call can use the registered value as
     * its default. With a registered count of 5, JSON without count gives 5 and JSON with count 2
     * gives 2. Channel, currency, status and error reason have no such default and become empty or
     * 0 when absent. Only the JSONObject constructor can throw here, so bad JSON leaves every
     * field at its start value and is just logged.
     */
    public OrderInfo(String json) {
        try {
            JSONObject o = new JSONObject(json);
            setProductId(o.optString("productId"));
            orderId = o.optString("orderId", orderId);
            productName = o.optString("productName", productName);
            productCurrentPrice = (float) o.optDouble("productCurrentPrice", productCurrentPrice);
            count = o.optInt("count", count);
            orderChannel = o.optString("orderChannel");
            orderCurrency = o.optString("orderCurrency");
            orderStatus = o.optInt("orderStatus");
            orderErrReason = o.optString("orderErrReason");
            JSONObject pids = o.optJSONObject("sdkPids");
            // A missing or non-object sdkPids is skipped. JSON entries are added on top of the
            // registered product's ids, replacing any with the same key.
            if (pids != null) {
                for (Iterator<String> it = pids.keys(); it.hasNext(); ) {
                    String k = it.next();
                    sdkPids.put(k, pids.optString(k));
                }
            }
        } catch (JSONException e) {
            UniSdkUtils.e("UniSDK OrderInfo", "bad order json: " + e.getMessage());
        }
    }

    /**
     * Copies every field; sdkPids gets a new map, so changing the copy's ids leaves the source
     * alone.
     */
    public OrderInfo(OrderInfo other) {
        orderId = other.orderId;
        productId = other.productId;
        productName = other.productName;
        productCurrentPrice = other.productCurrentPrice;
        count = other.count;
        orderChannel = other.orderChannel;
        orderCurrency = other.orderCurrency;
        orderStatus = other.orderStatus;
        orderErrReason = other.orderErrReason;
        sdkPids = new HashMap<String, String>(other.sdkPids);
    }

    /**
     * An unregistered id sets only productId and leaves the other fields as they were.
     */
    private void setProductId(String pid) {
        productId = pid;
        ProductInfo p = productList.get(pid);
        if (p != null) {
            productName = p.productName;
            productCurrentPrice = p.productPrice;
            count = p.count;
            sdkPids = new HashMap<String, String>(p.sdkPids);
        }
    }

    /**
     * Writes the keys the JSON constructor reads, so the output can be parsed back into an order.
     * A JSONException is logged and the object built so far is returned.
     */
    public static JSONObject obj2Json(OrderInfo order) {
        JSONObject o = new JSONObject();
        try {
            o.put("orderId", order.orderId);
            o.put("productId", order.productId);
            o.put("productName", order.productName);
            o.put("productCurrentPrice", order.productCurrentPrice);
            o.put("count", order.count);
            o.put("orderChannel", order.orderChannel);
            o.put("orderCurrency", order.orderCurrency);
            o.put("orderStatus", order.orderStatus);
            o.put("orderErrReason", order.orderErrReason);
            o.put("sdkPids", new JSONObject(order.sdkPids));
        } catch (JSONException e) {
            UniSdkUtils.e("UniSDK OrderInfo", e.getMessage());
        }
        return o;
    }

    /**
     * Returns the live registry, so changes made through it affect every order built later.
     */
    public static Hashtable<String, ProductInfo> getProductList() {
        return productList;
    }

    /**
     * Registering an id again replaces its entry. The caller's map is copied into the entry, so
     * later changes to it are not seen.
     */
    public static void regProduct(String pid, String name, float price, int count, HashMap<String, String> sdkPids) {
        ProductInfo p = new ProductInfo();
        p.productId = pid;
        p.productName = name;
        p.productPrice = price;
        p.count = count;
        if (sdkPids != null) {
            p.sdkPids.putAll(sdkPids);
        }
        productList.put(pid, p);
    }

    public static void regProduct(String pid, String name, float price, int count) {
        regProduct(pid, name, price, count, null);
    }

    public static void regProduct(String pid) {
        regProduct(pid, pid, 0f, 1, null);
    }

    public static boolean hasProduct(String pid) {
        return productList.containsKey(pid);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public float getProductCurrentPrice() {
        return productCurrentPrice;
    }

    public int getCount() {
        return count;
    }

    public String getOrderChannel() {
        return orderChannel;
    }

    public void setOrderChannel(String channel) {
        orderChannel = channel;
    }

    public String getOrderCurrency() {
        return orderCurrency;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int status) {
        orderStatus = status;
    }

    public void setOrderErrReason(String reason) {
        orderErrReason = reason;
    }

    /**
     * Returns the order's own map, not a copy.
     */
    public Map<String, String> getSdkPids() {
        return sdkPids;
    }
}
