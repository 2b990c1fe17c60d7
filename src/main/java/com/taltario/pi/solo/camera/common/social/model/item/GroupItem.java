package com.taltario.pi.solo.camera.common.social.model.item;

import com.taltario.pi.solo.camera.common.social.model.SocialItem;

public class GroupItem extends SocialItem {
}
