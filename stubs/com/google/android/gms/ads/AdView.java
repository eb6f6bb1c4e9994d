// Stand-in for the ads SDK's AdView (ad services are not rebuilt here): an empty view that
// serves no ad and only keeps whether it is paused or destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public final class AdView extends View
{
    public boolean paused, destroyed;

    public AdView(Context context)
    {
        super(context);
    }

    public void setAdSize(AdSize adSize)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    public void loadAd(AdRequest request)
    {
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }

    public void destroy()
    {
        destroyed = true;
    }
}
