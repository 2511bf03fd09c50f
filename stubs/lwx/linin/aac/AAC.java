// Stand-in for the lwx.linin.aac recorder (not served by any reachable registry): records AAC into its file through android.media.MediaRecorder.
package lwx.linin.aac;

import android.media.MediaRecorder;

import java.io.IOException;

public class AAC {
    private final String mFileName;
    private int mSampleRateInHz = 16000;
    private MediaRecorder mRecorder;

    public AAC(String fileName) {
        mFileName = fileName;
    }

    public AAC sampleRateInHz(int sampleRateInHz) {
        mSampleRateInHz = sampleRateInHz;
        return this;
    }

    public void start() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioSamplingRate(mSampleRateInHz);
        mRecorder.setOutputFile(mFileName);
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void stop() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /** The level in dB of the loudest sample since the last call; 0 when not recording. */
    public double getVolume() {
        int amplitude = mRecorder != null ? mRecorder.getMaxAmplitude() : 0;
        return amplitude > 0 ? 20 * Math.log10(amplitude) : 0;
    }
}
