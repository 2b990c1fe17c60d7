// Stand-in for the Facebook SDK's FacebookAuthorizationException (the app calls it by its scrambled name f_2).
package com.facebook;

public class f_2 extends FacebookException {
    public f_2(String message) {
        super(message);
    }
}
