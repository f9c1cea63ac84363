package com.dropbox.mfsdk.amazon;

/**
 * The product and the order of the Amazon purchase under way
 */
public class AmazonPayInfo {

    public static String productId;

    public static String orderId;
}
