// Stand-in for the AdColony AdMob adapter, named only as a key for network extras.
package com.jirbo.adcolony;

public class AdColonyAdapter {
}
