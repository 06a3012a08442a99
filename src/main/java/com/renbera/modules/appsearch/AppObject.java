/*
 * Immutable holder of one id string, set once in the constructor and never checked for null.
 */
package com.renbera.modules.appsearch;

/** An app that the user can open, known by its id. */
public class AppObject {

    private final String appId;

    public AppObject(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
