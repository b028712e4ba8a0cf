/*
 * An Android Activity that records a video, either as a short clip recorded while the shutter is
 * held (with a progress bar and time limit) or as a long video the user starts, pauses, resumes
 * and finishes with taps. It then loops the result in a VideoView for confirmation. Touch and
 * click handlers only post messages to mHandler, whose handlers move the mState machine (IDLE,
 * RUNNING, PAUSED) and drive MediaRecorder. The camera is reached through ljCameraManager by the
 * string key in mCameraKey. On platforms before N, a long recording is written as numbered segment
 * files in mFiles, which MergeVideoTask joins with mp4parser before playback.
 */
package com.eldeza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.lj.ljshell.Common.ljCameraManager;
import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoRecorder extends Activity implements View.OnClickListener,
                                                       Camera.PictureCallback, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {
    private static final String TAG = "VideoRecorder";

    /**
     * Message codes handled by mHandler; START, PAUSE, RESUME and STOP are posted by the shutter
     * and done controls so that recorder changes run in handleMessage rather than inside the touch
     * or click callback.
     */
    private final int   UPDATE_TIMESTAMP    = 1;
    private final int   START_RECORDER      = 2;
    private final int   PAUSE_RECORDER      = 3;
    private final int   RESUME_RECORDER     = 4;
    private final int   STOP_RECORDER       = 5;
    /**
     * Recorder states kept in mState; the timer thread exits once it sees STATE_IDLE, and canStop
     * uses them to decide whether MediaRecorder.stop may be called.
     */
    private final int   STATE_IDLE          = 0;
    private final int   STATE_RUNNING       = 1;
    private final int   STATE_PAUSED        = 2;

    private SurfaceHolder mHolder;
    private SurfaceView   mPreview;
    private MediaRecorder       mMediaRecorder;
    private Shutter             mShutterView;
    private TextView            mRecordDoneView;
    private TextView            mRecordStatusView;
    private TextView            mRecordNoteView;
    private LinearLayout           mRecordStatusLayout;
    private RelativeLayout      mPlaybackView;
    private RelativeLayout      mRecordView;
    private VideoView           mVideoView;
    private ProgressBar         mProgress;
    private AlphaAnimation mFlicker;
    /**
     * Key returned by ljCameraManager.openCamera; the empty string means no camera is open, and
     * every camera helper returns early in that case.
     */
    private String mCameraKey = "";
    private ljOrientationEventListener mOrientationEventListener;
    private boolean mFlashOn = false;

    private Thread  mTimerThread;
    /**
     * Recorded time in milliseconds, grown by 100 on each UPDATE_TIMESTAMP while RUNNING; it
     * drives the progress bar, the mm:ss label, the duration limit and the 2000 ms minimum in
     * handleRecordResult.
     */
    private long    mTimestamp  = 0;
    private boolean mFacingFront = false;
    /**
     * Set while the Activity is paused so that onPrepared, which can fire after onPause, pauses
     * playback again straight away.
     */
    private boolean mPaused     = false;
    private boolean mLongVideo  = false;
    private int     mState      = STATE_IDLE;
    private int     mWidth;
    private int     mHeight;
    private int     mDuration;
    /**
     * Segment paths of a long recording on platforms before N, in recording order; mergeVideos
     * appends them in this order, and they are cleared on a short take or on cancel.
     */
    private List<String> mFiles = new ArrayList<>();
    /**
     * Output base path without extension; ".mp4" is added for the video, ".jpg" for a still, and
     * "-N.mp4" for long-video segments.
     */
    private String  mFilename = "";
    /**
     * Created while the Activity is constructed, so it is bound to the main thread's looper and
     * every case runs on the UI thread. Each recorder case first sets the shutter animation: false
     * when recording starts or resumes, and true when it pauses or stops.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_TIMESTAMP:
                    updateTimestamp();
                    break;
                case START_RECORDER:
                    mShutterView.animate(false);
                    startRecorder();
                    break;
                case PAUSE_RECORDER:
                    mShutterView.animate(true);
                    pauseRecorder();
                    break;
                case RESUME_RECORDER:
                    mShutterView.animate(false);
                    resumeRecorder();
                    break;
                case STOP_RECORDER:
                    mShutterView.animate(true);
                    stopRecorder();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Default limits in seconds, used when the Intent carries no duration; both are scaled to
        // milliseconds below.
        int longDurationDef = 180;
        int shortDurationDef = 15;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mFilename = intent.getStringExtra("SaveFile");
            Log.d(TAG, "filename:" + mFilename);
            mWidth = intent.getIntExtra("width", 396);
            mHeight = intent.getIntExtra("height", 704);
            mLongVideo = intent.getBooleanExtra("longVideo", false);
            // The extra is given in seconds, so a duration of 30 becomes mDuration = 30000 ms;
            // when the extra is missing, a long video gets 180000 and a short one 15000.
            mDuration = intent.getIntExtra("duration", mLongVideo ? longDurationDef :
                                                    shortDurationDef) * 1000;
            // An explicit 0 would stop the recording on the first tick, so it falls back to the
            // mode's default as well.
            if (mDuration == 0) {
                mDuration = (mLongVideo ? longDurationDef : shortDurationDef) * 1000;
            }
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_recorder);
        mPlaybackView = (RelativeLayout) findViewById(R.id.video_playback);
        mRecordView = (RelativeLayout) findViewById(R.id.video_record);
        mPlaybackView.setVisibility(View.GONE);
        mPreview = (SurfaceView) findViewById(R.id.video_preview);
        mHolder = mPreview.getHolder();
        mHolder.addCallback(this);
        // Before Honeycomb, a SurfaceView used for camera preview had to be set to push buffers
        // explicitly; later versions set this automatically.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.video_back).setOnClickListener(this);
        findViewById(R.id.video_confirm).setOnClickListener(this);
        findViewById(R.id.video_cancel).setOnClickListener(this);
        View view = findViewById(R.id.video_roller);
        if (view != null) {
            // With one camera or none, the switch button is hidden, so rollerCamera(true) can only
            // be reached on devices with a second camera.
            if (Camera.getNumberOfCameras() <= 1) {
                view.setVisibility(View.GONE);
            } else {
                view.setOnClickListener(this);
            }
        }
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mShutterView = (Shutter) findViewById(R.id.video_shutter);
        mRecordStatusView = (TextView) findViewById(R.id.video_record_status);
        mRecordNoteView = (TextView) findViewById(R.id.video_note);
        mRecordStatusLayout = (LinearLayout) findViewById(R.id.video_status_layout);
        mProgress = (ProgressBar) findViewById(R.id.video_progress);
        mRecordDoneView = (TextView) findViewById(R.id.video_done);
        mRecordDoneView.setVisibility(View.GONE);
        mRecordStatusView.setVisibility(mLongVideo ? View.VISIBLE : View.GONE);
        mShutterView.setToggle(mLongVideo);
        // Long mode uses taps: the shutter click toggles through start, pause and resume, and the
        // done view stops. The status view blinks through an endless alpha animation that fades 1
        // to 0 and back every 300 ms.
        if (mLongVideo) {
            mShutterView.setOnClickListener(this);
            mRecordDoneView.setOnClickListener(this);
            mProgress.setVisibility(View.GONE);
            mRecordStatusView.setVisibility(View.GONE);
            mFlicker = new AlphaAnimation(1.0f, 0.0f);
            mFlicker.setInterpolator(new LinearInterpolator());
            mFlicker.setRepeatCount(Animation.INFINITE);
            mFlicker.setDuration(300);
            mFlicker.setRepeatMode(Animation.REVERSE);
            setNoteView();
        } else {
            // Short video: record while the shutter is held down
            mShutterView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mHandler.sendEmptyMessage(STOP_RECORDER);
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A press during the shutter animation is not consumed, so no new
                        // recording starts until the animation from the previous stop has ended.
                        if (mShutterView.isAnimating()) {
                            return false;
                        }
                        mHandler.sendEmptyMessage(START_RECORDER);
                        return true;
                    }
                    return false;
                }
            });
        }

        // The listener's mOrientation is read in onPictureTaken to rotate a captured still to
        // match how the device is held.
        mOrientationEventListener = new ljOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
        if (mOrientationEventListener.canDetectOrientation())
            mOrientationEventListener.enable();

        // When ljshell.thisPage exists and isClassShowDevice() is true, the first camera opened in
        // onResume is the front one.
        if (ljshell.thisPage != null) {
            if (ljshell.thisPage.isClassShowDevice()) {
                mFacingFront = true;
            }
        }
        // After this log, a CheckTask runs on the thread pool to delete leftover segment files for
        // this base name and to log the free space.
        Log.i(TAG, "onCreate end");

        (new CheckTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[][]{});
    }

    /**
     * Shows the limit in whole seconds below 60 s and in whole minutes otherwise. For example,
     * 15000 ms gives 15 in the seconds form, 180000 gives 3 in the minutes form, and 90000 gives 1
     * because the division truncates.
     */
    private void setNoteView() {
        final int toMinute = 60;
        if (mRecordNoteView == null) {
            return;
        }
        int seconds = mDuration/1000;
        if (seconds < toMinute) {
            mRecordNoteView.setText(String.format("视频最长可以拍摄%d秒", seconds));
        } else {
            mRecordNoteView.setText(String.format("视频最长可以拍摄%d分钟", seconds/toMinute));
        }
    }

    private void startRecorder() {
        // Only an idle recorder can start; a second START message during recording is ignored.
        if (mState == STATE_IDLE) {
            mTimestamp = 0;
            startMediaRecorder();
            // startMediaRecorder leaves mMediaRecorder null when the camera is missing, no profile
            // is found or prepare/start throws; the state then stays IDLE and no timer is started.
            if (mMediaRecorder == null) {
                return;
            }
            mState = STATE_RUNNING;
            // Ticks every 100 ms until the recorder goes back to idle
            mTimerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        if (mState == STATE_IDLE) {
                            break;
                        } else {
                            try {
                                Thread.sleep(100);
                                mHandler.sendEmptyMessage(UPDATE_TIMESTAMP);
                            } catch (InterruptedException e) {
                                // When the sleep is interrupted, the recording is stopped from
                                // this worker thread, and the loop then ends on the next check
                                // because mState is IDLE.
                                e.printStackTrace();
                                stopRecorder();
                            }
                        }
                    }
                }
            });
            mTimerThread.start();
            // Long mode shows the done button and the status row, starts the blinking and resets
            // the elapsed label; short mode shows progress only through updateTimestamp.
            if (mLongVideo) {
                mRecordDoneView.setVisibility(View.VISIBLE);
                mRecordStatusLayout.setVisibility(View.VISIBLE);
                mRecordStatusView.setVisibility(View.VISIBLE);
                mRecordStatusView.startAnimation(mFlicker);
                mRecordNoteView.setText("00:00");
            }
        }
    }

    /**
     * The order matters: stopMediaRecorder must run while mState is still RUNNING or PAUSED,
     * because canStop reads it. handleRecordResult then reads mTimestamp, and setting IDLE last
     * also ends the timer thread.
     */
    private void stopRecorder() {
        if (mState != STATE_IDLE) {
            stopMediaRecorder();
            handleRecordResult();
            mState = STATE_IDLE;
            if (mLongVideo) {
                mRecordDoneView.setVisibility(View.GONE);
                mRecordStatusView.clearAnimation();
                mRecordNoteView.setText("00:00");
            }
        }
    }

    /**
     * pauseMediaRecorder runs before the state becomes PAUSED, so on platforms before N its call
     * to stopMediaRecorder still sees RUNNING and closes the current segment file.
     */
    private void pauseRecorder() {
        if (mState == STATE_RUNNING) {
            pauseMediaRecorder();
            mState = STATE_PAUSED;
            if (mLongVideo) {
                mRecordStatusView.clearAnimation();
            }
        }
    }

    /**
     * Before N, resuming starts a fresh recorder writing the next segment file; if that fails, the
     * state stays PAUSED.
     */
    private void resumeRecorder() {
        if (mState == STATE_PAUSED) {
            resumeMediaRecorder();
            if (mMediaRecorder == null) {
                return;
            }
            mState = STATE_RUNNING;
            if (mLongVideo) {
                mRecordStatusView.startAnimation(mFlicker);
            }
        }
    }

    /**
     * Called for each 100 ms tick; ticks that arrive while paused or idle are dropped, so paused
     * time is not counted.
     */
    private void updateTimestamp() {
        if (mState != STATE_RUNNING) {
            return;
        }
        int updateInterval = 100;
        int updateBase = 1000;
        mTimestamp += updateInterval;
        if (!mLongVideo) {
            // Short mode shows progress as a percentage of the limit, capped at 100. For example,
            // with mDuration 15000, at mTimestamp 7500 the bar shows 50, and at 15000 the
            // recording stops.
            float progress = mTimestamp*1.0f/mDuration;
            progress = progress > 1 ? 1 : progress;
            mProgress.setProgress((int) (progress * 100));
            if (mTimestamp >= mDuration) {
                stopRecorder();
            }
        } else {
            // Long mode shows elapsed mm:ss; mTimestamp 65000 gives 65 s, which formats as
            // "01:05".
            String time;
            int second = (int) ((mTimestamp/updateBase) % 60);
            final int toMinute = 60;
            time = String.format("%02d:%02d", (int) (mTimestamp/updateBase/toMinute), second);
            mRecordNoteView.setText(time);
            if (mTimestamp >= mDuration) {
                stopRecorder();
            }
        }
    }

    /**
     * Takes of 2000 ms or more (20 ticks) close the camera and switch to playback. A merge is
     * needed only when segment files were recorded; otherwise the single ".mp4" plays directly.
     * Shorter takes show a toast, reset the bar and drop the segment list, and the camera stays
     * open for another try.
     */
    private void handleRecordResult() {
        if (mTimestamp >= 2000) {
            closeCamera();
            mRecordView.setVisibility(View.GONE);
            mPreview.setVisibility(View.GONE);
            mPlaybackView.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.VISIBLE);
            if (mFiles.size() > 0) {
                new MergeVideoTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Object[][]{});
            } else {
                mVideoView.setVideoPath(mFilename + ".mp4");
            }
        } else {
            showToast("录制时间太短");
            mProgress.setProgress(0);
            mFiles.clear();
        }
    }

    /**
     * Free space in bytes as available blocks times block size, multiplied in long; for example,
     * 1000 blocks of 4096 bytes gives 4096000.
     */
    private long getRemainSpace(String path) {
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSize();
        long blocks = statFs.getAvailableBlocks();
        return blocks * blockSize;
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume start");
        super.onResume();
        mOrientationEventListener.enable();
        mPaused = false;
        // The camera is closed in onPause, so each resume reopens it with the current facing
        // through rollerCamera(false).
        initCamera();

        if (mVideoView != null) {
            mVideoView.resume();
        }
        Log.i(TAG, "onResume end");
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause start");
        super.onPause();
        mOrientationEventListener.disable();
        mPaused = true;
        // A recording that is still running is paused rather than stopped; before N this ends the
        // current segment file, and tapping the shutter later resumes with a new one.
        if (mState != STATE_IDLE) {
            mShutterView.animate(true);
            pauseRecorder();
            mProgress.setProgress(0);
        }
        closeCamera();

        if (mVideoView != null) {
            mVideoView.pause();
        }
        Log.i(TAG, "onPause end");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestory start");
        super.onDestroy();
        mOrientationEventListener.disable();
        // Stops any recorder left running; stopMediaRecorder only acts when canStop allows it, so
        // this runs before mState is forced to IDLE.
        stopMediaRecorder();
        mState = STATE_IDLE;
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        Log.i(TAG, "onDestory end");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown start");
        // The back key finishes with RESULT_CANCELED; every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            Log.i(TAG, "onKeyDown end1");
            return true;
        } else {
            Log.i(TAG, "onKeyDown end2");
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(TAG, "onCompletion start");
        // Restarts playback when the clip ends; onPrepared also sets looping on the player.
        mVideoView.start();
        Log.i(TAG, "onCompletion end");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onError:" + what + " extra:" + extra);
        // Returning false leaves the error unhandled here, so the platform's default error
        // handling follows.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onPrepared start");
        mp.start();
        mp.setLooping(true);
        // When the player becomes ready after onPause, playback is started and then paused at
        // once.
        if (mPaused) {
            mVideoView.pause();
        }
        Log.i(TAG, "onPrepared end");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_roller:
                Log.i(TAG, "onClick camroller");
                // The camera can only be switched while no recording is in progress.
                if (mState == STATE_IDLE) {
                    rollerCamera(true);
                }
                break;
            case R.id.video_shutter:
                // Clicks during the shutter animation are ignored, so start, pause and resume
                // cannot be sent twice in a row.
                if (mShutterView.isAnimating()) {
                    return;
                }
                if (mFlashOn) {
                    turnFlashOn();
                }
                // Only long mode reacts to shutter clicks; in short mode, recording is driven by
                // the touch listener set in onCreate.
                if (mLongVideo) {
                    if (mState == STATE_IDLE) {
                        mHandler.sendEmptyMessage(START_RECORDER);
                    } else if (mState == STATE_RUNNING) {
                        mHandler.sendEmptyMessage(PAUSE_RECORDER);
                    } else if (mState == STATE_PAUSED) {
                        mHandler.sendEmptyMessage(RESUME_RECORDER);
                    }
                }
                break;
            case R.id.video_done:
                mHandler.sendEmptyMessage(STOP_RECORDER);
                break;
            case R.id.video_back:
                Log.i(TAG, "click back");
                // Segment files of an unmerged or failed take are removed before leaving.
                deleteTempVideos();
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.video_confirm:
                // The caller receives RESULT_OK with TAKE_VIDEO_RESULT set to "video"; the file
                // itself stays at mFilename plus ".mp4".
                Intent intent = new Intent();
                intent.putExtra("TAKE_VIDEO_RESULT", "video");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.video_cancel:
                Log.i(TAG, "onClick camplaycancel");
                // Returns from playback to recording. The camera closed in handleRecordResult is
                // reopened with the same facing, and long mode forgets its segments and shows the
                // limit note again.
                mVideoView.stopPlayback();
                mRecordView.setVisibility(View.VISIBLE);
                mPreview.setVisibility(View.VISIBLE);
                mPlaybackView.setVisibility(View.GONE);
                rollerCamera(false);
                mProgress.setProgress(0);
                if (mLongVideo) {
                    mFiles.clear();
                    mRecordStatusView.setVisibility(View.GONE);
                    setNoteView();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is set up only when one is open; the holder is then attached again as preview
        // display before preview restarts.
        if (mCameraKey.isEmpty()) {
            return;
        }
        setCameraParam();
        ljCameraManager.getInstance().cancelAutoFocus(mCameraKey);
        ljCameraManager.getInstance().startPreview(mCameraKey);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface releases the camera; onResume or the cancel button opens it again.
        if (mCameraKey.isEmpty()) {
            return;
        }
        closeCamera();
    }

    /**
     * When the device reports no camera feature, mCameraKey stays empty, and the recorder and
     * surface callbacks then return early.
     */
    private void initCamera() {
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA) == false) {
            Log.e(TAG, "initCamera No camera");
            return;
        }
        rollerCamera(false);
    }

    /**
     * Picks a preview size near the screen and resizes the SurfaceView to that size's aspect
     * ratio. The manager is given the short and long screen sides, and the returned size is turned
     * to screen orientation. For example, on a 1080x1920 portrait screen with size 1280x720, sizeW
     * is 720 and sizeH is 1280, wDiff is 360 and hDiff is 640, so isChangeW is false. Both fit, so
     * the width becomes 1080 and the height becomes 1080*1280/720 = 1920.
     */
    private void getNearestResolution() {
        ViewGroup.LayoutParams param;
        WindowManager manager = getWindowManager();
        int w = manager.getDefaultDisplay().getWidth();
        int h = manager.getDefaultDisplay().getHeight();
        boolean isOrientationLandscape = w > h;
        Camera.Size size = ljCameraManager.getInstance().setNearestPreviewSize(mCameraKey,
                isOrientationLandscape ? h : w, isOrientationLandscape ? w : h);
        if (size == null) {
            return;
        }
        float sizeW = isOrientationLandscape ? size.width : size.height;
        float sizeH = isOrientationLandscape ? size.height : size.width;
        param = mPreview.getLayoutParams();
        float wDiff = Math.abs(w - sizeW);
        float hDiff = Math.abs(h - sizeH);
        // True when the width differs more from the screen than the height; it chooses which side
        // is pinned to the screen when both or neither overflow.
        boolean isChangeW = wDiff > hDiff ? true : false;

        // Scale the preview to keep the camera aspect ratio
        if (sizeW > w) {
            if (sizeH > h) {
                if (isChangeW) {
                    param.width = w;
                    param.height = (int) (param.width * (sizeH / sizeW));
                } else {
                    param.height = h;
                    param.width = (int) (param.height * (sizeW / sizeH));
                }
            } else {
                param.width = w;
                param.height = (int) (param.width * (sizeH / sizeW));
            }
        } else {
            if (sizeH > h) {
                param.height = h;
                param.width = (int) (param.height * (sizeW / sizeH));
            } else {
                if (!isChangeW) {
                    param.width = w;
                    param.height = (int) (param.width * (sizeH / sizeW));
                } else {
                    param.height = h;
                    param.width = (int) (param.height * (sizeW / sizeH));
                }
            }
        }
        mPreview.setLayoutParams(param);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Log.i(TAG, "onPictureTaken start");
        turnFlashOff();

        try {
            if (data != null && !mFilename.isEmpty()) {
                Matrix matrix = new Matrix();
                matrix.reset();
                Camera.CameraInfo cameraInfo = ljCameraManager.getInstance().getCameraInfo(mCameraKey);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // For the front camera the device orientation is subtracted and 360 is added
                    // to keep the result non-negative: a sensor orientation of 270 held at 90
                    // gives 180. For the back camera it is added: 90 + 90 gives 180.
                    matrix.setRotate((cameraInfo.orientation - mOrientationEventListener.mOrientation + 360) % 360);
                    matrix.postScale(-1, 1);
                } else {
                    matrix.setRotate((cameraInfo.orientation + mOrientationEventListener.mOrientation) % 360);
                }

                Bitmap input = BitmapFactory.decodeByteArray(data, 0, data.length);
                Bitmap output = Bitmap.createBitmap(input, 0, 0, input.getWidth(),
                        input.getHeight(), matrix, true);
                File f = new File(mFilename + ".jpg");
                // Any earlier still at this path is removed first, so the new image replaces it.
                if (f.exists()) {
                    f.delete();
                }
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
                output.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                closeCamera();
                mRecordView.setVisibility(View.GONE);
                mPreview.setVisibility(View.GONE);
                mPlaybackView.setVisibility(View.VISIBLE);
                mVideoView.setVisibility(View.GONE);
            } else {
                Log.i(TAG, "onPictureTaken data null");
                // Without data or a target name nothing is written, and preview is restarted so
                // the user can try again.
                ljCameraManager.getInstance().startPreview(mCameraKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "onPictureTaken end");
    }

    /**
     * Applies the display orientation, JPEG picture format, continuous focus, automatic flash and
     * the preview holder; it is called after opening a camera and again when the surface is
     * created.
     */
    private void setCameraParam() {
        ljCameraManager.getInstance().setDisplayDefaultOrientation(mCameraKey, this);

        ljCameraManager.getInstance().setPictureJPGFormat(mCameraKey);

        ljCameraManager.getInstance().enablePictureContinousFocusMode(mCameraKey);

        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_AUTO);

        ljCameraManager.getInstance().setPreviewDisplay(mCameraKey, mHolder);
    }

    /**
     * With true, the facing is flipped before reopening; with false, the current facing is
     * reopened. Any open camera is closed first, and an empty key from openCamera leaves the
     * Activity with no camera and no preview.
     */
    public void rollerCamera(boolean nextCamera) {
        if (nextCamera) {
            mFacingFront = !mFacingFront;
        }

        if (!mCameraKey.isEmpty()) {
            closeCamera();
        }

        mCameraKey = ljCameraManager.getInstance().openCamera(mFacingFront ? ljCameraManager.TYPE_CAMERA_FRONT : ljCameraManager.TYPE_CAMERA_BACK);

        if (mCameraKey.isEmpty()) {
            return;
        }
        getNearestResolution();
        setCameraParam();
        ljCameraManager.getInstance().startPreview(mCameraKey);
    }

    /**
     * Torch mode keeps the light on during recording; turnFlashOff sets it back to off when a
     * still is taken.
     */
    private void turnFlashOn() {
        if (mCameraKey.isEmpty()) {
            return;
        }

        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_TORCH);
    }

    private void turnFlashOff() {
        if (mCameraKey.isEmpty()) {
            return;
        }

        ljCameraManager.getInstance().setFlashMode(mCameraKey, ljCameraManager.FLASH_MODE_OFF);
    }

    /**
     * Builds and starts a MediaRecorder on the open camera. Sizes narrower than 480 are dropped
     * unless none remain, and the requested size puts the longer side of mWidth and mHeight first;
     * the defaults 396 and 704 ask for 704x396, matched by ratio. The camera is unlocked before
     * MediaRecorder takes it and is locked again on every failure path, so ljCameraManager can
     * control it afterwards.
     */
    private void startMediaRecorder() {
        Log.i(TAG, "startMediaRecorder start");
        if (mCameraKey.isEmpty()) {
            return;
        }
        List<Camera.Size> videoSizeList = ljCameraManager.getInstance().getSupportVideoSizes(mCameraKey);
        // When the camera lists no separate video sizes, preview sizes are used instead.
        if (videoSizeList == null) {
            videoSizeList = ljCameraManager.getInstance().getSupportPreviewSizes(mCameraKey);
        }
        List<Camera.Size> filterVideoSizeList = new ArrayList<>();
        for (Camera.Size size : videoSizeList) {
            if (size.width >= 480) {
                filterVideoSizeList.add(size);
            }
        }
        if (!filterVideoSizeList.isEmpty()) {
            videoSizeList = filterVideoSizeList;
        }
        Camera.Size videoSize = ljCameraManager.getInstance().bulidSize(mCameraKey, 0, 0);
        videoSize.width = (mWidth <= mHeight) ? mHeight : mWidth;
        videoSize.height = (mWidth > mHeight) ? mHeight : mWidth;
        videoSize = ljCameraManager.getInstance().findNearestSize(videoSizeList, videoSize,
                                         ljCameraManager.FIND_NEAREST_RATIO);
        ljCameraManager.getInstance().unlockCamera(mCameraKey);
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.reset();
        ljCameraManager.getInstance().setVideoRecorderCamera(mCameraKey, mMediaRecorder);
        // The sources have to be set before setProfile, since MediaRecorder reads them when
        // applying a profile.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        Camera.CameraInfo cameraInfo = ljCameraManager.getInstance().getCameraInfo(mCameraKey);
        CamcorderProfile profile = null;
        // Qualities in order of preference; the first available one is used
        int[] profiles = {CamcorderProfile.QUALITY_480P,
                          CamcorderProfile.QUALITY_720P,
                          CamcorderProfile.QUALITY_1080P,
                          CamcorderProfile.QUALITY_CIF,
                          CamcorderProfile.QUALITY_LOW,
                          CamcorderProfile.QUALITY_HIGH,
                          CamcorderProfile.QUALITY_QCIF};
        // Takes the first quality the manager returns a profile for, in array order.
        for (int quality : profiles) {
            profile = ljCameraManager.getInstance().getCamcorderProfile(mCameraKey, quality);
            if (profile != null) {
                break;
            }
        }
        if (profile == null) {
            Log.v("startMediaRecorder", "Don't get profile");
            ljCameraManager.getInstance().lockCamera(mCameraKey);
            return;
        }
        Log.i(TAG, "CamcorderProfile.audioBitRate:"+profile.audioBitRate);
        Log.i(TAG, "CamcorderProfile.audioChannels:"+profile.audioChannels);
        Log.i(TAG, "CamcorderProfile.audioCodec:"+profile.audioCodec);
        Log.i(TAG, "CamcorderProfile.audioSampleRate:"+profile.audioSampleRate);
        Log.i(TAG, "CamcorderProfile.fileFormat:"+profile.fileFormat);
        Log.i(TAG, "CamcorderProfile.quality:"+profile.quality);
        Log.i(TAG, "CamcorderProfile.videoBitRate:"+profile.videoBitRate);
        Log.i(TAG, "CamcorderProfile.videoCodec:"+profile.videoCodec);
        Log.i(TAG, "CamcorderProfile.videoFrameHeight:"+profile.videoFrameHeight);
        Log.i(TAG, "CamcorderProfile.videoFrameRate:"+profile.videoFrameRate);
        Log.i(TAG, "CamcorderProfile.videoFrameWidth:"+profile.videoFrameWidth);
        // The size, channel count and bitrates set after setProfile replace the profile's values:
        // mono audio at 65536 bit/s and video at 1048576 bit/s.
        mMediaRecorder.setProfile(profile);
        if (videoSize != null) {
            Log.i(TAG, "startMediaRecorder setVideoSize:" + videoSize.width + "x" + videoSize.height);
            mMediaRecorder.setVideoSize(videoSize.width, videoSize.height);
        }

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // When ljshell.thisPage reports isClassShowCamera(), the display is treated as
        // ROTATION_270 whatever its real rotation.
        if (ljshell.thisPage != null && ljshell.thisPage.isClassShowCamera()) {
            rotation = Surface.ROTATION_270;
        }
        int degrees = 0;
        // Orientation hint for the saved file: in portrait rotations the back camera gets 90 and
        // the front 270, and in landscape the back gets 0 and the front 180.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                degrees = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 180 : 0;
                break;
            case Surface.ROTATION_180:
                degrees = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
                break;
        }

        String filename = mFilename + ".mp4";
        // Without MediaRecorder.pause each segment goes to its own file, merged later
        if (mLongVideo) {
            // Segments are named by their index: for base "/d/v", the first is "/d/v-0.mp4" and
            // the next "/d/v-1.mp4". From N onward, pause and resume keep a single file.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                filename = mFilename + "-" + mFiles.size() + ".mp4";
                mFiles.add(filename);
            }
        }

        mMediaRecorder.setAudioChannels(1);
        mMediaRecorder.setAudioEncodingBitRate(64 * 1024);
        mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
        mMediaRecorder.setOrientationHint(degrees);
        mMediaRecorder.setOutputFile(filename);
        mMediaRecorder.setPreviewDisplay(mHolder.getSurface());
        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.d(TAG, "MediaRecorder failed:"+what+", " +extra);
            }
        });

        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                Log.d(TAG, "MediaRecorder info:"+what+", " + extra);
            }
        });
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e){
            // On failure the recorder is released and set to null, which callers check for. Its
            // segment name is removed from mFiles so that the merge never reads a file that was
            // never written.
            Log.i(TAG, "startMediaRecorder exception");
            e.printStackTrace();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mFiles.remove(filename);
            ljCameraManager.getInstance().lockCamera(mCameraKey);
        }
        Log.i(TAG, "startMediaRecorder end");
    }

    private void pauseMediaRecorder() {
        // MediaRecorder.pause and resume exist from API 24 (N). A failing call ends the whole
        // recording through stopRecorder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.pause();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    stopRecorder();
                }
            }
        } else {
            stopMediaRecorder();
        }
    }

    private void resumeMediaRecorder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.resume();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    stopRecorder();
                }
            }
        } else {
            startMediaRecorder();
        }
    }

    /**
     * Before N, a paused recording has already had its segment stopped, so only a running recorder
     * may be stopped there; from N onward, a paused recorder can be stopped as well.
     */
    private boolean canStop() {
        return (mState == STATE_RUNNING || (mState == STATE_PAUSED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N));
    }
    private void stopMediaRecorder() {
        Log.i(TAG, "stopMediaRecorder start");
        if (mMediaRecorder != null) {
            Log.i(TAG, "stopMediaRecorder 1");
            if (canStop()) {
                try {
                    // Listeners and the preview surface are detached before stop. Any exception
                    // thrown by stop, for example when too little was recorded, is only logged,
                    // and the release steps below run in every case.
                    mMediaRecorder.setOnErrorListener(null);
                    mMediaRecorder.setOnInfoListener(null);
                    mMediaRecorder.setPreviewDisplay(null);
                    mMediaRecorder.stop();
                } catch (IllegalStateException e) {
                    Log.i(TAG + " Exception", Log.getStackTraceString(e));
                } catch (RuntimeException e) {
                    Log.i(TAG + " Exception", Log.getStackTraceString(e));
                } catch (Exception e) {
                    Log.i(TAG + " Exception", Log.getStackTraceString(e));
                }
                mMediaRecorder.reset();
                mMediaRecorder.release();
                // Returns camera control from MediaRecorder, which was given it by unlockCamera in
                // startMediaRecorder.
                ljCameraManager.getInstance().lockCamera(mCameraKey);
                Log.i(TAG, "stopMediaRecorder 2");
                mMediaRecorder = null;
            }
        }
    }

    private void closeCamera() {
        if (mCameraKey.isEmpty()) {
            return;
        }
        ljCameraManager.getInstance().stopPreview(mCameraKey);
        ljCameraManager.getInstance().closeCamera(mCameraKey, true);
        // Clearing the key marks the camera as closed for every guard that checks isEmpty.
        mCameraKey = "";
    }

    public void showToast(String str) {
        Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
        // The toast uses a custom layout whose text view gets the message, and it is centered on
        // screen.
        View toastRoot = RelativeLayout.inflate(getApplicationContext(), R.layout.toast_layout, null);
        TextView msg = (TextView) toastRoot.findViewById(R.id.toast_name);
        toast.setView(toastRoot);
        msg.setText(str);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Joins the segment files into mFilename plus ".mp4". Tracks are sorted by handler type,
     * "soun" or "vide", and each group becomes one AppendTrack in segment order. Segments that
     * fail to parse are skipped. Any failure while appending or writing returns false and keeps
     * the segments. On success they are deleted and true is returned.
     */
    private boolean mergeVideos() {
        String filename = mFilename + ".mp4";
        List<Movie> movieList = new ArrayList<>();
        for (String str : mFiles) {
            try {
                movieList.add(MovieCreator.build(str));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        List<Track> videoTracks = new LinkedList<>();
        List<Track> audioTracks = new LinkedList<>();

        for (Movie m : movieList) {
            for (Track track : m.getTracks()) {
                if ("soun".equals(track.getHandler())) {
                    audioTracks.add(track);
                } else if ("vide".equals(track.getHandler())) {
                    videoTracks.add(track);
                }
            }
        }

        Movie resultMovie = new Movie();

        if (!audioTracks.isEmpty()) {
            try {
                resultMovie.addTrack(new AppendTrack(
                        audioTracks.toArray(new Track[audioTracks.size()])));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        if (!videoTracks.isEmpty()) {
            try {
                resultMovie.addTrack(new AppendTrack(
                        videoTracks.toArray(new Track[videoTracks.size()])));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            Container out = new DefaultMp4Builder().build(resultMovie);
            RandomAccessFile ras = new RandomAccessFile(String.format(filename), "rw");
            // The target may already exist, so it is cut to zero length before writing and no old
            // bytes remain past the new end.
            ras.setLength(0);
            FileChannel fc = ras.getChannel();
            out.writeContainer(fc);
            fc.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        deleteTempVideos();
        return true;
    }

    /**
     * Deletes each listed segment that still exists but keeps the list, so MergeVideoTask can read
     * mFiles.get(0) after a failed merge.
     */
    private void deleteTempVideos() {
        for (String str : mFiles) {
            File file = new File(str);
            if (file.isFile() && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Runs the merge off the UI thread on the serial executor. It holds the Activity weakly and
     * does nothing when the Activity is gone.
     */
    public class MergeVideoTask extends AsyncTask<Object[], String, Boolean> {
        private WeakReference<Activity> mRef;

        public MergeVideoTask(Activity activity) {
            mRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Object[]... params) {
            // Needed space is the sum of the segment sizes plus a 1000000-byte margin; segments of
            // 3000000 and 2000000 bytes need more than 6000000 free bytes in the output folder.
            long max = 1000000;
            long movieSize = max;
            Activity activity = mRef.get();
            if (activity != null) {
                File savePath = new File(mFilename);
                if (savePath.getParentFile() != null) {
                    savePath = savePath.getParentFile();
                }
                String path = savePath.getPath();
                Log.d(TAG, path + " getRemainedSpace :" + savePath.getFreeSpace());
                for (String str : mFiles) {
                    movieSize += new File(str).length();
                }
                long availSize = getRemainSpace(path);
                Log.d(TAG, "movie size:" + movieSize + "," + path + " getRemainedSpace: " + availSize);
                if (availSize > movieSize && mergeVideos()) {
                    return true;
                }

                // Not enough space to merge, or the merge failed: keep only the first segment
                String filename = mFiles.get(0);
                // The first segment is renamed to the final name, so playback and the caller still
                // get a file, holding only the first part of the recording.
                File file = new File(filename);
                if (file.exists() && file.isFile()) {
                    file.renameTo(new File(mFilename + ".mp4"));
                }
                deleteTempVideos();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Log.d(TAG, "space is enough?: " + aBoolean);
            Activity activity = mRef.get();
            // A false result, from low space or a failed merge, shows the low-space toast; in both
            // cases the final ".mp4" is then loaded for playback.
            if (!aBoolean && activity != null) {
                showToast("录制空间不足");
            }
            if (activity != null) {
                mVideoView.setVideoPath(mFilename + ".mp4");
            }
        }
    }

    /**
     * Started from onCreate. It deletes files in the output folder whose names start with the base
     * name and a hyphen, and returns the free space, which onPostExecute only logs.
     */
    public class CheckTask extends AsyncTask<Object[],String, Long> {
        private WeakReference<Activity> mRef;

        public CheckTask(Activity activity) {
            mRef = new WeakReference<>(activity);
        }

        @Override
        protected Long doInBackground(Object[]... params) {
            Activity activity = mRef.get();
            if (activity == null) {
                return null;
            }
            File savePath = new File(mFilename);
            // For base "/d/rec", the prefix is "rec-", which matches segment files such as
            // "rec-0.mp4"; the final "rec.mp4" does not match.
            final String prefix = savePath.getName() + "-";
            if (savePath.getParentFile() != null) {
                savePath = savePath.getParentFile();
            }
            String path = savePath.getPath();
            // Remove segment files left over from an earlier session
            if (savePath.isDirectory()) {
                File[] files = savePath.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(prefix);
                    }
                });

                for (File file : files) {
                    if (file.isFile() && file.exists()) {
                        file.delete();
                    }
                }
            }

            // The same free-space figure MergeVideoTask compares against is taken here for the
            // folder the segments are written to.
            long availSize = getRemainSpace(path);
            Log.d(TAG, path + " getRemainedSpace: " + availSize);
            return availSize;
        }

        @Override
        protected void onPostExecute(Long availSize) {
            super.onPostExecute(availSize);
            Log.d(TAG, "space is enough: " + availSize);
        }
    }
}
