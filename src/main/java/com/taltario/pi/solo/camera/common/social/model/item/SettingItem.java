/*
 * Option item that stores its first argument as label and its second as key.
 */
package com.taltario.pi.solo.camera.common.social.model.item;

import com.taltario.pi.solo.camera.common.social.model.SocialItem;

public class SettingItem extends SocialItem {
    public SettingItem(String img, String name) {
        this.label = img;
        this.key = name;
    }
}
