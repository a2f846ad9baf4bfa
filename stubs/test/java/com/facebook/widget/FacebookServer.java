/*
 * Stand-in for Facebook's servers: the Graph API over HTTPS on this machine (the JDK's HttpsServer,
 * reached as graph.localhost) and the pages of the SDK's dialogs, which answer by their redirect. It
 * holds a user, friends, app requests, the permissions granted and the posts, as its caller gives
 * them, and the tokens that it issues at log-in. It also plays the host's part in log-in: the SDK's
 * LoginActivity run from the intent that the game started. It sits in the SDK's widget package to
 * reach a dialog's WebView.
 */
package com.facebook.widget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FacebookServer implements HttpHandler {
    public final JSONObject user = new JSONObject();
    public final JSONArray friends = new JSONArray();
    public final JSONArray requests = new JSONArray();
    public final JSONArray posts = new JSONArray();
    public final Set<String> permissions = new LinkedHashSet<String>();
    public Uri dialog;
    private final Set<String> tokens = new LinkedHashSet<String>();
    private int ids;

    /** Starts the server on a free port of this machine and points the SDK at it. */
    public static FacebookServer start() throws Exception {
        try {
            // Android's HTTP stack; the JDK's refuses the SDK's GET and DELETE.
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadySetInThisJvm) {
            // kept from an earlier start
        }
        // a new host process: no session, nor the application that cached its token, of an earlier start is left
        Session.setActiveSession(null);
        Field application = Session.class.getDeclaredField("staticContext");
        application.setAccessible(true);
        application.set(null, null);
        FacebookServer server = new FacebookServer();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", server);
        https.start();
        Settings.setFacebookDomain("localhost:" + https.getAddress().getPort());
        return server;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String answer, query = exchange.getRequestURI().getRawQuery();
        if (exchange.getRequestMethod().equals("POST")) {
            // read whole before the answer; a batch's parameters come only here, gzipped
            InputStream chunked = exchange.getRequestBody();
            Scanner body = new Scanner(new GZIPInputStream(chunked), "UTF-8").useDelimiter("\\A");
            String form = body.hasNext() ? body.next() : "";
            while (chunked.read() != -1) {
                // the last, empty chunk follows the gzip trailer; left for close(), it was read after
                // the answer, with the next request's bytes, which the server then never saw
            }
            query = query == null ? form : query;
        }
        try {
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query);
        } catch (JSONException e) {
            answer = error(e.getMessage(), 100);
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(answer.startsWith("{\"error\"") ? 400 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(String method, String path, String rawQuery) throws JSONException {
        Uri query = Uri.parse("https://graph/?" + rawQuery);
        path = path.replaceFirst("^/(v2\\.2/?)?", "");
        if (path.isEmpty() && query.getQueryParameter("batch") != null) {
            return batch(new JSONArray(query.getQueryParameter("batch")));
        }
        if (!tokens.contains(query.getQueryParameter("access_token"))) {
            return error("Invalid OAuth access token.", 190);
        }
        String fields = query.getQueryParameter("fields");
        if (method.equals("GET") && path.equals("me")) {
            return pick(user, fields).toString();
        } else if (method.equals("GET") && path.equals("me/friends")) {
            JSONArray data = new JSONArray();
            for (int i = 0; i < friends.length(); i++) {
                data.put(pick(friends.getJSONObject(i), fields));
            }
            return new JSONObject().put("data", data).toString();
        } else if (method.equals("GET") && path.equals("me/apprequests")) {
            return new JSONObject().put("data", requests).toString();
        } else if (method.equals("GET") && path.equals("me/permissions")) {
            JSONArray data = new JSONArray();
            for (String permission : permissions) {
                data.put(new JSONObject().put("permission", permission).put("status", "granted"));
            }
            return new JSONObject().put("data", data).toString();
        } else if (method.equals("POST") && path.equals("me/feed") && !permissions.contains("publish_actions")) {
            return error("(#200) The user hasn't authorized the application to perform this action", 200);
        } else if (method.equals("POST") && path.equals("me/feed")) {
            JSONObject post = new JSONObject().put("id", user.optString("id") + "_" + ++ids);
            for (String name : Arrays.asList("message", "link", "name", "caption", "description", "picture")) {
                post.put(name, query.getQueryParameter(name));
            }
            posts.put(post);
            return new JSONObject().put("id", post.get("id")).toString();
        } else if (method.equals("DELETE")) {
            for (int i = 0; i < requests.length(); i++) {
                if (requests.getJSONObject(i).getString("id").equals(path)) {
                    requests.remove(i);
                    return new JSONObject().put("success", true).toString();
                }
            }
        }
        return error("Unknown path components: /" + path, 2500);
    }

    private String batch(JSONArray batch) throws JSONException {
        JSONArray answers = new JSONArray();
        for (int i = 0; i < batch.length(); i++) {
            String[] url = batch.getJSONObject(i).getString("relative_url").split("\\?", 2);
            String body = answer(batch.getJSONObject(i).getString("method"), "/" + url[0], url.length > 1 ? url[1] : "");
            answers.put(new JSONObject().put("code", body.startsWith("{\"error\"") ? 400 : 200).put("body", body));
        }
        return answers.toString();
    }

    private static JSONObject pick(JSONObject object, String fields) throws JSONException {
        return fields == null ? object : new JSONObject(object, fields.split(","));
    }

    private static String error(String message, int code) {
        try {
            JSONObject error = new JSONObject().put("message", message).put("type", "OAuthException").put("code", code);
            return new JSONObject().put("error", error).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page of the dialog that shows answers with success. */
    public void answerDialog() {
        answerDialog(null);
    }

    /** The page of the dialog that shows answers by this redirect (cancel or error), or by success when null. */
    public void answerDialog(String redirect) {
        WebView page = ((WebDialog) ShadowDialog.getLatestDialog()).getWebView();
        dialog = Uri.parse(shadowOf(page).getLastLoadedUrl());
        if (redirect == null) {
            redirect = success(dialog);
        }
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
    }

    private synchronized String success(Uri page) {
        if (page.getLastPathSegment().equals("oauth")) {
            if (page.getQueryParameter("scope") != null) {
                permissions.addAll(Arrays.asList(page.getQueryParameter("scope").split(",")));
            }
            String token = "token" + ++ids;
            tokens.add(token);
            return "fbconnect://success#access_token=" + token + "&expires_in=3600&granted_scopes=" + TextUtils.join(",", permissions);
        } else if (page.getLastPathSegment().equals("apprequests")) {
            String redirect = "fbconnect://success?request=" + ++ids;
            String[] to = page.getQueryParameter("to").split(",");
            for (int i = 0; i < to.length; i++) {
                redirect += "&to%5B" + i + "%5D=" + to[i];
            }
            return redirect;
        }
        return "fbconnect://success?post_id=" + user.optString("id") + "_" + ++ids;
    }

    /**
     * The host's part in log-in: runs the SDK's LoginActivity from the intent that the game started,
     * lets its page answer by this redirect (success when null) and hands its result back to the game.
     */
    public void logIn(Activity game, String redirect) throws InterruptedException {
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent);
        shadowOf(login.get()).setCallingActivity(game.getComponentName());
        login.setup();
        answerDialog(redirect);
        for (long end = System.currentTimeMillis() + 20000; !login.get().isFinishing(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("log-in did not finish");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(game).receiveResult(intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
    }
}
