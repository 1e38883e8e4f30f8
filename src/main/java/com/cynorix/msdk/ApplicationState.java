/*
 * Counts application launches in a private SharedPreferences file and reports launch and exit
 * events through DataReportManager. init must run first: it reports the cold launch with
 * resume_from_background 1 and clears firstLaunch. Only after that does a resume via
 * applicationPause(false) report a launch, with resume_from_background 0. Each launch event
 * carries the stored count before incrementing, then persists the count plus one. Pause and quit
 * report __exit_event__ with exit_from_foreground 0 and 1.
 */
package com.cynorix.msdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.util.BaseUtil;

import org.json.JSONObject;

public class ApplicationState {

    private static final String MSDK_APPLICATION_LAUNCH_CNT = "msdk_application_launch_cnt";
    private static final String APPLICATION_LAUNCH_KEY = "application_launch_key";

    /**
     * The holder defers construction, and with it the BaseUtil context lookup, until getInstance
     * is first called.
     */
    private static class SingletonHolder {
        private static ApplicationState INSTANCE = new ApplicationState();
    }

    private SharedPreferences applicationPreference;
    /**
     * Cleared only by init after its event is tracked, so resumes before init are not reported.
     */
    private boolean firstLaunch = true;
    private int applicationLaunchCnt;

    private ApplicationState() {
        Context context = BaseUtil.getContext();

        if (applicationPreference == null) {
            applicationPreference = context.getSharedPreferences(MSDK_APPLICATION_LAUNCH_CNT, Context.MODE_PRIVATE);
        }
    }

    public static ApplicationState getInstance(){
        return SingletonHolder.INSTANCE;
    }

    public void init(){
        applicationLaunchCnt = applicationPreference.getInt(APPLICATION_LAUNCH_KEY, 0);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("resume_from_background", 1);
            // Example: a stored count of 3 is reported as launch_cnt 3 and 4 is written back; a
            // later resume then reports 4 and writes 5.
            jsonObject.put("launch_cnt", applicationLaunchCnt);
            applicationLaunchCnt++;
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next getInt in this process already sees the new count.
            applicationPreference.edit().putInt(APPLICATION_LAUNCH_KEY, applicationLaunchCnt).apply();
            DataReportManager.getInstance().trackEvent("__launch_event__", jsonObject.toString());
            firstLaunch = false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void applicationPause(boolean isPause){
        if(isPause){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("exit_from_foreground", 0);
                DataReportManager.getInstance().trackEvent("__exit_event__", jsonObject.toString());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {//application resume from background
            // Re-reads the stored count instead of trusting the field, and refreshes the field
            // even when the event is skipped.
            applicationLaunchCnt = applicationPreference.getInt(APPLICATION_LAUNCH_KEY, 0);
            if(!firstLaunch){
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("resume_from_background", 0);
                    jsonObject.put("launch_cnt", applicationLaunchCnt);
                    applicationLaunchCnt++;
                    applicationPreference.edit().putInt(APPLICATION_LAUNCH_KEY, applicationLaunchCnt).apply();
                    DataReportManager.getInstance().trackEvent("__launch_event__", jsonObject.toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void applicationQuit(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("exit_from_foreground", 1);
            DataReportManager.getInstance().trackEvent("__exit_event__", jsonObject.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
