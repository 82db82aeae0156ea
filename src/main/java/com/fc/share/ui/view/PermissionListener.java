/*
 * Single callback; granted carries the outcome of the permission check.
 */
package com.fc.share.ui.view;

/**
 * Told when the permissions a PermissionGuard checks are held.
 */
public interface PermissionListener {
    void hasGetPermission(boolean granted);
}
