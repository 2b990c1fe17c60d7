// Stand-in for RxPermissions' Permission (not served): one answer of the permission helper.
package com.runtime.permissions;

import java.util.List;

public class Permission {

    /** The permission's name; for a combined answer, all names joined with ", ". */
    public final String name;
    /** Whether it is granted. */
    public final boolean granted;
    /** Whether Android would show a rationale: denied, but not with "don't ask again". */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    /** Granted when all are granted; a rationale is due when one of them needs it. */
    Permission(List<Permission> answers) {
        StringBuilder names = new StringBuilder();
        boolean granted = true;
        boolean rationale = false;
        for (Permission answer : answers) {
            names.append(names.length() == 0 ? "" : ", ").append(answer.name);
            granted &= answer.granted;
            rationale |= answer.shouldShowRequestPermissionRationale;
        }
        this.name = names.toString();
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = rationale;
    }
}
