/*
 * Wraps an AAC object created on a file path under external storage and set to 16000 Hz, then
 * started and stopped here. start does nothing unless storage is mounted, and after stop, or
 * without a start, getAmplitude returns 0 instead of the object's volume.
 */
package calnorex.abeasy.utils;

import android.os.Environment;

import lwx.linin.aac.AAC;

public class AACUtils {
    private int sampleRateInHz = 16000;
    private AAC aac;
    private String fileName;

    public void start(String name) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            fileName = Environment.getExternalStorageDirectory() + "/" + name;
            aac = new AAC(fileName);
            aac.sampleRateInHz(sampleRateInHz);
            aac.start();
        }
    }

    public void stop() {
        if (aac != null) {
            aac.stop();
            aac = null;
        }
    }

    public double getAmplitude() {
        if (aac != null) {
            return (aac.getVolume());
        } else {
            return 0;
        }
    }

}
