// Stand-in for the Amazon In-App Purchasing SDK: the id of one store request.
package com.amazon.device.iap.model;

public final class RequestId {
    private static int next;
    private final int id = ++next;

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
