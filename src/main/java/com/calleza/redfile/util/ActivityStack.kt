/*
 * Keeps one process-wide list of activities, created on first use, and adds or removes entries
 * while holding a lock on the class object. Adding skips an activity that is already present.
 */
package com.calleza.redfile.util

import android.app.Activity
import java.util.LinkedList

/**
 * Activity管理
 *
 */
class ActivityStack private constructor() {
    /**
     * Stays null until getActivities or addActivity first runs, and is a LinkedList after that.
     */
    private var activities: MutableList<Activity>? = null

    companion object ActivityStackHolder {
        private var instance: ActivityStack? = null

        /**
         * Creates the single instance on the first call and returns that same instance on every
         * later call.
         */
        fun getInstance(): ActivityStack {
            if (instance == null) instance = ActivityStack()
            return instance!!
        }
    }

    fun getActivities(): MutableList<Activity> {
        if (activities == null) activities = LinkedList()

        return activities!!
    }

    /**
     * 删除指定的activity
     */
    fun removeActivity(activity: Activity) {
        // If nothing was ever added, the list is still null and removal does nothing.
        val activities = this.activities
        if (activities != null) {
            synchronized(ActivityStack::class.java) {
                if (activities.contains(activity))
                    activities.remove(activity)
            }
        }
    }

    /**
     * 添加指定的activity
     */
    fun addActivity(activity: Activity) {
        synchronized(ActivityStack::class.java) {
            val activitys = getActivities()
            if (!activitys.contains(activity))
                activitys.add(activity)
        }
    }
}
