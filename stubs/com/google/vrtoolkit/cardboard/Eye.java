// Stand-in for the Cardboard SDK's Eye: which eye a draw call is for and its viewport.
package com.google.vrtoolkit.cardboard;

public class Eye {
    public static class Type {
        public static final int MONOCULAR = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private final int type;
    private final Viewport viewport = new Viewport();

    public Eye(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Viewport getViewport() {
        return viewport;
    }
}
