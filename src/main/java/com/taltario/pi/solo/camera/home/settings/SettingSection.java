package com.taltario.pi.solo.camera.home.settings;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * A row of the settings list: a group title or one setting.
 */
public class SettingSection extends SectionEntity<SettingItem> {

    public SettingSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public SettingSection(SettingItem item) {
        super(item);
    }
}
