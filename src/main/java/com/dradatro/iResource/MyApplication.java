/*
 * Application subclass holding one JSON string for the life of the process, only in memory and
 * null until set.
 */
package com.dradatro.iResource;

import android.app.Application;

/**
 * 全局 Application
 */
public class MyApplication extends Application {
    
    private String manualAccessWorkingGroupJson;

    public String getManualAccessWorkingGroupJson() {
        return manualAccessWorkingGroupJson;
    }

    public void setManualAccessWorkingGroupJson(String manualAccessWorkingGroupJson) {
        this.manualAccessWorkingGroupJson = manualAccessWorkingGroupJson;
    }
}
