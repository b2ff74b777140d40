/*
 * Each method reads the base at call time and appends a fixed path, so a base B gives B/nonce,
 * B/purchases and so on; a changed BILLING_API_URL takes effect on the next call.
 */
package billing;

import app.kinetic.market.AppConfig;

/**
 * The billing API's addresses, read from AppConfig.BILLING_API_URL when asked.
 */
public class ApiUrls {
    public static String nonceUrl() {
        return AppConfig.BILLING_API_URL + "/nonce";
    }

    public static String itemInfoUrl() {
        return AppConfig.BILLING_API_URL + "/in_app_items";
    }

    public static String purchaseItemUrl() {
        return AppConfig.BILLING_API_URL + "/purchase";
    }

    public static String purchaseListUrl() {
        return AppConfig.BILLING_API_URL + "/purchases";
    }

    public static String chargeUrl() {
        return AppConfig.BILLING_API_URL + "/charge";
    }
}
