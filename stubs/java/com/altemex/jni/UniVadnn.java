// Stand-in for the vendor's native voice-activity detector (libuvad, not in this repository): a plain energy-based
// detector over 10 ms frames (320 bytes of 16 kHz mono 16-bit PCM).
// deal() returns, before speech: 1001 when no speech came within vadBeforeMs, -1 when speech starts, else 0;
// after speech has started: 1 when silence has lasted vadAfterMs, else 0.
package com.altemex.jni;

import android.content.Context;

public class UniVadnn {
    public static final int OPT_LOW_ENERGY = 4;
    public static final int OPT_LOW_ENERGY_PENALTY = 5;
    static final int FRAME_MS = 10;
    static final int SPEECH_START_MS = 50;

    private final int _beforeMs;
    private final int _afterMs;
    private int _lowEnergy = 400;
    private int _penalty = 100;
    private boolean _speaking;
    private int _elapsedMs;
    private int _voicedMs;
    private int _silenceMs;

    public UniVadnn(Context appCtx, int vadBeforeMs, int vadAfterMs) {
        _beforeMs = vadBeforeMs;
        _afterMs = vadAfterMs;
    }

    // key 4: mean absolute amplitude under which a frame is silence; key 5: how much lower the threshold is once speaking
    public void uniVadSetOption(int key, int value) {
        if (key == OPT_LOW_ENERGY) {
            _lowEnergy = value;
        } else if (key == OPT_LOW_ENERGY_PENALTY) {
            _penalty = value;
        }
    }

    public int deal(byte[] frame) {
        long sum = 0;
        int n = frame.length / 2;
        for (int i = 0; i < n; i++) {
            sum += Math.abs((short) ((frame[2 * i] & 0xff) | (frame[2 * i + 1] << 8)));
        }
        int energy = n == 0 ? 0 : (int) (sum / n);
        _elapsedMs += FRAME_MS;
        if (!_speaking) {
            _voicedMs = energy > _lowEnergy ? _voicedMs + FRAME_MS : 0;
            if (_voicedMs >= SPEECH_START_MS) {
                _speaking = true;
                _silenceMs = 0;
                return -1;
            }
            return _elapsedMs >= _beforeMs ? 1001 : 0;
        }
        _silenceMs = energy > _lowEnergy - _penalty ? 0 : _silenceMs + FRAME_MS;
        return _silenceMs >= _afterMs ? 1 : 0;
    }

    public void release() {
    }
}
