/*
 * Pairs an integer code with a message; the constructor is the only place that sets them, and
 * getters return them.
 */
package com.taltario.camera;

public class FileQuery {
    private int code;
    private String message;

    public FileQuery(int i, String msg) {
        code = i;
        message = msg;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }
}
