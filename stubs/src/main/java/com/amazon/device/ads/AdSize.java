// Stand-in for the Amazon Mobile Ads SDK: an ad size.
package com.amazon.device.ads;

public class AdSize {
    public AdSize(int width, int height) {
    }
}
