/*
 * Empty abstract base whose only effect is making every subclass Serializable.
 */
package com.taltario.pi.solo.camera.common.model;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {
}
