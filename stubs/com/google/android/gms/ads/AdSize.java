// Stand-in for the ads SDK's AdSize (ad services are not rebuilt here): the two banner sizes,
// 320x50 and 468x60 dp.
package com.google.android.gms.ads;

public final class AdSize
{
    public static final AdSize BANNER = new AdSize();
    public static final AdSize FULL_BANNER = new AdSize();
}
