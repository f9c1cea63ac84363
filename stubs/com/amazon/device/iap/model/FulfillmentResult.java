// Stand-in for the Amazon Appstore fulfillment result.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
