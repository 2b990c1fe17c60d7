package com.taltario.pi.solo.camera.util;

import android.app.Application;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.model.youtube.YoutubeListResponse;
import com.taltario.pi.solo.camera.common.model.youtube.YoutubeVideo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Made once by the application; loads the tutorial video lists from the feeds the
 * tutorial_video_list_url settings name (the international one per language, the one for China).
 */
public class AppInitializer {
    private static AppInitializer instance;

    private final Application application;
    private final OkHttpClient client = new OkHttpClient();

    public AppInitializer(Application application) {
        this.application = application;
        instance = this;
    }

    public static AppInitializer getInstance() {
        return instance;
    }

    /**
     * languageTag is like "en-US"; it goes to the feed as "hl".
     */
    public Single<List<YoutubeVideo>> getTutorialVideos(String languageTag) {
        return loadVideos(feedUrl(R.string.tutorial_video_list_url), languageTag, YoutubeVideo.VideoSource.VIDEO_SOURCE_YOUTUBE);
    }

    public Single<List<YoutubeVideo>> getTutorialVideosForChina() {
        return loadVideos(feedUrl(R.string.tutorial_video_list_url_china), null, YoutubeVideo.VideoSource.VIDEO_SOURCE_YOUKU);
    }

    /**
     * The feed's address: the setting (system property) named like the string where one is set,
     * else the string itself.
     */
    private String feedUrl(int urlRes) {
        return System.getProperty(application.getResources().getResourceEntryName(urlRes), application.getString(urlRes));
    }

    /**
     * Items the feed gives no source get the feed's own.
     */
    private Single<List<YoutubeVideo>> loadVideos(String url, @Nullable String languageTag, YoutubeVideo.VideoSource source) {
        return Single.fromCallable(() -> {
            HttpUrl feed = HttpUrl.parse(url);
            if (feed == null) {
                throw new IOException("No tutorial video feed: " + url);
            }
            if (languageTag != null) {
                feed = feed.newBuilder().addQueryParameter("hl", languageTag).build();
            }
            try (Response response = client.newCall(new Request.Builder().url(feed).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("Tutorial video feed answered " + response.code());
                }
                YoutubeListResponse<YoutubeVideo> list = new Gson().fromJson(response.body().charStream(),
                        new TypeToken<YoutubeListResponse<YoutubeVideo>>() {}.getType());
                List<YoutubeVideo> videos = list == null || list.items == null ? new ArrayList<>() : list.items;
                for (YoutubeVideo video : videos) {
                    if (video.source == null) {
                        video.source = source;
                    }
                }
                return videos;
            }
        });
    }
}
