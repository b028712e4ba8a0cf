/*
 * Plays one short sound through a lazily created, process-wide SoundPool. init must be called once
 * with a Context to load the raw resource. The load finishes asynchronously, and until the
 * listener records a successful sample id, playBeeSound does nothing.
 */
package com.lj.ljshell.Common;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lj.ljshell.R;

public  class ljBeeSoundManager {
    private SoundPool mSoundPool;
    private int mBeeSoundId;

    private static ljBeeSoundManager beeSoundManager = null;

    /**
     * Double-checked creation under the class lock, so concurrent first calls build a single
     * instance.
     */
    public static ljBeeSoundManager getInstance() {
        if (beeSoundManager == null) {
            synchronized (ljBeeSoundManager.class) {
                if (beeSoundManager == null) {
                    beeSoundManager = new ljBeeSoundManager();
                }
            }
        }

        return beeSoundManager;
    }


    private ljBeeSoundManager(){
        // Allows up to five overlapping streams on the music stream; the last argument is the
        // sample-rate-converter quality.
        mSoundPool = new SoundPool( 5, AudioManager.STREAM_MUSIC,0);
        // -1 means no sample is ready yet; playBeeSound checks this value.
        mBeeSoundId = -1;
    }


    public void init( Context context) {
        mSoundPool.load(context, R.raw.di, 1);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // A status of 0 means the load succeeded; on failure the id stays -1 and the
                    // sound never plays.
                    if (status ==0) {
                        mBeeSoundId = sampleId;
                    }
                }
            }
        );

    }

    public void playBeeSound() {
        if (mBeeSoundId == -1) {
            return;
        }

        // sample(sound resource ID), leftVolume(0.0~1.0), rightVolume(0.0~1.0), priority(0) , loop(0:no loop, -1:loop forever), rate(0.5~2.0)
        mSoundPool.play(mBeeSoundId,(float)1.0,(float)1.0,1,0,(float)1.0);
    }
}
