// Stand-in for the ad SDK, which is not rebuilt here: only what this app calls.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
