/*
 * Hands out one analytics tracker per TrackerName, creating it on the first request and returning
 * the same instance on every later call, so all screens share one tracker per name.
 */
package com.dalvoza.client;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: hands every screen the one analytics tracker kept for each tracker name.
 */
public class DalvozaApp extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so that two threads asking at once can't both create a tracker for the same
     * name. The enum constant's name, here APP_TRACKER, is the argument passed to newTracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
        }
        return mTrackers.get(trackerId);
    }
}
