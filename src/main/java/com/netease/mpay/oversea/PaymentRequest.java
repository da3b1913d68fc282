/*
 * Carries the order fields that pay sends to the server. Instances come only from Builder, since
 * the constructor is private, and pay rejects a request whose isValid check fails.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 支付参数
 */
public final class PaymentRequest {

    /**
     * Payment type; Builder sets it to 5 and has no setter, so build() always copies 5.
     */
    int type;

    /**
     * 商品名称
     */
    String goodsName;
    /**
     * 商品id
     */
    String goodsId;
    /**
     * 商品数量
     */
    int goodsCount;
    /**
     * 金额
     */
    float price;
    /**
     * 订单号
     */
    String orderId;
    /**
     * 币种(货币类型)
     */
    String currency;
    /**
     * 额外参数
     */
    JSONObject orderInfo;

    private PaymentRequest() {
    }

    /**
     * True only when order id, goods id, goods name and currency are non-empty, price is zero or
     * more and count is at least one; for example price 0 with count 1 passes and count 0 fails.
     * type and orderInfo are not checked.
     */
    boolean isValid() {
        return !(TextUtils.isEmpty(orderId) || TextUtils.isEmpty(goodsId) || TextUtils.isEmpty(goodsName) || TextUtils
                .isEmpty(currency) || price < 0 || goodsCount <= 0);
    }

    public static class Builder {

        private int type;

        private String goodsName;
        private int goodsCount;
        private String currency;
        private String goodsId;
        private String orderId;
        private float price;
        private JSONObject orderInfo;

        public Builder() {
            type = 5;
        }

        /**
         * Copies every field without checking; unset strings stay null and unset numbers 0, so a
         * builder with nothing set produces a request that fails isValid.
         */
        public PaymentRequest build() {
            PaymentRequest request = new PaymentRequest();

            request.goodsCount =  goodsCount;
            request.currency = currency;
            request.goodsId = goodsId;
            request.goodsName = goodsName;
            request.orderId = orderId;
            request.price =  price;
            request.orderInfo = orderInfo;
            request.type = type;

            return request;
        }

        /**
         * 币种(货币类型)
         */
        public Builder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        /**
         * 商品数量
         */
        public Builder setGoodsCount(int goodsCount) {
            this.goodsCount = goodsCount;
            return this;
        }

        /**
         * 商品id
         */
        public Builder setGoodsID(String goodsId) {
            this.goodsId = goodsId;
            return this;
        }

        /**
         * 商品名称
         */
        public Builder setGoodsName(String goodsName) {
            this.goodsName = goodsName;
            return this;
        }

        /**
         * 订单号
         */
        public Builder setOrderID(String orderId) {
            this.orderId = orderId;
            return this;
        }

        /**
         * 额外参数(json)
         */
        public Builder setOrderInfo(JSONObject orderInfo) {
            // The JSONObject reference is kept and copied by build(), so later changes by the
            // caller show in the built request.
            this.orderInfo = orderInfo;
            return this;
        }

        /**
         * 金额
         */
        public Builder setPrice(float price) {
            this.price = price;
            return this;
        }

    }
}
