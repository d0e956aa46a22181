/*
 * Mutable bean with no logic. parsePayInfo sets its fields from Unity's pay JSON, and
 * TencentSDKOperator hands the order id, price and description to the SDK. The same object then
 * goes to the payment check and into the reply Unity gets. Every field starts null and stays null
 * when parsing stops before its key, so readers must allow for null.
 */
package com.cyvario.platform;

import java.util.HashMap;

/**
 * One bill from Unity's pay command, as parsePayInfo fills it.
 */
public class PayInfo {
    private String appName;
    private String productId;
    private String productName;
    private String productIcon;
    private String appUserId;
    private String appUserName;
    /**
     * Filled from the JSON key pf_user_id; platformUserName is filled from pf_user_name in the
     * same way.
     */
    private String platformUserId;
    private String platformUserName;
    private String notifyUri;
    /**
     * The address the payment check queries; in the tests a plain-text body of "success" ends that
     * checking.
     */
    private String confirmUri;
    /**
     * Kept as the text Unity sent, for example "0.99", and passed to the SDK as is; nothing here
     * parses it as a number.
     */
    private String price;
    /**
     * Passed to the SDK together with the price and description when the bill is paid.
     */
    private String orderId;
    private String description;
    /**
     * Every value is a string even when the JSON held a number or boolean: {"level":3} gives "3".
     */
    private HashMap<String, String> extraData;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductIcon() {
        return productIcon;
    }

    public void setProductIcon(String productIcon) {
        this.productIcon = productIcon;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public String getAppUserName() {
        return appUserName;
    }

    public void setAppUserName(String appUserName) {
        this.appUserName = appUserName;
    }

    public String getPlatformUserId() {
        return platformUserId;
    }

    public void setPlatformUserId(String platformUserId) {
        this.platformUserId = platformUserId;
    }

    public String getPlatformUserName() {
        return platformUserName;
    }

    public void setPlatformUserName(String platformUserName) {
        this.platformUserName = platformUserName;
    }

    public void setNotifyUri(String notifyUri) {
        this.notifyUri = notifyUri;
    }

    public String getConfirmUri() {
        return confirmUri;
    }

    public void setConfirmUri(String confirmUri) {
        this.confirmUri = confirmUri;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public HashMap<String, String> getExtraData() {
        return extraData;
    }

    public void setExtraData(HashMap<String, String> extraData) {
        this.extraData = extraData;
    }
}
