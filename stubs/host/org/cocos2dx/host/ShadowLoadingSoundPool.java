// Stand-in for the device's sound decoder behind android.media.SoundPool: Robolectric's SoundPool never finishes
// loading by itself, so this shadow reports each loaded resource as decoded on the next turn of the main looper, as
// a device does a little after load(). Registered for the console and the tests in robolectric.properties.
package org.cocos2dx.host;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class ShadowLoadingSoundPool extends ShadowSoundPool {
    @Implementation
    @Override
    protected int load(Context context, final int resId, int priority) {
        int soundId = super.load(context, resId, priority);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyResourceLoaded(resId, true);
            }
        });
        return soundId;
    }
}
