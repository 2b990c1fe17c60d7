// Stand-in for RxPermissions' Permission (not served): one answer of the permission helper; the fields keep the names the screens read.
package com.runtime.permissions;

import java.util.List;

public class Permission {

    /** The permission's name; for a combined answer, all names joined with ", ". */
    public final String a;
    /** Whether it is granted. */
    public final boolean b;
    /** Whether Android would show a rationale: denied, but not with "don't ask again". */
    public final boolean c;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        a = name;
        b = granted;
        c = shouldShowRequestPermissionRationale;
    }

    /** Granted when all are granted; a rationale is due when one of them needs it. */
    Permission(List<Permission> answers) {
        StringBuilder names = new StringBuilder();
        boolean granted = true;
        boolean rationale = false;
        for (Permission answer : answers) {
            names.append(names.length() == 0 ? "" : ", ").append(answer.a);
            granted &= answer.b;
            rationale |= answer.c;
        }
        a = names.toString();
        b = granted;
        c = rationale;
    }
}
