// Stand-in for Firebase JobDispatcher's GooglePlayDriver (com.firebase.jobdispatcher): it does not
// hand jobs to Play services; it starts the job's JobService at once with the execute action, the
// job's tag and its extras, which is within every execution window.
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {

    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Starts the job's service; false when it could not be started. */
    public boolean schedule(Job job) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE).setClass(mContext, job.getService());
        intent.putExtras(job.toExtras());
        ComponentName started = mContext.startService(intent);
        return started != null;
    }
}
