/*
 * Page entry that stores the first argument as label and the name as key. Its subtitle and
 * category are set to empty strings by the two-argument constructor and can be replaced later
 * through setters.
 */
package com.taltario.pi.solo.camera.common.social.model.item;

import com.taltario.pi.solo.camera.common.social.model.SocialItem;

public class PageItem extends SocialItem {
    private String subtitle;
    private String category;

    public PageItem(String img, String name) {
        this(img, name, "", "");
    }

    public PageItem(String img, String name, String subtitle, String category) {
        this.label = img;
        this.key = name;
        this.subtitle = subtitle;
        this.category = category;
    }

    public String getSubtitle() {
        return category;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
