// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher): builds jobs and hands them to its driver.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

    private final GooglePlayDriver mDriver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job or throws ScheduleFailedException. */
    public void mustSchedule(Job job) {
        if (!mDriver.schedule(job)) {
            throw new ScheduleFailedException("Could not schedule " + job);
        }
    }

    public static final class ScheduleFailedException extends RuntimeException {

        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}
