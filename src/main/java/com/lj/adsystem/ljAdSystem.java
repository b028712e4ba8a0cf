/*
 * Static bridge that tracks requested ads by numeric ID and manages their on-screen containers.
 * queryADInfo creates and registers an ljAdInfo, then starts the provider query on the UI thread.
 * The present, move, visibility and free calls look the ad up by its decimal ID string and post
 * their view work to the UI thread through ljshell.thisPage. Presenting creates the shared Handler
 * and a RelativeLayout container placed into ContentViewManager; move resizes that container and
 * free removes it. The Handler routes countdown ticks and free requests sent as messages back into
 * this class.
 */
package com.lj.adsystem;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.ljshell;

public class ljAdSystem
{

    /**
     * Registry of live ads, keyed by ljAdInfo.getAdId(). queryADInfo adds entries and only
     * freeQueryADInfo removes them, so every later lookup of a freed ad misses.
     */
    private static SimpleArrayMap<Long, ljAdInfo> m_mapAdInfo = new SimpleArrayMap<>();

    /**
     * Null until the first present call. initADFrameContainer replaces it with a new Handler on
     * each present, and because that happens on the UI thread, the no-argument Handler binds to
     * the UI thread's Looper.
     */
    public static Handler m_handler = null;
    protected static boolean initADFrameContainer()
    {
        ContentViewManager.getInstance();

        m_handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                ljAdSystem.handleMessage(msg);
            }
        };

        return true;
    }

    /**
     * Message codes: what 0 carries an ljAdInfo in obj and advances its countdown, and what 1
     * carries the ad ID as a decimal String and frees that ad. Other codes are ignored, and an obj
     * of the wrong type throws ClassCastException.
     */
    public static void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0:
            {
                Log.d("adinfo", "handleMessage on Timer Run...");
                ((ljAdInfo)msg.obj).onCountdown();
                break;
            }
            case 1:
            {
                String strAdID = (String)msg.obj;
                freeQueryADInfo(strAdID);
                break;
            }
        }
    }


    /**
     * Returns null when ContentViewManager.getInstance() yields null. Otherwise the frame is sized
     * nWidth x nHeight and offset by nLeft/nTop from the parent's top left. The z-order comes from
     * adInfo.getAdType(): type 0 goes into the splash layer and every other type into the ad
     * layer.
     */
    protected static RelativeLayout createADContainer(ljAdInfo adInfo, int adType, int nLeft, int nTop, int nWidth, int nHeight)
    {
        ContentViewManager contentViewMgr = ContentViewManager.getInstance();
        RelativeLayout containerFrame = null;
        if (contentViewMgr != null) {
            containerFrame = new RelativeLayout(contentViewMgr.getContex());

            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(nWidth, nHeight);
            relParams.leftMargin = nLeft;
            relParams.topMargin = nTop;
            relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // Fully transparent, so only the ad content drawn inside it shows.
            containerFrame.setBackgroundColor(0x00000000);

            contentViewMgr.addContentView(containerFrame, relParams, adInfo.getAdType() == 0 ? ContentViewManager.ZORDER_SPLASHVIEW : ContentViewManager.ZORDER_ADVIEW);
        }

        return containerFrame;
    }

    /**
     * Reuses the container's existing params, which must be RelativeLayout.LayoutParams. Margins
     * and size are overwritten and reapplied through setLayoutParams so the layout is redone. A
     * null view is ignored.
     */
    protected static void moveADContainer(RelativeLayout relView, int nLeft, int nTop, int nWidth, int nHeight)
    {
        if (relView != null) {
            RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) relView.getLayoutParams();
            relParams.leftMargin = nLeft;
            relParams.topMargin = nTop;
            relParams.width = nWidth;
            relParams.height = nHeight;
            relView.setLayoutParams(relParams);
        }
    }

    /**
     * Returns nIndex when init succeeds and 0 when it fails, so an nIndex of 0 cannot be told
     * apart from failure. The ad is registered in the map before the provider query is posted, so
     * present or free calls that arrive before the query runs can already find it.
     */
    public static int queryADInfo(int nIndex, int nProvider, String strADSlotID, String strParam)
    {
        Log.d("adinfo", "queryADInfo ......waitid="+nIndex+" privider="+nProvider+" strADSlotID="+strADSlotID+" strParam="+strParam);

        final ljAdInfo adInfo = new ljAdInfo();
        if (adInfo.init(nIndex, nProvider, strADSlotID, strParam)) {
            m_mapAdInfo.put(adInfo.getAdId(), adInfo);

            ljshell.thisPage.runOnUiThread(new Runnable() {
                public void run() {
                    adInfo.queryADFromProvider();
                }
            });

            return nIndex;
        }

        return 0;
    }

    /**
     * The ID string is parsed in base 10, so "42" finds key 42. A non-numeric string is caught and
     * gives false, and so does an unknown ID. The entry leaves the map at once on the calling
     * thread, while view removal and destroy run later on the UI thread; a second free of the same
     * ID therefore returns false.
     */
    public static boolean freeQueryADInfo(String strAdID)
    {
        Log.d("adinfo", "freeQueryADInfo ......id="+strAdID);

        try
        {
            long lID = Long.parseLong(strAdID, 10);
            final ljAdInfo adInfo = m_mapAdInfo.get(lID);

            if (adInfo != null)
            {
                m_mapAdInfo.remove(lID);

                ljshell.thisPage.runOnUiThread(new Runnable() {
                    public void run() {

                        // Children are removed before the container itself is detached from the
                        // content view. An ad that was never presented has a null container and
                        // skips this step, but destroy still runs.
                        ViewGroup viewContainer = (ViewGroup) adInfo.getADContainerView();
                        if (viewContainer != null) {
                            viewContainer.removeAllViews();
                            ContentViewManager contentViewMgr = ContentViewManager.getInstance();
                            if (contentViewMgr != null) {
                                contentViewMgr.delContentView(viewContainer);
                            }
                        }

                        adInfo.destroy();
                    }
                });
                return true;
            }
        } catch (Exception e) {
            Log.d("adinfo", "freeQueryADInfo err="+e.toString());
        }

        return false;
    }

     /**
      * Unlike free and setVisible, a non-numeric ID is not caught here and throws
      * NumberFormatException. True only means the ad was found; the container is built later on
      * the UI thread.
      */
     public static boolean presentQueryADInfo(String strADId, final int nShowType, final int nLeft, final int nTop, final int nWidth, final int nHeight)
     {
         Log.d("adinfo", "presentQueryADInfo ......id="+strADId+" showtype="+nShowType+" left="+nLeft+" top="+nTop+" width="+nWidth+" height="+nHeight);

         boolean bSucc = false;
         long lID = Long.parseLong(strADId, 10);
         final ljAdInfo adInfo = m_mapAdInfo.get(lID);

         if (adInfo != null)
         {
             bSucc = true;

             ljshell.thisPage.runOnUiThread(new Runnable() {
                 public void run() {
                     // create ad container frame, and add in content view.
                     initADFrameContainer();
                     RelativeLayout relViewContainer = createADContainer(adInfo, nShowType, nLeft, nTop, nWidth, nHeight);

                     // The container is attached to the ad info before onADShow is sent.
                     adInfo.attachADContainer(relViewContainer);

                     // send ad show message to provider
                     adInfo.onADShow();
                 }
             });
         }

         return bSucc;
     }

     /**
      * Uses the same lookup rules as presentQueryADInfo. The resize runs on the UI thread and does
      * nothing if the ad has no container yet.
      */
     public static boolean moveQueryADInfo(String strADId, final int nLeft, final int nTop, final int nWidth, final int nHeight)
     {
        Log.d("adinfo", "moveQueryADInfo ......id="+strADId+" left="+nLeft+" top="+nTop+" width="+nWidth+" height="+nHeight);

        boolean bSucc = false;
        long lID = Long.parseLong(strADId, 10);
        final ljAdInfo adInfo = m_mapAdInfo.get(lID);

        if (adInfo != null)
        {
            bSucc = true;

            ljshell.thisPage.runOnUiThread(new Runnable() {
                public void run() {
                    // reposition and resize the existing ad container frame
                    RelativeLayout relViewContainer = (RelativeLayout)adInfo.getADContainerView();
                    moveADContainer(relViewContainer, nLeft, nTop, nWidth, nHeight);
                }
            });
        }

        return bSucc;
    }

    /**
     * nAlpha is passed unchanged to ljAdInfo.setTransparentAlpha on the UI thread. The return
     * value only reports whether the ID parsed and was found.
     */
    public static boolean setQueryADInfoVisible(String strAdID, final int nAlpha)
    {
        Log.d("adinfo", "setQueryADInfoVisible ......id="+strAdID+" alpha="+nAlpha);

        try
        {
            long lID = Long.parseLong(strAdID, 10);
            final ljAdInfo adInfo = m_mapAdInfo.get(lID);

            if (adInfo != null)
            {
                ljshell.thisPage.runOnUiThread(new Runnable() {
                    public void run() {
                        adInfo.setTransparentAlpha(nAlpha);
                    }
                });
                return true;
            }
        }catch(Exception e) {
            Log.d("adinfo", "setQueryADInfoVisible error="+e.toString());
        }

        return false;
    }

    /**
     * Does no setup and always reports success.
     */
    public static boolean initADProvider()
    {
        return true;
    }
}
