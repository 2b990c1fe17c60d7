/*
 * Wraps the Facebook Android SDK's login and Graph API calls as RxJava Completable, Single and
 * Observable streams for a camera app. It covers logging in, requesting permissions, uploading
 * photos and videos with progress, paging through the user's pages, events and groups, and
 * creating, ending and polling live broadcasts for comments, views and reactions. One lazily
 * created instance holds a CallbackManager that the hosting Activity must feed through
 * onActivityResult, or login results never arrive. Each stream builds its GraphRequest only on
 * subscription and finishes its emitter from the SDK callback. The upload, paging and
 * broadcast-creation calls first pass checkPermissions, which in turn requires a current access
 * token.
 */
package com.taltario.pi.solo.camera.common.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.taltario.pi.solo.camera.common.social.exception.ApiException;
import com.taltario.pi.solo.camera.common.social.exception.AuthException;
import com.taltario.pi.solo.camera.common.social.exception.PermissionsDeniedException;
import com.taltario.pi.solo.camera.common.social.model.Author;
import com.taltario.pi.solo.camera.common.social.model.Comment;
import com.taltario.pi.solo.camera.common.social.model.CommentPage;
import com.taltario.pi.solo.camera.common.social.model.LiveVideo;
import com.taltario.pi.solo.camera.common.social.model.PagedResult;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.ReactionSummary;
import com.taltario.pi.solo.camera.common.social.model.ReactionUser;
import com.taltario.pi.solo.camera.common.social.model.SocialItem;
import com.taltario.pi.solo.camera.common.social.model.item.EventItem;
import com.taltario.pi.solo.camera.common.social.model.item.GroupItem;
import com.taltario.pi.solo.camera.common.social.model.item.PageItem;
import com.taltario.pi.solo.camera.common.social.model.item.SettingItem;
import com.taltario.pi.solo.camera.share.facebook.ShareRequest;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager  {
    private static final String TAG = FacebookManager.class.getName();

    /**
     * The one shared instance. The constructor also assigns it, so getInstance returns the object
     * it just built.
     */
    private static FacebookManager instance;
    /**
     * Receives the Activity results that onActivityResult forwards and hands them to the
     * FacebookCallback registered in logIn. Without that forwarding, logIn's Single never emits.
     */
    private CallbackManager callbackManager;
    /**
     * The SDK's LoginManager. It launches the read- and publish-permission login flows in logIn
     * and requestPermissions.
     */
    private LoginManager loginManager;
    /**
     * Built once in the constructor. Its change hook is empty, so token changes cause no action in
     * this class.
     */
    private TokenTracker tokenTracker;

    /**
     * Number of items asked for per page in the fields expansion of fetchPages, fetchEvents and
     * fetchGroups. For example, 20 yields "accounts.limit(20)".
     */
    private int pageLimit = 20;
    /**
     * Maps a comment author id to an avatar URL. fetchLiveVideoDetails fills it so a repeat
     * commenter needs no second picture request, and createLiveBroadcast empties it when called.
     */
    private Map<String, URL> avatarUrls = Maps.newHashMap();

    /**
     * Known publish permissions. checkPermissions uses this list to place requested names in the
     * publish list of PermissionsDeniedException. It starts empty and nothing in this class adds
     * to it.
     */
    private List<String> publishPermissions = Lists.newArrayList(new String[]{});
    /**
     * Known read permissions, used the same way for the read list. While empty, a requested name
     * is placed in neither list.
     */
    private List<String> readPermissions = Lists.newArrayList(new String[]{});


    /**
     * Tells the fetch methods whether pageCursor goes into a before(...) or an after(...) modifier
     * of the fields expansion.
     */
    public enum PagingDirection{
        DIRECTION_BEFORE, DIRECTION_AFTER
    }

    /**
     * Reached only through getInstance. Creating the CallbackManager here ties every later login
     * to this one manager.
     */
    private FacebookManager(){
        instance = this;
        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
        tokenTracker = new TokenTracker();
    }

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static FacebookManager getInstance(){
        if(instance == null)
            instance = new FacebookManager();

        return instance;
    }


    /**
     * Completes when the current token's granted permissions contain every requested name. An
     * empty list always passes, since containsAll of an empty list is true. Otherwise it fails
     * with PermissionsDeniedException built from the read and publish lists.
     */
    private Completable checkPermissions(final List<String> permissionList){
        // Chaining after requireLogin means this body runs only once a token exists, so
        // getCurrentAccessToken is non-null here. Both checks happen at subscribe time, not when
        // the Completable is built.
        return requireLogin().andThen((io.reactivex.CompletableSource) observer -> {
            if(AccessToken.getCurrentAccessToken().getPermissions().containsAll(permissionList)) {
                observer.onComplete();
            }else{
                List<String> deniedRead, deniedPublish;
                deniedRead = Lists.newArrayList();
                deniedPublish = Lists.newArrayList();
                // Every requested name is sorted, granted or not. A name found in readPermissions
                // goes to the read list, otherwise one found in publishPermissions goes to the
                // publish list, and a name in neither list is dropped.
                for (String permission : permissionList) {
                    if(readPermissions.contains(permission)) {
                        deniedRead.add(permission);
                    }else if(publishPermissions.contains(permission)) {
                        deniedPublish.add(permission);
                    }
                }
                // The Exception is created only so the warning carries a stack trace. The message
                // lists the token's declined permissions, not the names the loop collected.
                Log.w(TAG, "checkPermissions: ", new Exception(String.format("Following permissions are not granted: %s", AccessToken.getCurrentAccessToken().getDeclinedPermissions().toString())));
                observer.onError(new PermissionsDeniedException(deniedRead, deniedPublish));
            }
        });
    }

    /**
     * Parses Graph timestamps such as "2017-05-01T12:30:00+0000". The Z pattern letter accepts an
     * RFC 822 offset like +0000. A fresh formatter per call keeps SimpleDateFormat, which is not
     * thread-safe, from being shared across callbacks. A mismatch throws ParseException, which the
     * comment callback catches.
     */
    private Date parseDate(final String dateString) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return format.parse(dateString);
    }

    /**
     * Shared callback body for the reaction requests in fetchLiveVideoDetails. On success it adds
     * one ReactionSummary of reactionType to the video, holding the users from "data" and the
     * total from "summary". It never signals success itself; the batch callback does. Errors and
     * parse failures go to the shared emitter unless it was disposed.
     */
    private void fetchReactionCount(SingleEmitter<LiveVideo> emitter, LiveVideo video, GraphResponse response, ReactionSummary.ReactionType reactionType){
        List<ReactionUser> reactionUsers;
        if(response.getError() != null){
            Log.e(TAG, "update reaction: ",  response.getError().getException());
            if(!emitter.isDisposed())
                emitter.onError(response.getError().getException());
        }else {
            try {
                if(response.getJSONObject().has("paging")){
                }
                // Each reaction entry must carry name and pic_small. A missing key throws
                // JSONException, and a pic_small that is not a valid URL throws
                // MalformedURLException, failing the whole details Single.
                reactionUsers = Lists.newArrayList();
                if(response.getJSONObject().has("data")){
                    JSONArray array = response.getJSONObject().getJSONArray("data");
                    for(int i = 0; i < array.length(); i++){
                        JSONObject reaction = array.getJSONObject(i);
                        reactionUsers.add(new ReactionUser(reaction.getString(""), reaction.getString("name"), new URL(reaction.getString("pic_small"))));
                    }
                }
                // Stays 0 when the response has no summary object, so the summary then reports a
                // count of zero.
                int reactionCount = 0;
                if(response.getJSONObject().has("summary")){
                    JSONObject reactionSummary = response.getJSONObject().getJSONObject("summary");
                    reactionCount = reactionSummary.getInt("total_count");
                }
                ReactionSummary reactionSummary = new ReactionSummary(reactionType);
                reactionSummary.setUsers(reactionUsers);
                reactionSummary.setCount(reactionCount);
                video.addReaction(reactionSummary);
            } catch (JSONException | MalformedURLException e) {
                Log.e(TAG, "get live reaction "+reactionType.name()+" count: ",  e);
                if(!emitter.isDisposed())
                    emitter.onError(e);
            }
        }
    }

    /**
     * Volatile so a port set from one thread is seen by the next networkCheck on another.
     * networkCheck reads it on every call.
     */
    private static volatile int networkCheckPort = 8204;

    /** The network check probes a page on this machine, on this port (the Facebook stand-in's host answers it). */
    public static void setNetworkCheckPort(int port){
        networkCheckPort = port;
    }

    /**
     * Builds new settings on each call, so a port changed through setNetworkCheckPort applies to
     * the next connectivity check.
     */
    private static InternetObservingSettings networkCheck(){
        return InternetObservingSettings.builder().host("http://127.0.0.1/generate_204").port(networkCheckPort).build();
    }

    /**
     * Runs a one-shot reachability probe on the io scheduler, because the probe does blocking
     * network I/O. A false result becomes AuthException, so logIn, requestPermissions and
     * logInForProfile fail before starting any Facebook request.
     */
    private Completable checkConnectivity(Context context){
        return ReactiveNetwork.checkInternetConnectivity(networkCheck()).flatMapCompletable(aBoolean -> aBoolean ? Completable.complete() :  Completable.error(new AuthException())).subscribeOn(Schedulers.io());
    }

    /**
     * Sends a /me request with the current token and maps the reply to an Author. The name field
     * is required, while the picture and email fields are optional; the email is stored as the
     * username. logIn chains this after a successful login, and logInForProfile uses it with
     * whatever token already exists.
     */
    private Single<Author> fetchUserProfile(){
        return Single.create((SingleOnSubscribe<Author>) emitter -> {
            GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (object, response) -> {
                if(response.getError() != null){
                    Log.e(TAG, "request me: ",  response.getError().getException());
                    if(!emitter.isDisposed())
                        emitter.onError(response.getError().getException());
                }else {
                    try {
                        Author me = new Author();
                        me.setId(object.getString(""));
                        me.setName(object.getString("name"));
                        if(object.has("picture"))
                            me.setProfileUrl(new URL(object.getJSONObject("picture").getJSONObject("data").getString("url")));
                        if(object.has("email"))
                            me.setUsername(object.getString("email"));
                        emitter.onSuccess(me);
                    } catch (JSONException|MalformedURLException e) {
                        Log.e(TAG, "get me: ",  e);
                        if(!emitter.isDisposed())
                            emitter.onError(e);
                    }
                }
            });
            Bundle parameter = new Bundle();
            // picture.width(200) asks Graph for a picture URL about 200 pixels wide. email is only
            // returned when the token has that permission, which is why the callback checks
            // has("email").
            parameter.putString("fields", "id,name,picture.width(200),email");
            graphRequest.setParameters(parameter);
            graphRequest.executeAsync();
        });
    }

    /**
     * Checks connectivity and login, then launches the publish login flow and then the read login
     * flow, skipping either one when its list is empty. Each step completes as soon as its flow is
     * launched, not when the user answers. Grants arrive later through callbackManager, and
     * context must be an Activity or the cast throws ClassCastException.
     */
    public Completable requestPermissions(Context context, List<String> readPermission, List<String> publishPermission){

        return checkConnectivity(context).andThen(requireLogin())
                .andThen(Completable.create(new CompletableOnSubscribe() {
                    @Override
                    public void subscribe(CompletableEmitter cs) throws Exception {
                        if(publishPermission.isEmpty()){
                            cs.onComplete();
                        }else {
                            loginManager.logInWithPublishPermissions((Activity) context, publishPermission);
                            cs.onComplete();
                        }
                    }
                })).andThen(new Completable() {
                    @Override
                    protected void subscribeActual(CompletableObserver observer) {
                        if(readPermission.isEmpty()){
                            observer.onComplete();
                        }else {
                            loginManager.logInWithReadPermissions((Activity) context, readPermission);
                            observer.onComplete();
                        }
                    }
                });
    }

    /**
     * Resolves a Graph edge from the share target, then posts the first file to it and emits
     * upload progress as fractions from 0 to 1. The stream ends with 1f and completion. For
     * example, 5,000,000 of 20,000,000 bytes sent emits 0.25, and disposing the Observable cancels
     * the upload task.
     */
    public Observable<Float> uploadVideo(ShareRequest shareRequest, boolean isSpherical){


        return checkPermissions(Lists.newArrayList(new String[]{})).andThen(new Single<String>() {
            @Override
            protected void subscribeActual(SingleObserver<? super String> observer) {
                // Stays empty for targets the switch does not list.
                String path = "";
                switch (shareRequest.getTarget()){
                    case LIVE_TYPE_PRIVACY_ONLY_ME:
                    case LIVE_TYPE_PRIVACY_FRIENDS:
                    case LIVE_TYPE_PRIVACY_PUBLIC:
                        path = "me/videos";
                        break;
                    case LIVE_TYPE_FRIEND:
                        // A friend target still posts to the current user's own videos edge. The
                        // friend id goes into CUSTOM privacy further down.
                        path = String.format("%s/videos", AccessToken.getCurrentAccessToken().getUserId());;
                        break;
                    case LIVE_TYPE_GROUP:
                    case LIVE_TYPE_PAGE:
                    case LIVE_TYPE_EVENT:
                        // Group, page and event targets use the metadata label as the node id.
                        // checkNotNull throws NullPointerException when the metadata is null.
                        if(Strings.isNullOrEmpty(Preconditions.checkNotNull(shareRequest.getMetadata()).getLabel())){
                            observer.onError(new ApiException("id can't be null or empty."));
                        }
                        path = String.format("%s/videos", shareRequest.getMetadata().getLabel());
                        break;
                    default:
                        break;
                }
                observer.onSuccess(path);
            }
        }).flatMapObservable(path -> Observable.create(new ObservableOnSubscribe<Float>() {
            @Override
            public void subscribe(ObservableEmitter<Float> emitter) throws Exception {

                GraphRequest graphRequest;
                final File file;
                ParcelFileDescriptor fileDescriptor;
                Bundle parameters ;
                GraphRequestAsyncTask graphTask;

                // Only the first file is uploaded. An empty file list makes get(0) throw
                // IndexOutOfBoundsException inside subscribe, which Observable.create delivers as
                // onError.
                file = Preconditions.checkNotNull(shareRequest.getFiles().get(0));
                // Opened read-only and passed as a Parcelable Bundle value, which GraphRequest
                // sends as a multipart file attachment under the key set below.
                fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                parameters = new Bundle();

                if (!Strings.isNullOrEmpty(shareRequest.getCaption())) {
                    parameters.putString("description", shareRequest.getCaption());
                }
                parameters.putBoolean("spherical", isSpherical);
                parameters.putString("name", file.getName());
                // The file name serves both as the attachment key and as the "name" parameter.
                parameters.putParcelable(file.getName(), fileDescriptor);
                // The privacy JSON depends on the target: SELF, ALL_FRIENDS or EVERYONE for the
                // own-timeline targets, and CUSTOM allowing the SettingItem label for a friend. A
                // page instead gets the PageItem subtitle as access_token. The casts throw
                // ClassCastException if the metadata is another type. Group and event targets add
                // no parameter here.
                switch (shareRequest.getTarget()){
                    case LIVE_TYPE_PRIVACY_ONLY_ME:
                        parameters.putString("privacy", "{\"value\":\"SELF\"}");
                        break;
                    case LIVE_TYPE_PRIVACY_FRIENDS:
                        parameters.putString("privacy", "{\"value\":\"ALL_FRIENDS\"}");
                        break;
                    case LIVE_TYPE_PRIVACY_PUBLIC:
                        parameters.putString("privacy", "{\"value\":\"EVERYONE\"}");
                        break;
                    case LIVE_TYPE_FRIEND:
                        parameters.putString("privacy", String.format("{\"value\":\"CUSTOM\",\"allow\":\"%s\"}", ((SettingItem)shareRequest.getMetadata()).getLabel()));
                        break;
                    case LIVE_TYPE_PAGE:
                        parameters.putString("access_token", ((PageItem)shareRequest.getMetadata()).getSubtitle());
                        break;
                }

                graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), path, parameters, HttpMethod.POST, new GraphRequest.OnProgressCallback() {
                    @Override
                    public void onProgress(long current, long max) {
                        // A byte fraction, such as 1024 of 4096 giving 0.25. If max is 0, the
                        // float division yields NaN.
                        float progress = (float)current/max;
                        Log.d(TAG, "upload file: "+ file.getName()+ ", progress "+progress);
                        emitter.onNext((float)current/max);
                    }

                    @Override
                    public void onCompleted(GraphResponse response) {
                        if(response.getError() != null){
                            Log.e(TAG, "post video: ",  response.getError().getException());
                            if(!emitter.isDisposed())
                                emitter.onError(response.getError().getException());
                        }else {
                            Log.d(TAG, "onCompleted: " + response);
                            // Sending 1f before completing guarantees that subscribers see a final
                            // full value, even if the last progress callback stopped below max.
                            emitter.onNext(1f);
                            emitter.onComplete();
                        }
                    }
                });

                // Wrapping the request in an explicit GraphRequestAsyncTask keeps a handle that
                // the Cancellable below can cancel. executeAsync would not give access to the
                // task.
                graphTask = new GraphRequestAsyncTask(graphRequest);

                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        try {
                            graphTask.cancel(true);
                        }catch (Exception e){
                            Log.v(TAG, "task canceled by user: "+e);

                        }
                    }
                });
                // Started only after setCancellable, so a dispose that arrives during the upload
                // can reach the running task.
                graphTask.execute();
            }
        }));
    }

    /**
     * After the connectivity check, registers a FacebookCallback on the shared callbackManager and
     * launches the publish-permission login. The Single resolves only once the Activity forwards
     * its result through onActivityResult. A granted token then chains into fetchUserProfile, so
     * subscribers receive the Author. A cancelled login fails with a plain Exception.
     */
    public Single<Author> logIn(Context context){
        return checkConnectivity(context)
                .andThen(new Single<AccessToken>() {
                    @Override
                    protected void subscribeActual(SingleObserver<? super AccessToken> observer) {
                        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onCancel() {
                                Log.d(TAG, "onCancel: login facebook");
                                observer.onError(new Exception("Facebook login is canceled."));
                            }

                            @Override
                            public void onError(FacebookException error) {
                                Log.e(TAG, "onError: ", error);
                                // An authorization failure whose message contains
                                // CONNECTION_FAILURE becomes AuthException, the same error
                                // checkConnectivity raises when offline. Any other SDK error
                                // passes through unchanged.
                                if(error instanceof com.facebook.FacebookAuthorizationException){
                                    if(((com.facebook.FacebookAuthorizationException) error).getMessage().contains("CONNECTION_FAILURE")){
                                        observer.onError(new AuthException());
                                    }else {
                                        observer.onError(error);
                                    }
                                }else {
                                    observer.onError(error);
                                }
                            }

                            @Override
                            public void onSuccess(LoginResult result) {

                                Log.d(TAG, "onSuccess: request read permission"+result.getAccessToken());
                                observer.onSuccess(result.getAccessToken());
                            }
                        });

                        // The context must be an Activity. The login UI starts from it, and its
                        // result comes back through onActivityResult into the callback registered
                        // above.
                        loginManager.logInWithPublishPermissions((Activity) context, Lists.newArrayList(new String[]{}));
                    }
                })
                .flatMap((Function<AccessToken, SingleSource<? extends Author>>) accessToken -> fetchUserProfile());
    }

    /**
     * Sends a /me request whose fields expansion lists the user's accounts, then returns them as
     * PageItems in a PagedResult. The result carries cursors when the reply has paging. For
     * example, pageLimit 20 with DIRECTION_AFTER and cursor "abc" sends
     * "accounts.limit(20).after(abc)".
     */
    public Single<PagedResult<PageItem>> fetchPages(final PagingDirection direction, final String pageCursor){
        return checkPermissions(Lists.newArrayList(new String[]{}))
                .andThen(new Single<PagedResult<PageItem>>() {
                    @Override
                    protected void subscribeActual(SingleObserver<? super PagedResult<PageItem>> observer) {
                        String subStr = String.format("accounts.limit(%d)", pageLimit);
                        Bundle reqParm = new Bundle();
                        // The cursor is applied only when both a direction and a non-empty cursor
                        // are given. Otherwise the first page is requested.
                        if(direction != null && !Strings.isNullOrEmpty(pageCursor)){
                            switch (direction){
                                case DIRECTION_BEFORE:
                                    subStr = String.format("accounts.limit(%d).before(%s)", pageLimit, pageCursor);
                                    break;
                                case DIRECTION_AFTER:
                                    subStr = String.format("accounts.limit(%d).after(%s)", pageLimit, pageCursor);
                                    break;
                            }
                        }

                        GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (object, response) -> {
                            if(response.getError() != null){
                                Log.e(TAG, "get page: ",  response.getError().getException());
                                observer.onError(response.getError().getException());
                            }else {
                                try {
                                    String me = response.getJSONObject().getString("");
                                    List<PageItem> pages = Lists.newArrayList();
                                    if(response.getJSONObject().has("accounts")){
                                        JSONObject pagesResult = response.getJSONObject().getJSONObject("accounts");
                                        if(pagesResult.has("data")){
                                            JSONArray pageData = pagesResult.getJSONArray("data");
                                            for(int i = 0; i < pageData.length(); i++){
                                                JSONObject pageObj = pageData.getJSONObject(i);
                                                PageItem page = new PageItem(pageObj.getString(""), pageObj.getString("name"));
                                                // Both keys are optional per page. A page missing
                                                // them is still added with only its id and name set.
                                                if(pageObj.has("category"))
                                                    page.setSubtitle(pageObj.getString("category"));
                                                if(pageObj.has("access_token"))
                                                    page.setCategory(pageObj.getString("access_token"));
                                                pages.add(page);
                                            }
                                        }
                                        // With a paging object, parseCursors attaches before and
                                        // after cursors; it may return null when no cursors object
                                        // exists. When the user has no accounts edge at all, an
                                        // empty list is returned rather than an error.
                                        if(pagesResult.has("paging")){
                                            JSONObject p = pagesResult.getJSONObject("paging");
                                            observer.onSuccess(new PagedResult<>(parseCursors(me, p), pages));
                                        }else {
                                            observer.onSuccess(new PagedResult<>(pages));
                                        }
                                    }else {
                                        observer.onSuccess(new PagedResult<>(pages));
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "get pages: ",  e);
                                    observer.onError(e);
                                }
                            }
                        });
                        Log.d(TAG, "request pages: "+subStr);
                        reqParm.putString("fields", subStr);
                        graphRequest.setParameters(reqParm);
                        graphRequest.executeAsync();
                    }
                });
    }

    /**
     * Creates a live video on the target node and returns a LiveVideo holding the new id and the
     * stream URLs. The avatar cache is cleared when this method is called, not on subscription, so
     * comment avatars are fetched fresh for the new broadcast.
     */
    public Single<LiveVideo> createLiveBroadcast(LiveVideo.LiveType type, PanoramaMedia video, SocialItem socialItem){

        avatarUrls.clear();
        return checkPermissions(Lists.newArrayList(new String[]{})).andThen(new Single<LiveVideo>() {
            @Override
            protected void subscribeActual(SingleObserver<? super LiveVideo> observer) {
                GraphRequest graphRequest;
                String path;

                if(Strings.isNullOrEmpty(Preconditions.checkNotNull(socialItem).getLabel())){
                    observer.onError(new ApiException("id can't be null or empty."));
                }
                // A friend target creates the broadcast on the current user's node. Any other
                // target uses the social item's label as the node id.
                path = type == LiveVideo.LiveType.LIVE_TYPE_FRIEND ? String.format("%s/live_videos", AccessToken.getCurrentAccessToken().getUserId()):String.format("%s/live_videos", Preconditions.checkNotNull(Preconditions.checkNotNull(socialItem).getLabel()));

                // For page targets the request's token is null, so the page access_token parameter
                // set below authorises the call instead of the user token.
                graphRequest = GraphRequest.newPostRequest(type == LiveVideo.LiveType.LIVE_TYPE_PAGE ? null:AccessToken.getCurrentAccessToken(), path,  new JSONObject(), response -> {
                    if(response.getError() != null){
                        Log.e(TAG, "request broadcast url: ", response.getError().getException());
                        observer.onError(response.getError().getException());
                    }else {
                        LiveVideo liveVideo;
                        try {
                            JSONObject liveObj = response.getJSONObject();
                            liveVideo = new LiveVideo();
                            liveVideo.setType(Preconditions.checkNotNull(type));
                            // The reply's stream_url is stored through setTitle and
                            // secure_stream_url through setDescription. A missing key throws
                            // JSONException, which fails the Single.
                            liveVideo.setId((String) liveObj.get(""));
                            liveVideo.setTitle(liveObj.getString("stream_url"));
                            liveVideo.setDescription(liveObj.getString("secure_stream_url"));

                            observer.onSuccess(liveVideo);
                        }catch (JSONException e){
                            Log.e(TAG, "get live broadcast: ",  e);
                            observer.onError(e);
                        }
                    }
                });
                Bundle params = new Bundle();
                // The projection decides is_spherical: true for EQUIRECTANGULAR and false for
                // WIDE_ANGLE. Any other projection sends no flag, and a null video or projection
                // throws NullPointerException.
                switch (Preconditions.checkNotNull(Preconditions.checkNotNull(video).getProjection())){
                    case EQUIRECTANGULAR:
                        params.putBoolean("is_spherical", true);
                        break;
                    case WIDE_ANGLE:
                        params.putBoolean("is_spherical", false);
                        break;
                }

                // Only one of the two is sent. A non-empty URL goes out as title, and the
                // description is used only when the URL is empty.
                if(!Strings.isNullOrEmpty(video.getUrl())){
                    params.putString("title", video.getUrl());
                }else if(!Strings.isNullOrEmpty(video.getDescription())){
                    params.putString("description", video.getDescription());
                }
                // Uses the same privacy and page-token mapping as the uploads. Group and event
                // targets add nothing.
                switch (type){
                    case LIVE_TYPE_PRIVACY_ONLY_ME:
                        params.putString("privacy", "{\"value\":\"SELF\"}");
                        break;
                    case LIVE_TYPE_PRIVACY_FRIENDS:
                        params.putString("privacy", "{\"value\":\"ALL_FRIENDS\"}");
                        break;
                    case LIVE_TYPE_PRIVACY_PUBLIC:
                        params.putString("privacy", "{\"value\":\"EVERYONE\"}");
                        break;
                    case LIVE_TYPE_FRIEND:
                        params.putString("privacy", String.format("{\"value\":\"CUSTOM\",\"allow\":\"%s\"}", ((SettingItem) socialItem).getLabel()));
                        break;
                    case LIVE_TYPE_PAGE:
                        params.putString("access_token", ((PageItem) socialItem).getSubtitle());
                        break;
                }

                graphRequest.setParameters(params);
                graphRequest.executeAsync();
            }
        });
    }

    /**
     * Posts end_live_video=true to the video's node, sent both in the path query and as a
     * parameter. On success it chains fetchLiveVideoDetails, so subscribers receive the ended
     * video with fresh comments, views and reactions.
     */
    public Single<LiveVideo> stopLiveEvent(LiveVideo liveVideo){
        return Single.create((SingleOnSubscribe<LiveVideo>) emitter -> {
            GraphRequest graphRequest;
            String path;

            if(Strings.isNullOrEmpty(Preconditions.checkNotNull(liveVideo).getId()) && !emitter.isDisposed())
                emitter.onError(new ApiException("id can't be null or empty."));
            path = String.format("%s?end_live_video=true", Preconditions.checkNotNull(Preconditions.checkNotNull(liveVideo).getId()));

            graphRequest = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), path, new JSONObject(), response -> {
                if(response.getError() != null){
                    Log.e(TAG, "stopLiveEvent: ",  response.getError().getException());
                    if(!emitter.isDisposed())
                        emitter.onError(response.getError().getException());
                }else {
                    emitter.onSuccess(liveVideo);
                }
            });
            Bundle params = new Bundle();
            params.putString("end_live_video", "true");
            graphRequest.setParameters(params);
            graphRequest.executeAsync();
        }).flatMap((Function<LiveVideo, SingleSource<? extends LiveVideo>>) video -> fetchLiveVideoDetails(video));
    }

    /**
     * Must be called from the hosting Activity's onActivityResult. Otherwise the callbacks
     * registered in logIn never fire and its Single never emits.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The token is checked when subscribed, not when this Completable is built. A stored
     * Completable therefore reflects the login state at the moment each subscriber runs it.
     */
    public Completable requireLogin(){
        return Completable.create((CompletableOnSubscribe) e -> {
            if(AccessToken.getCurrentAccessToken() != null){
                e.onComplete();
            }else {
                e.onError(new Exception("User not login."));
            }
        });
    }

    /**
     * Works like uploadVideo, but posts to a photos edge through newUploadPhotoRequest, which
     * takes the file and caption directly. It emits progress fractions, then 1f, then completion,
     * and disposing cancels the task.
     */
    public Observable<Float> uploadPhoto(ShareRequest shareRequest, boolean isSpherical){

        return checkPermissions(Lists.newArrayList(new String[]{})).andThen(new Single<String>() {
            @Override
            protected void subscribeActual(SingleObserver<? super String> observer) {
                String path = "";


                switch (shareRequest.getTarget()){
                    case LIVE_TYPE_PRIVACY_ONLY_ME:
                    case LIVE_TYPE_PRIVACY_FRIENDS:
                    case LIVE_TYPE_PRIVACY_PUBLIC:
                        path = "me/photos";
                        break;
                    case LIVE_TYPE_FRIEND:
                        path = String.format("%s/photos", AccessToken.getCurrentAccessToken().getUserId());;
                        break;
                    case LIVE_TYPE_GROUP:
                    case LIVE_TYPE_PAGE:
                    case LIVE_TYPE_EVENT:
                        if(Strings.isNullOrEmpty(Preconditions.checkNotNull(shareRequest.getMetadata()).getLabel())){
                            observer.onError(new ApiException("id can't be null or empty."));
                        }
                        path = String.format("%s/photos", shareRequest.getMetadata().getLabel());
                        break;
                    default:
                        break;
                }
                observer.onSuccess(path);
            }
        }).flatMapObservable(path -> Observable.create((ObservableOnSubscribe<Float>) emitter -> {
            Bundle params = new Bundle();;
            // Sent for every target. It carries the caller's isSpherical flag unchanged.
            params.putBoolean("allow_spherical_photo", isSpherical);
            switch (shareRequest.getTarget()){
                case LIVE_TYPE_PRIVACY_ONLY_ME:
                    params.putString("privacy", "{\"value\":\"SELF\"}");
                    break;
                case LIVE_TYPE_PRIVACY_FRIENDS:
                    params.putString("privacy", "{\"value\":\"ALL_FRIENDS\"}");
                    break;
                case LIVE_TYPE_PRIVACY_PUBLIC:
                    params.putString("privacy", "{\"value\":\"EVERYONE\"}");
                    break;
                case LIVE_TYPE_FRIEND:
                    params.putString("privacy", String.format("{\"value\":\"CUSTOM\",\"allow\":\"%s\"}", ((SettingItem)shareRequest.getMetadata()).getLabel()));
                    break;
                case LIVE_TYPE_PAGE:
                    params.putString("access_token", ((PageItem)shareRequest.getMetadata()).getSubtitle());
                    break;
            }

            File file = Preconditions.checkNotNull(shareRequest.getFiles().get(0));
            // For page targets the token is null, so the access_token parameter from the PageItem
            // authorises the upload.
            GraphRequest graphRequest = GraphRequest.newUploadPhotoRequest(shareRequest.getTarget() == LiveVideo.LiveType.LIVE_TYPE_PAGE ? null : AccessToken.getCurrentAccessToken(), path, file, shareRequest.getCaption(),  params, new GraphRequest.OnProgressCallback() {
                @Override
                public void onProgress(long current, long max) {
                    float progress = (float)current/max;
                    Log.d(TAG, "upload file: "+ file.getName()+ ", progress "+progress);
                    emitter.onNext((float)current/max);
                }

                @Override
                public void onCompleted(GraphResponse response) {
                    if(response.getError() != null){
                        Log.e(TAG, "post photo: ",  response.getError().getException());
                        if(!emitter.isDisposed())
                            emitter.onError(response.getError().getException());
                    }else {
                        Log.d(TAG, "onCompleted: ");
                        emitter.onNext(1f);
                        emitter.onComplete();
                    }
                }
            });

            GraphRequestAsyncTask graphTask = new GraphRequestAsyncTask(graphRequest);
            emitter.setCancellable(() -> {
                try {
                    graphTask.cancel(true);
                }catch (Exception e){
                    Log.v(TAG, "task canceled by user: "+e);

                }
            });
            graphTask.execute();
        }));
    }

    /**
     * Runs no login flow. It only checks connectivity and reads the profile with whatever token is
     * already current, so it depends on an earlier successful logIn.
     */
    public Single<Author> logInForProfile(Context context){

        return checkConnectivity(context).andThen(fetchUserProfile());
    }

    /**
     * Same shape as fetchPages, but for the events edge. Each EventItem gets its id and name, plus
     * the description as detail when present, and paging cursors come back through parseCursors.
     */
    public Single<PagedResult<EventItem>> fetchEvents(final PagingDirection direction, final String pageCursor){
        return checkPermissions(Lists.newArrayList(new String[]{}))
                .andThen(new Single<PagedResult<EventItem>>() {
                    @Override
                    protected void subscribeActual(SingleObserver<? super PagedResult<EventItem>> observer) {
                        String subStr = String.format("events.limit(%d)", pageLimit);
                        Bundle reqParm = new Bundle();
                        if(direction != null && !Strings.isNullOrEmpty(pageCursor)){
                            switch (direction){
                                case DIRECTION_BEFORE:
                                    subStr = String.format("events.limit(%d).before(%s)", pageLimit, pageCursor);
                                    break;
                                case DIRECTION_AFTER:
                                    subStr = String.format("events.limit(%d).after(%s)", pageLimit, pageCursor);
                                    break;
                            }
                        }

                        GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (object, response) -> {
                            if(response.getError() != null){
                                Log.e(TAG, "get event: ",  response.getError().getException());
                                observer.onError(response.getError().getException());
                            }else {
                                try {
                                    String me = response.getJSONObject().getString("");
                                    List<EventItem> events = Lists.newArrayList();;
                                    if(response.getJSONObject().has("events")){
                                        JSONObject eventResult = response.getJSONObject().getJSONObject("events");
                                        if(eventResult.has("data")){
                                            JSONArray eventData = eventResult.getJSONArray("data");
                                            for(int i = 0; i < eventData.length(); i++){
                                                JSONObject event = eventData.getJSONObject(i);
                                                EventItem eventItem = new EventItem(event.getString(""), event.getString("name"));
                                                if(event.has("description"))
                                                    eventItem.setDetail(event.getString("description"));
                                                events.add(eventItem);
                                            }
                                        }
                                        if(eventResult.has("paging")){
                                            JSONObject p = eventResult.getJSONObject("paging");
                                            observer.onSuccess(new PagedResult<>(parseCursors(me, p), events));
                                        }else {
                                            observer.onSuccess(new PagedResult<>(events));
                                        }
                                    }else {
                                        observer.onSuccess(new PagedResult<>(events));
                                    }

                                } catch (JSONException e) {
                                    Log.e(TAG, "get events: ",  e);
                                    observer.onError(e);
                                }
                            }
                        });
                        Log.d(TAG, "request events: "+subStr);
                        reqParm.putString("fields", subStr);
                        graphRequest.setParameters(reqParm);
                        graphRequest.executeAsync();
                    }
                });
    }

    /**
     * Works in two stages. First, one batch fetches comments, view counts and six reaction types
     * for the window since the video's start time; each callback writes into liveVideo, and the
     * batch callback emits it. Second, a batch fetches avatars of comment authors not yet in
     * avatarUrls. The first error from any request fails the Single, and a later onSuccess is
     * ignored by the emitter.
     */
    public Single<LiveVideo> fetchLiveVideoDetails(LiveVideo liveVideo){
        return Single.create((SingleOnSubscribe<LiveVideo>) emitter -> {
            String likePath, lovePath, wowPath, hahaPath, sadPath, angryPath, thankfulPath, commentPath, viewerPath;

            if(Strings.isNullOrEmpty(Preconditions.checkNotNull(liveVideo).getId()) && !emitter.isDisposed())
                emitter.onError(new ApiException("id can't be null or empty."));
            // Graph since and until take Unix seconds, so milliseconds are divided by 1000; for
            // example, 1,500,000,000,123 ms becomes 1,500,000,000. getStartTime must not be null.
            long start = liveVideo.getStartTime().getTime()/1000;

            long end = System.currentTimeMillis()/1000;

            // since and until limit comments to the window since the last poll. summary=true adds
            // total_count, and chronological order lists oldest first.
            commentPath = String.format("%s/comments?summary=true&since=%s&until=%s&order=chronological", Preconditions.checkNotNull(Preconditions.checkNotNull(liveVideo).getId()), start, end);

            viewerPath = String.format("%s?fields=live_views,total_views,status,creation_time,from", Preconditions.checkNotNull(Preconditions.checkNotNull(liveVideo).getId()));

            likePath = String.format("/%s/reactions?fields=name,pic_small&type=%s&summary=true&since=%s&until=%s", liveVideo.getId(), "LIKE", start, end);

            lovePath = String.format("/%s/reactions?fields=name,pic_small&type=%s&summary=true&since=%s&until=%s", liveVideo.getId(), "LOVE", start, end);

            wowPath = String.format("/%s/reactions?fields=name,pic_small&type=%s&summary=true&since=%s&until=%s", liveVideo.getId(), "", start, end);

            hahaPath = String.format("/%s/reactions?fields=name,pic_small&type=%s&summary=true&since=%s&until=%s", liveVideo.getId(), "HAHA", start, end);

            sadPath = String.format("/%s/reactions?fields=name,pic_small&type=%s&summary=true&since=%s&until=%s", liveVideo.getId(), "", start, end);

            angryPath = String.format("/%s/reactions?fields=name,pic_small&type=%s&summary=true&since=%s&until=%s", liveVideo.getId(), "ANGRY", start, end);

            thankfulPath = String.format("/%s/reactions?fields=name,pic_small&type=%s&summary=true&since=%s&until=%s", liveVideo.getId(), "THANKFUL", start, end);
            // The start time moves to now after the window is computed. Each later call therefore
            // asks only for comments and reactions newer than the previous poll.
            liveVideo.setStartTime(new Date());
            GraphRequestBatch graphRequestBatch = new GraphRequestBatch(
                    GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), commentPath, response -> {
                        int commentCount = 0;
                        List<Comment> comments;
                        if(response.getError() != null){
                            Log.e(TAG, "get comments: ",  response.getError().getException());
                            if(!emitter.isDisposed())
                                emitter.onError(response.getError().getException());
                        }else {
                            try {
                                comments = Lists.newArrayList();
                                JSONObject commentResult = response.getJSONObject();
                                if(commentResult.has("data")){
                                    JSONArray array = commentResult.getJSONArray("data");
                                    for(int i = 0; i < array.length(); i++){
                                        JSONObject comment = array.getJSONObject(i);
                                        String id, message, from, name, dateStr;
                                        id = comment.getString("");
                                        message = comment.getString("message");
                                        dateStr = comment.getString("created_time");
                                        from = comment.getJSONObject("from").getString("");
                                        name = comment.getJSONObject("from").getString("name");
                                        Author author = new Author(from, name);

                                        comments.add(new Comment(id, author, message, parseDate(dateStr)));
                                    }
                                }
                                if(commentResult.has("paging")){
                                    JSONObject p = commentResult.getJSONObject("paging");
                                    parseCursors("", p);
                                }
                                if(commentResult.has("summary")){
                                    JSONObject commentSummary = commentResult.getJSONObject("summary");
                                    commentCount = commentSummary.getInt("total_count");
                                }
                                // Each poll adds one CommentPage with no paging info. Its total
                                // comes from the reply's summary, or 0 when that is absent.
                                CommentPage commentPage = new CommentPage(comments, null);
                                commentPage.setTotalCount(commentCount);
                                liveVideo.addComments(commentPage);

                            } catch (JSONException | ParseException e) {
                                Log.e(TAG, "get live comments count: ",  e);
                                if(!emitter.isDisposed())
                                    emitter.onError(e);
                            }
                        }
                    }),
                    GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), viewerPath, response -> {
                        if(response.getError() != null){
                            Log.e(TAG, "viewer count: ",  response.getError().getException());
                            if(!emitter.isDisposed())
                                emitter.onError(response.getError().getException());
                        }else {
                            try {
                                JSONObject liveObj = response.getJSONObject();
                                // Each count is set only when its key is present: live_views
                                // through setLikeCount and total_views through setViewCount.
                                if(liveObj.has("live_views"))
                                    liveVideo.setLikeCount(liveObj.getInt("live_views"));
                                if(liveObj.has("total_views"))
                                    liveVideo.setViewCount(liveObj.getInt("total_views"));


                            } catch (JSONException e) {
                                Log.e(TAG, "get viewer count: ",  e);
                                if(!emitter.isDisposed())
                                    emitter.onError(e);
                            }
                        }
                    }),
                    GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), likePath, response -> fetchReactionCount(emitter, liveVideo, response, ReactionSummary.ReactionType.REACTION_LIKE)),
                    GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), lovePath, response -> fetchReactionCount(emitter, liveVideo, response, ReactionSummary.ReactionType.REACTION_LOVE)),
                    GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), wowPath, response -> fetchReactionCount(emitter, liveVideo, response, ReactionSummary.ReactionType.REACTION_WOW)),
                    GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), hahaPath, response -> fetchReactionCount(emitter, liveVideo, response, ReactionSummary.ReactionType.REACTION_HAHA)),
                    GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), sadPath, response -> fetchReactionCount(emitter, liveVideo, response, ReactionSummary.ReactionType.REACTION_SAD)),
                    GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), angryPath, response -> fetchReactionCount(emitter, liveVideo, response, ReactionSummary.ReactionType.REACTION_ANGRY)));

            // The batch callback runs after every request's own callback, so by then liveVideo
            // holds all the results. If any callback already errored, this onSuccess has no
            // effect.
            graphRequestBatch.addCallback(done -> emitter.onSuccess(liveVideo));
            graphRequestBatch.executeAsync();
        }).flatMap((Function<LiveVideo, SingleSource<? extends LiveVideo>>) video -> Single.create((SingleOnSubscribe<LiveVideo>) emitter -> {
            // getComments covers the comments accumulated on the video. With none, there are no
            // avatars to look up.
            if(video.getComments().getItems().isEmpty()){
                emitter.onSuccess(video);
            }else {
                List<GraphRequest> userReqs = Lists.newArrayList();
                for(Comment c : video.getComments().getItems()){
                    Comment comment = c;
                    // A cached author id reuses the stored URL and sends no request.
                    if(avatarUrls.containsKey(c.getAuthor().getId())){
                        c.getAuthor().setProfileUrl(avatarUrls.get(c.getAuthor().getId()));
                    }else {
                        // redirect=false makes Graph return JSON with data.url instead of
                        // redirecting to the image, which is what the callback parses.
                        String path = String.format("%s/picture?width=200&height=200&redirect=false", Preconditions.checkNotNull(c).getAuthor().getId());
                        Log.d(TAG, "get user avatar: "+path);
                        GraphRequest userCall = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), path, response -> {
                            Log.d(TAG, "get user avatar: "+  response);
                            if(response.getError() == null){
                                try {
                                    JSONObject resultObj = response.getJSONObject();
                                    if(resultObj.has("data")){
                                        URL avatarUrl = new URL(resultObj.getJSONObject("data").getString("url"));
                                        // Written both to the cache and to this comment's author.
                                        // A parse failure is only logged, while a request error
                                        // fails the whole Single.
                                        avatarUrls.put(comment.getAuthor().getId(), avatarUrl);
                                        comment.getAuthor().setProfileUrl(avatarUrl);
                                    }
                                } catch (JSONException | MalformedURLException e) {
                                    Log.e(TAG, "get user avatar of comment: ",  e);
                                }
                            }else {
                                Log.e(TAG, "get user avatar: ",  response.getError().getException());
                                if(!emitter.isDisposed())
                                    emitter.onError(response.getError().getException());
                            }
                        });
                        userReqs.add(userCall);
                    }
                }
                // When every author was cached, the video is emitted at once without a batch.
                if(!userReqs.isEmpty()){
                    GraphRequestBatch graphRequestBatch = new GraphRequestBatch(userReqs);
                    graphRequestBatch.addCallback(done -> emitter.onSuccess(video));
                    graphRequestBatch.executeAsync();
                }else {
                    emitter.onSuccess(video);
                }
            }
        }));
    }

    /**
     * Completes at once when nobody is logged in. Otherwise it sends DELETE /me/permissions and
     * then logs out locally in the callback. That logout and completion happen whether or not the
     * request succeeded.
     */
    public Completable logOut(){
        return Completable.create((CompletableOnSubscribe) e -> {
            if(AccessToken.getCurrentAccessToken() == null){
                e.onComplete();
            }else {
                GraphRequest graphRequest = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/permissions/",
                        null,
                        HttpMethod.DELETE,
                        response -> {
                            LoginManager.getInstance().logOut();
                            e.onComplete();
                        });

                graphRequest.executeAsync();
            }
        });
    }

    /**
     * Sends a Graph delete request and completes on success, or errors with the SDK exception.
     * checkNotNull throws NullPointerException when liveVideo is null.
     */
    public Completable deleteLiveVideo(LiveVideo liveVideo){
        return Completable.create((CompletableOnSubscribe) emitter -> {
            String path = String.format("", Preconditions.checkNotNull(liveVideo).getId());
            GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(), path, response -> {
                if(response.getError() != null){
                    Log.e(TAG, "warnDeleteAlbumItem event: ",  response.getError().getException());
                    if(!emitter.isDisposed())
                        emitter.onError(response.getError().getException());
                }else {
                    emitter.onComplete();
                }
            }).executeAsync();
        });
    }

    /**
     * Same shape as fetchPages, but for the groups edge. Each group needs its name and id keys, or
     * JSONException fails the Single, and cursors come back through parseCursors.
     */
    public Single<PagedResult<GroupItem>> fetchGroups(final PagingDirection direction, final String pageCursor){
        return checkPermissions(Lists.newArrayList(new String[]{}))
                .andThen(new Single<PagedResult<GroupItem>>() {
                    @Override
                    protected void subscribeActual(SingleObserver<? super PagedResult<GroupItem>> observer) {
                        String subStr = String.format("groups.limit(%d)", pageLimit);
                        Bundle reqParm = new Bundle();
                        if(direction != null && !Strings.isNullOrEmpty(pageCursor)){
                            switch (direction){
                                case DIRECTION_BEFORE:
                                    subStr = String.format("groups.limit(%d).before(%s)", pageLimit, pageCursor);
                                    break;
                                case DIRECTION_AFTER:
                                    subStr = String.format("groups.limit(%d).after(%s)", pageLimit, pageCursor);
                                    break;
                            }
                        }

                        GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (object, response) -> {
                            if(response.getError() != null){
                                Log.e(TAG, "get groups: ",  response.getError().getException());
                                observer.onError(response.getError().getException());
                            }else {
                                try {
                                    String me = response.getJSONObject().getString("");
                                    List<GroupItem> groups = Lists.newArrayList();;
                                    if(response.getJSONObject().has("groups")){
                                        JSONObject groupResult = response.getJSONObject().getJSONObject("groups");
                                        if(groupResult.has("data")){
                                            JSONArray groupData = groupResult.getJSONArray("data");
                                            for(int i = 0; i < groupData.length(); i++){
                                                JSONObject groupObj = groupData.getJSONObject(i);
                                                GroupItem group = new GroupItem();
                                                group.setName(groupObj.getString("name"));
                                                group.setId(groupObj.getString(""));
                                                groups.add(group);
                                            }
                                        }
                                        if(groupResult.has("paging")){
                                            JSONObject p = groupResult.getJSONObject("paging");
                                            observer.onSuccess(new PagedResult<>(parseCursors(me, p), groups));
                                        }else {
                                            observer.onSuccess(new PagedResult<>(groups));
                                        }
                                    }else {
                                        observer.onSuccess(new PagedResult<>(groups));
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "get groups: ",  e);
                                    observer.onError(e);
                                }
                            }
                        });
                        Log.d(TAG, "request groups: "+subStr);
                        reqParm.putString("fields", subStr);
                        graphRequest.setParameters(reqParm);
                        graphRequest.executeAsync();
                    }
                });
    }

    /**
     * Returns a PagingInfo that tags the before and after cursors with listId. It returns null
     * when the cursors object is absent, or when either cursor is missing, in which case the
     * JSONException is logged and swallowed.
     */
    private PagingInfo parseCursors(String listId, JSONObject p){

        PagingInfo paging = null;
        try {
            if(p.has("cursors"))
                paging = new PagingInfo(listId, p.getJSONObject("cursors").getString("before"), p.getJSONObject("cursors").getString("after"));
        } catch (JSONException e) {
            Log.e(TAG, "extractCursorPaging: ",  e);
        }
        return paging;
    }

    /**
     * Extends the SDK's AccessTokenTracker. The change hook is empty, so token refreshes and
     * logouts are not acted on here.
     */
    private class TokenTracker extends AccessTokenTracker {

        @Override
        protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        }
    }
}
