/*
 * Keeps one process-wide stack of activities in creation order, pushed in onActivityCreated and
 * removed in onActivityDestroyed, so Util can reach the activity beneath the newest one.
 */
package com.gw.swipeback.tools;

import android.app.Activity;
import android.os.Bundle;

import java.util.Stack;

public class WxSwipeBackActivityManager extends ActivityLifecycleCallbacksAdapter {
    private Stack<Activity> activityStack = new Stack<>();

    private static final WxSwipeBackActivityManager instance = new WxSwipeBackActivityManager();

    public static WxSwipeBackActivityManager getInstance() {
        return instance;
    }

    private WxSwipeBackActivityManager() {
    }

    public Activity getPreviousActivity() {
        Activity previous = null;

        // Returns the second-newest entry. With fewer than two activities recorded the result is
        // null.
        if (activityStack.size() >= 2) {
            previous = activityStack.get(activityStack.size() - 2);
        }

        return previous;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityStack.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStack.remove(activity);
    }

}
