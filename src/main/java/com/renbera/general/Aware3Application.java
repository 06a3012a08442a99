/*
 * Holds one AppObject for the whole process, read and set through the Application object; it is
 * null until setCurrentApp is called.
 */
package com.renbera.general;

import android.app.Application;

import com.renbera.modules.appsearch.AppObject;

public class Aware3Application extends Application {

    private AppObject currentApp = null;

    public AppObject getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(AppObject currentApp) {
        this.currentApp = currentApp;
    }
}
