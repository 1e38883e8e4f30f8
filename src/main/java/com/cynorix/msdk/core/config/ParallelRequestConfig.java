/*
 * Holds the parallel request settings: a version, two timing values and the host targets. The
 * setters fill them one by one while the section is read, so isValid guards against a partial
 * read.
 */
package com.cynorix.msdk.core.config;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The "parallel_request" section: the did request sent to several hosts at once.
 */
public class ParallelRequestConfig {
    private String parallelVersion;
    /**
     * The two timing values are stored as read, and isValid does not check them, so 0 passes.
     */
    private int parallelIntervalTime;
    private int parallelHeartBeatTime;
    private ArrayList<ParallelTarget> parallelTargets;

    public void setParallelVersion(String parallelVersion) {
        this.parallelVersion = parallelVersion;
    }

    public void setParallelIntervalTime(int parallelIntervalTime) {
        this.parallelIntervalTime = parallelIntervalTime;
    }

    public void setParallelHeartBeatTime(int parallelHeartBeatTime) {
        this.parallelHeartBeatTime = parallelHeartBeatTime;
    }

    public void setParallelTargets(ArrayList<ParallelTarget> parallelTargets) {
        this.parallelTargets = parallelTargets;
    }

    public int getParallelIntervalTime() {
        return parallelIntervalTime;
    }

    public int getParallelHeartBeatTime() {
        return parallelHeartBeatTime;
    }

    public ArrayList<ParallelTarget> getParallelTargets() {
        return parallelTargets;
    }

    /**
     * Valid once the whole section has been read: a version and at least one target.
     */
    public boolean isValid() {
        // Example: a version "2" with an empty or null target list is invalid, and so is a filled
        // list with an empty version.
        return !TextUtils.isEmpty(parallelVersion) && parallelTargets != null && !parallelTargets.isEmpty();
    }
}
