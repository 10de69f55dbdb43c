/*
 * Groups a ROM's name, version, id, size, download progress and download state in a Runnable task
 * object.
 */
package com.android.solrano.entity;

public class DownLoadRomTask implements Runnable {

    private String romName;
    private String versionName;
    private int romId;
    private long romSize;
    private DownLoadState state;
    private long downloadSize;

    public enum DownLoadState {
        DownLoadPsue, DownLoadFinished, DownLoadFail, DownLoadDownLoading
    }

    @Override
    public void run() {
    }
}
