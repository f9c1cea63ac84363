/*
 * The order id and price string returned by create_order.
 */
package com.dropbox.mfsdk.model;

public class OrderResponse {
    public String order_id;
    public String price;
}
