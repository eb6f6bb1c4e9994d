// Stand-in for the ads SDK's AdRequest (ad services are not rebuilt here): no ad is requested.
package com.google.android.gms.ads;

public final class AdRequest
{
    public static final class Builder
    {
        public Builder addTestDevice(String deviceId)
        {
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
