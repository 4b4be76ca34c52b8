// Stand-in for the ads SDK's AdListener, which no registry serves. The stand-in ad views never call it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
