// Stand-in for the Amazon Mobile Ads SDK: an ad.
package com.amazon.device.ads;

public interface Ad {
}
