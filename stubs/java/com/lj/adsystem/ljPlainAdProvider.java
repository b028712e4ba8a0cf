// Stand-in for the ad networks behind ljAdProvider (the providers' SDKs are not here): one plain provider for every
// provider id. It "loads" an ad a moment later, as a network does, as a plain view that shows the provider and slot
// (an empty slot has no ad), and answers through the calls a real provider makes: ljAdInfo.onADLoaded or
// onADLoadFailed, and onADClose at the end of destroyAD.
package com.lj.adsystem;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lj.ljshell.ljshell;

public class ljPlainAdProvider extends ljAdProvider
{
    private final int m_nProviderID;

    public ljPlainAdProvider(int nProviderID)
    {
        m_nProviderID = nProviderID;
    }

    @Override
    public boolean isInit()
    {
        return true;
    }

    @Override
    public boolean queryAD(final ljAdInfo adInfo)
    {
        if (!super.queryAD(adInfo)) {
            return false;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adInfo.getSlotId().isEmpty()) {
                    adInfo.onADLoadFailed();
                    return;
                }
                TextView adView = new TextView(ljshell.thisPage);
                adView.setText("AD " + m_nProviderID + " " + adInfo.getSlotId());
                adView.setGravity(Gravity.CENTER);
                adView.setBackgroundColor(0xffcccccc);
                adInfo.onADLoaded(adView);
            }
        });
        return true;
    }

    @Override
    public boolean presentAD(RelativeLayout layoutContainer, ljAdInfo adInfo)
    {
        if (!super.presentAD(layoutContainer, adInfo)) {
            return false;
        }

        layoutContainer.addView((View) adInfo.getADAttachObject(), new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return true;
    }

    @Override
    public boolean destroyAD(ljAdInfo adInfo)
    {
        adInfo.onADClose();
        return true;
    }
}
