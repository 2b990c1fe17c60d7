/*
 * Empty base marking YouTube response types; it adds nothing to BaseModel.
 */
package com.taltario.pi.solo.camera.common.model.youtube;

import com.taltario.pi.solo.camera.common.model.BaseModel;

public class YoutubeModel extends BaseModel {
}
