// Stand-in (not Google's code): Google Mobile Ads. No ad server can be had here: every load fails with "no fill".
package com.google.android.gms.ads;

public class AdView {
}
