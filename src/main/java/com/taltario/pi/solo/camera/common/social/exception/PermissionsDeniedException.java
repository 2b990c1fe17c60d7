/*
 * Checked exception that lists the publish and read permissions the user did not grant. Both lists
 * are required, and a null one throws NullPointerException. They are stored as given, so later
 * changes the caller makes to them show through. toString prints both lists.
 */
package com.taltario.pi.solo.camera.common.social.exception;

import com.google.common.base.Preconditions;

import java.util.List;

public class PermissionsDeniedException extends Exception {

    private final List<String> publishPermissions;
    private final List<String> readPermissions;

    public PermissionsDeniedException(List<String> publishPermissions, List<String> readPermissions) {
        this.publishPermissions = Preconditions.checkNotNull(publishPermissions);
        this.readPermissions = Preconditions.checkNotNull(readPermissions);
    }

    public List<String> getPublishPermissions() {
        return publishPermissions;
    }

    public List<String> getReadPermissions() {
        return readPermissions;
    }

    @Override
    public String toString() {
        return String.format(
                "Facebook permissions are not granted by user: publish = %s, read = %s",
                getPublishPermissions(), getReadPermissions());
    }

}
