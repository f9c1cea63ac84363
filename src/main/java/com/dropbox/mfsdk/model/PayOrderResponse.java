/*
 * The answer of pay_order: a single id string.
 */
package com.dropbox.mfsdk.model;

public class PayOrderResponse {
    public String id;
}
