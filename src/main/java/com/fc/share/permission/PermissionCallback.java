/*
 * Receives the result of a permission request; onDenied gets the list of refused permissions.
 */
package com.fc.share.permission;

import java.util.List;

/**
 * Outcome of a runtime permission request.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied(List<String> denied, boolean neverAsk);
}
