/*
 * Holds one activity's id, name, type and step, fixed at construction, plus a rank that can be set
 * later. FNSdk.onActivityProgress reads the getters into its Firebase event parameters.
 */
package com.fensatec.analysis;

/**
 * Progress in one of the game's activities (events), reported through FNSdk.onActivityProgress.
 */
public class FNActInfo {
    private final String activityId;
    private final String activityName;
    private final String activityType;
    private final String activityStep;
    /**
     * Not final and not set by the constructor, so it stays 0 until setActivityRank is called, and
     * 0 is what gets reported then.
     */
    private int activityRank;

    public FNActInfo(String activityId, String activityName, String activityType, String activityStep) {
        this.activityId = activityId;
        this.activityName = activityName;
        this.activityType = activityType;
        this.activityStep = activityStep;
    }

    public void setActivityRank(int activityRank) {
        this.activityRank = activityRank;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getActivityType() {
        return activityType;
    }

    public String getActivityStep() {
        return activityStep;
    }

    public int getActivityRank() {
        return activityRank;
    }

    @Override
    public String toString() {
        // FNSdk.onActivityProgress logs this text before reporting the event.
        return "FNActInfo{activityId='" + activityId + "', activityName='" + activityName + "', activityType='"
                + activityType + "', activityStep='" + activityStep + "', activityRank=" + activityRank + "}";
    }
}
