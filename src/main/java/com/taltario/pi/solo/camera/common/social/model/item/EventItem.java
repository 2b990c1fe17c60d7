/*
 * Event entry that stores the first argument as label, the name as key and the third argument as
 * detail. The two-argument constructor leaves detail as an empty string.
 */
package com.taltario.pi.solo.camera.common.social.model.item;

import com.taltario.pi.solo.camera.common.social.model.SocialItem;

public class EventItem extends SocialItem {
    private String detail;

    public EventItem(String img, String name) {
        this(img, name, "");
    }

    public EventItem(String img, String name, String id) {
        this.label = img;
        this.key = name;
        this.detail = id;
    }

    public void setDetail(String d) {
        detail = d;
    }
}
