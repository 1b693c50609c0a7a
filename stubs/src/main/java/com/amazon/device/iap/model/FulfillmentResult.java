// Stand-in for the Amazon In-App Purchasing SDK: whether a purchase was delivered.
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED, UNAVAILABLE }
