package com.taltario.pi.solo.camera.util;

import com.taltario.pi.solo.camera.common.model.Result;

import java.util.List;

import io.reactivex.Single;
import retrofit2.http.GET;

/**
 * The app's remote configuration, read from the service's base URL: the list of phone models
 * Wi-Fi Direct is not used on.
 */
public interface ConfigService {
    @GET(".")
    Single<Result<List<String>>> fetchConfig();
}
