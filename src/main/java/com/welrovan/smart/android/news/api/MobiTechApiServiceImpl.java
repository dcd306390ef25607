/*
 * Talks to the news and trends server over HTTP with OkHttp. url and userUrl build request URIs
 * from the base address, a path, the publisher key and the inherited user, country, locale,
 * language and personalization fields. request runs the call asynchronously and parses the JSON
 * body with Gson into a small wrapper class, and answer then posts the result to the main thread,
 * or an error when the result is null. The public operations wrap their typed callbacks in wrapper
 * callbacks that unpack the list or the flag. get hands out one shared instance.
 */
package com.welrovan.smart.android.news.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.welrovan.smart.android.news.model.ContentType;
import com.welrovan.smart.android.news.model.Document;
import com.welrovan.smart.android.news.model.Trending;
import com.welrovan.smart.android.utils.Hosts;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The client of the news and trends server. Every answer reaches its callback on the main thread.
 */
public class MobiTechApiServiceImpl extends MobiTechInterface {

    private static final String BASE_URL = "https://trends.search-hub.co/v1/";
    /**
     * Created lazily under the class lock in get, so one instance shares one OkHttpClient.
     */
    private static MobiTechApiServiceImpl sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Gson mGson = new Gson();
    /**
     * Bound to the main looper so that callbacks run on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized MobiTechApiServiceImpl get() {
        if (sInstance == null) {
            sInstance = new MobiTechApiServiceImpl();
        }
        return sInstance;
    }

    static class DocumentsResponse {
        @SerializedName("documents")
        List<Document> documents;
    }

    static class TrendingResponse {
        @SerializedName("trending")
        List<Trending> trending;
    }

    static class PersonalizedResponse {
        @SerializedName("personalized")
        boolean personalized;
    }

    private Uri.Builder url(String path) {
        // The publisher key is a path segment after the endpoint: path "trending" yields the base
        // address, then trending/, then the key. user_id is added only when it is set.
        Uri.Builder builder = Uri.parse(BASE_URL + path + "/" + PUBLISHER_KEY).buildUpon();
        if (userId != null && !userId.isEmpty()) builder.appendQueryParameter("user_id", userId);
        return builder;
    }

    private Uri.Builder userUrl(String path) {
        // The content and trending calls use this; delete and the personalized toggle use plain
        // url.
        return url(path).appendQueryParameter("country", country)
                .appendQueryParameter("locale", locale)
                .appendQueryParameter("language", language)
                .appendQueryParameter("personalized", String.valueOf(isPersonlized));
    }

    private <T> void request(Uri.Builder uri, final Class<T> type, final ResponseCallback<T> callback) {
        // The address sent is whatever Hosts.url returns for the built URI.
        Request.Builder request = new Request.Builder().url(Hosts.url(uri.build().toString()));
        if (userAgent != null) request.header("User-Agent", userAgent);
        mClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure and a parse problem both reach the caller as processError,
                // with no detail.
                answer(callback, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                T result = null;
                try {
                    // A non-2xx status leaves result null; a body that fails to parse, or a JSON
                    // null, also ends as null.
                    if (response.isSuccessful()) result = mGson.fromJson(response.body().string(), type);
                } catch (Exception e) {
                    result = null;
                } finally {
                    // Closing in finally releases the connection whether or not the body was read.
                    response.close();
                }
                answer(callback, result);
            }
        });
    }

    private <T> void answer(final ResponseCallback<T> callback, final T result) {
        // Fire-and-forget requests pass a null callback, so their answers are dropped.
        if (callback == null) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result == null) callback.processError();
                else callback.processResult(result);
            }
        });
    }

    @Override
    protected void getMixedContent(ContentType contentType, Integer imageWidth, Integer imageHeight, String searchQuery,
                                   String categories, Integer documentsLimit, final ResponseCallback<List<Document>> contentCallback) {
        Uri.Builder uri = userUrl("content").appendQueryParameter("type", contentType.name());
        if (imageWidth != null) uri.appendQueryParameter("width", String.valueOf(imageWidth));
        if (imageHeight != null) uri.appendQueryParameter("height", String.valueOf(imageHeight));
        if (searchQuery != null) uri.appendQueryParameter("q", searchQuery);
        if (categories != null && !categories.isEmpty()) uri.appendQueryParameter("categories", categories);
        // A null limit falls back to DOCUMENTS_DEFAULT_LIMIT, so the server always gets a limit.
        uri.appendQueryParameter("limit", String.valueOf(documentsLimit == null ? DOCUMENTS_DEFAULT_LIMIT : documentsLimit));
        request(uri, DocumentsResponse.class, new ResponseCallback<DocumentsResponse>() {
            @Override
            public void processResult(DocumentsResponse result) {
                // A response without a documents array counts as an error rather than as an empty
                // list.
                if (result.documents == null) contentCallback.processError();
                else contentCallback.processResult(result.documents);
            }

            @Override
            public void processError() {
                contentCallback.processError();
            }
        });
    }

    @Override
    public void deleteKeyword(String keyword) {
        // Object.class with a null callback: the reply is parsed but ignored.
        request(url("trending/delete").appendQueryParameter("keyword", keyword), Object.class, null);
    }

    @Override
    protected void managePersonalized(boolean set, final ResponseCallback<Boolean> contentCallback) {
        // With no caller callback nothing is posted back; otherwise the server's personalized flag
        // is passed on.
        request(url("personalized").appendQueryParameter("enabled", String.valueOf(set)), PersonalizedResponse.class,
                contentCallback == null ? null : new ResponseCallback<PersonalizedResponse>() {
                    @Override
                    public void processResult(PersonalizedResponse result) {
                        contentCallback.processResult(result.personalized);
                    }

                    @Override
                    public void processError() {
                        contentCallback.processError();
                    }
                });
    }

    /** Stores the choice, then tells the server. */
    @Override
    public boolean managePersonalized(Context context, boolean personalized) {
        boolean result = super.managePersonalized(context, personalized);
        // The server is told only when the inherited context is set, and its answer is ignored;
        // the stored result is returned at once.
        if (this.context != null) managePersonalized(personalized, null);
        return result;
    }

    @Override
    protected void loadTrendingKeywords(final ResponseCallback<List<Trending>> trendingCallback) {
        request(userUrl("trending"), TrendingResponse.class, new ResponseCallback<TrendingResponse>() {
            @Override
            public void processResult(TrendingResponse result) {
                if (result.trending == null) trendingCallback.processError();
                else trendingCallback.processResult(result.trending);
            }

            @Override
            public void processError() {
                trendingCallback.processError();
            }
        });
    }

    @Override
    public void click(String url) {
        // Only URLs starting with http are requested, and their reply is discarded; anything else,
        // null included, is skipped.
        if (url == null || !url.startsWith("http")) return;
        request(Uri.parse(url).buildUpon(), Object.class, null);
    }
}
