// Stand-in for the phone's video playback behind android.widget.VideoView: Robolectric's ShadowVideoView keeps the state,
// this shadow opens the file in a MediaPlayer as VideoView does, with the duration read from the file's movie header,
// so the prepared, completion and error listeners are called as on a device.
package org.cocos2dx.host;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@Implements(VideoView.class)
public class DeviceVideoView extends ShadowVideoView {
    private MediaPlayer mPlayer;

    @Implementation
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        release();
        DataSource source = DataSource.toDataSource(path);
        try {
            IsoFile file = new IsoFile(path);
            MovieHeaderBox header = file.getMovieBox().getMovieHeaderBox();
            int ms = (int) (header.getDuration() * 1000 / header.getTimescale());
            file.close();
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(ms, 0));
        } catch (Exception e) {
            ShadowMediaPlayer.addException(source, new java.io.IOException("not a video: " + path));
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setDuration(mp.getDuration());
                if (getOnPreparedListener() != null) {
                    getOnPreparedListener().onPrepared(mp);
                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (getOnCompletionListener() != null) {
                    getOnCompletionListener().onCompletion(mp);
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return getOnErrorListener() != null && getOnErrorListener().onError(mp, what, extra);
            }
        });
        // Here the player is prepared as soon as a path is set, with no surface, whereas VideoView
        // opens its player only once its surface exists.
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            if (getOnErrorListener() != null) {
                getOnErrorListener().onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    @Implementation
    protected void stopPlayback() {
        super.stopPlayback();
        release();
    }

    /** The player behind the view, or null before a path is set. */
    public MediaPlayer getPlayer() {
        return mPlayer;
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
