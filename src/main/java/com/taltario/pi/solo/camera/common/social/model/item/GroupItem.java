package com.taltario.pi.solo.camera.common.social.model.item;

import com.taltario.pi.solo.camera.common.social.model.SocialItem;

public class GroupItem extends SocialItem {
    /** The group's name is shown as the key, its Graph id kept as the label. */
    public void setName(String name) {
        this.key = name;
    }

    public void setId(String id) {
        this.label = id;
    }
}
