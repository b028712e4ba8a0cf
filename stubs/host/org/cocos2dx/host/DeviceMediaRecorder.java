// Stand-in for the phone's video encoder behind android.media.MediaRecorder: Robolectric's ShadowMediaRecorder keeps the
// settings and states, this shadow opens the output file at prepare (which fails when it can't be written) and writes
// it as a device does when it stops: an MP4 (file type box and a movie box with its header) whose duration is the time
// spent recording, pauses left out. As on a device, stop fails when the camera it records from was released first.
package org.cocos2dx.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Date;

@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {
    private boolean mRecording;
    private long mStarted = -1;
    private long mRecorded = 0;

    @Implementation
    protected void prepare() {
        try {
            new RandomAccessFile(getOutputPath(), "rw").close();
        } catch (IOException e) {
            throw new RuntimeException("prepare failed: " + e);
        }
        super.prepare();
    }

    @Implementation
    protected void start() {
        super.start();
        mRecording = true;
        mRecorded = 0;
        mStarted = SystemClock.uptimeMillis();
    }

    /**
     * Unlike MediaRecorder, which throws IllegalStateException when pause or resume comes before
     * start or after stop, this stub never calls super and only starts or stops its own clock.
     */
    @Implementation
    protected void pause() {
        if (mStarted >= 0) {
            mRecorded += SystemClock.uptimeMillis() - mStarted;
            mStarted = -1;
        }
    }

    @Implementation
    protected void resume() {
        if (mStarted < 0) {
            mStarted = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    protected void stop() {
        if (!mRecording) {
            throw new IllegalStateException("stop called in an invalid state");
        }
        mRecording = false;
        pause();
        super.stop();
        if (getCamera() != null && ((ShadowCamera) Shadow.extract(getCamera())).isReleased()) {
            throw new RuntimeException("stop failed.");
        }
        MovieHeaderBox header = new MovieHeaderBox();
        header.setTimescale(1000);
        header.setDuration(mRecorded);
        header.setNextTrackId(1);
        header.setCreationTime(new Date());
        header.setModificationTime(header.getCreationTime());
        MovieBox movie = new MovieBox();
        movie.addBox(header);
        try {
            FileChannel out = new FileOutputStream(getOutputPath()).getChannel();
            try {
                new FileTypeBox("isom", 0, Arrays.asList("isom", "mp42")).getBox(out);
                movie.getBox(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("stop failed: " + e);
        }
    }
}
