/*
 * Serializable description of a theme choice: a Theme plus an optional image file and preview
 * file, or a ShotRecord for the AR theme. Callers read it back through the getters, and toString
 * gives a compact text form of theme and file.
 */
package com.taltario.pi.solo.camera.common.model;

import com.taltario.pi.solo.camera.shot.ShotRecord;

import java.io.File;
import java.io.Serializable;

public class ThemeConfig implements Serializable {
    /**
     * Fixed so serialized forms stay readable while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum Theme {
        DEFAULT,
        ALPHA_BLACK,
        MIRROR,
        USER_DEFINED,
        AR_THEME,
    }

    private Theme theme;
    private ShotRecord shot;
    /**
     * Stays null for the one-argument and shot constructors.
     */
    private File file = null;
    private File previewFile = null;

    public ThemeConfig(Theme theme) {
        this.theme = theme;
    }

    public ThemeConfig(Theme theme, File file, File previewFile) {
        this.theme = theme;
        this.file = file;
        this.previewFile = previewFile;
    }

    /**
     * Delegates to the Theme constructor, so theme becomes AR_THEME and both files stay null.
     */
    public ThemeConfig(ShotRecord shot) {
        this(Theme.AR_THEME);
        this.shot = shot;
    }

    public Theme getTheme() {
        return theme;
    }

    public File getFile() {
        return file;
    }

    public ShotRecord getShot() { return shot; }

    /**
     * Builds THEME#path, leaving either side empty when null; MIRROR with file /a/b.png gives
     * MIRROR#/a/b.png, and a shot config gives AR_THEME#. Shot and previewFile are left out, so
     * configs differing only there print the same.
     */
    @Override
    public String toString() {
        StringBuilder chain = new StringBuilder();
        if (theme != null) {
            chain.append(theme.name());
        }

        // Appended unconditionally so the separator is present even when both parts are missing,
        // giving just #.
        chain.append("#");

        if (file != null) {
            chain.append(file.getPath());
        }

        return chain.toString();
    }
}
