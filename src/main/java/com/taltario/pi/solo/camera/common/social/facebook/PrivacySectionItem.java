/*
 * Wraps a single social item as a section entity, so the adapter reaches it through the entity's t
 * field.
 */
package com.taltario.pi.solo.camera.common.social.facebook;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.taltario.pi.solo.camera.common.social.model.SocialItem;

public class PrivacySectionItem<P extends SocialItem> extends SectionEntity<P> {

    public PrivacySectionItem(P data) {
        super(data);
    }
}
