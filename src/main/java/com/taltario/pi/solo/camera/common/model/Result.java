/*
 * Gson wrapper whose content is the JSON key result, parsed as T and exposed read-only.
 */
package com.taltario.pi.solo.camera.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Result<T>  implements Serializable {

    @SerializedName("result")
    private T result;

    public T getResult() {
        return result;
    }
}
