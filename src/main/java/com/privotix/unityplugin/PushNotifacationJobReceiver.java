/*
 * Receives a broadcast carrying notification data. When the data has a non-empty title and body,
 * it copies the name, title, body and both picture addresses into a PersistableBundle. It then
 * schedules a PushNotifacationJobService job that runs 5 to 6 seconds later. Errors are logged in
 * debug mode and otherwise ignored.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

public class PushNotifacationJobReceiver extends BroadcastReceiver 
{
	private static final String TAG = "PushNotifacationJobReceiver";
	private static int mJobId = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        try {
            Bundle data = intent.getExtras();
    		if(data == null)
    			return;
    		
    		String name = data.getString("name");
    		String title = data.getString("title");
    		String body = data.getString("body");
    		String pic_addr = data.getString("pic_addr");
    		String pic_addr_local = data.getString("pic_addr_local");
    		// The name and picture addresses may be null; they are copied as they are, and the job
    		// service substitutes defaults.
    		if(body == null || body.length() == 0 || title == null || title.length() == 0)
    			return;
    		
    		// JobInfo extras must be a PersistableBundle, so the intent's Bundle cannot be passed
    		// on directly.
    		PersistableBundle extras = new PersistableBundle();
    		extras.putString("name", name);
    		extras.putString("body", body);
    		extras.putString("title", title);
    		extras.putString("pic_addr", pic_addr);
    		extras.putString("pic_addr_local", pic_addr_local);
    		
            ComponentName jobService = new ComponentName(context.getPackageName(), PushNotifacationJobService.class.getName());
            // The id comes from a counter shared by all instances, since each broadcast gets a new
            // receiver. schedule() replaces any pending job that has the same id.
            JobInfo.Builder builder = new JobInfo.Builder(mJobId++, jobService);
            // With a latency of 5000 ms and a deadline of 6000 ms, the job cannot start before 5 s
            // after scheduling and is forced to run by 6 s.
            builder.setMinimumLatency(5000);
            builder.setOverrideDeadline(6000);
            builder.setExtras(extras);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
            
            // A result code matters only to ordered broadcasts, so it is set only for them.
            if (isOrderedBroadcast()) {
                setResultCode(Activity.RESULT_OK);
            }
        } catch (Exception e) {
        	if (com.privotix.unityplugin.Utile.isDebug()) com.privotix.unityplugin.Utile.LogDebug(TAG, "onReceive,Exception :" + e);
        }
    }

}
