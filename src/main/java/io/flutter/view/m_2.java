package io.flutter.view;

import android.os.VibrationEffect;

public final class m_2 {
    /** A waveform of the given timings and amplitudes, played once. */
    public static VibrationEffect i(long[] timings, int[] amplitudes) {
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }
}
