// Stand-in for the ads SDK's MobileAds (ad services are not rebuilt here): there is no ad service
// to start, so initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds
{
    public static void initialize(Context context, String applicationId)
    {
    }
}
