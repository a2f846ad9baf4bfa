/*
 * Tests the Facebook bridge against a local Graph server. Each test logs in where it needs to,
 * drives one SNSManager call and lets the server answer any dialog. It then compares the recorded
 * native calls, each made of the session callback name, a numeric code and a payload. The log-in
 * helper clears the calls, so a test sees only what its own step records.
 */
package com.sysator.boom.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.widget.FacebookServer;
import com.sysator.boom.AppActivity;
import com.sysator.boom.NativeCode;

import java.util.Arrays;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SNSManagerTest {
    private static final String CALLBACK = "nativeFacebookSessionCallback ";
    private FacebookServer facebook;
    private ActivityController<AppActivity> game;

    @Before
    public void start() throws Exception {
        facebook = FacebookServer.start();
        facebook.user.put("id", "42").put("name", "Ann Lee").put("first_name", "Ann");
        game = Robolectric.buildActivity(AppActivity.class).setup();
        // Cleared after setup so that calls made while the activity starts are not counted.
        NativeCode.calls.clear();
    }

    @After
    public void stop() {
        // Takes the activity through pause, stop and destroy, so the bridges' teardown runs before
        // the next test builds a new one.
        game.pause().stop().destroy();
    }

    private void logIn() throws Exception {
        SNSManager.loginWithFacebook();
        // The server answers the log-in page with success and issues token1, the first token of
        // this test's server.
        facebook.logIn(game.get(), null);
        NativeCode.await(CALLBACK + 0);
        NativeCode.calls.clear();
    }

    private void assertCalls(String... calls) {
        assertEquals(Arrays.asList(calls), NativeCode.calls);
    }

    @Test
    public void logInGivesZeroAfterThePageAnswersAndTenWhenCancelled() throws Exception {
        SNSManager.loginWithFacebook();
        // The cancelled page records code 10 twice, before the second log-in's success records 0.
        facebook.logIn(game.get(), "fbconnect://cancel");
        SNSManager.loginWithFacebook();
        facebook.logIn(game.get(), null);
        NativeCode.await(CALLBACK + 0);
        assertCalls(CALLBACK + "10 ", CALLBACK + "10 ", CALLBACK + "0 ");
    }

    @Test
    public void logOutGivesOne() throws Exception {
        logIn();
        SNSManager.logoutFromFacebook();
        NativeCode.await(CALLBACK + "1 ");
        assertCalls(CALLBACK + "1 ");
    }

    @Test
    public void sessionSurvivesTheActivity() throws Exception {
        logIn();
        Bundle state = new Bundle();
        game.saveInstanceState(state).pause().stop().destroy();
        // With the active session cleared, the saved state is the only way back to an open
        // session.
        Session.setActiveSession(null);
        game = Robolectric.buildActivity(AppActivity.class).setup(state);
        assertTrue(Session.getActiveSession().isOpened());
    }

    @Test
    public void userRecordLeavesAFieldThatTheServerLacksEmpty() throws Exception {
        logIn();
        SNSManager.fetchUser();
        NativeCode.await(CALLBACK + 2);
        // Fields the server lacks (username, last_name, gender) come out empty; the token is the
        // one issued at log-in and the picture address is built from the id.
        assertCalls(CALLBACK + "2 username;;first_name;Ann;last_name;;name;Ann Lee;id;42;gender;;token;token1;"
                + "picture;http://graph.facebook.com/42/picture?type=square;installed;true;");
    }

    @Test
    public void friendsAreFilteredByTypeAndCutAtTheLimit() throws Exception {
        // Friend 2 has no installed field and comes out as false; friends 1 and 3 are installed.
        facebook.friends.put(new JSONObject("{id:'1',name:'Bo',installed:true}")).put(new JSONObject("{id:'2'}"))
                .put(new JSONObject("{id:'3',installed:true}"));
        logIn();
        String bo = "username;;first_name;;last_name;;name;Bo;id;1;gender;;token;;picture;http://graph.facebook.com/1/picture?type=square;installed;true;|";
        // With limit 2 the full list is cut after friends 1 and 2; with limit 5 the installed list
        // keeps 1 and 3, and the not-installed list keeps only 2.
        assertFriends(SNSManager.FRIEND_TYPE_ALL, 2, bo + record("2", "false"));
        assertFriends(SNSManager.FRIEND_TYPE_INSTALLED, 5, bo + record("3", "true"));
        assertFriends(SNSManager.FRIEND_TYPE_NOT_INSTALLED, 5, record("2", "false"));
    }

    private void assertFriends(int type, int limit, String records) throws Exception {
        NativeCode.calls.clear();
        SNSManager.fetchFriends(type, limit);
        NativeCode.await(CALLBACK + 3);
        assertCalls(CALLBACK + "3 " + records);
    }

    @Test
    public void requestDialogTakesItsTitleByTypeOrCustomAndSendsTypedData() throws Exception {
        logIn();
        SNSManager.sendRequestToFriends(SNSManager.REQUEST_TYPE_GIFT, "Take it", "7,8", "gold", "");
        facebook.answerDialog();
        // The gift's title comes from its type, and its data is the type's number and the given
        // data joined by a colon, here 2:gold.
        assertEquals("Send Gifts", facebook.dialog.getQueryParameter("title"));
        assertEquals("2:gold", facebook.dialog.getQueryParameter("data"));
        SNSManager.sendRequestToFriends(SNSManager.REQUEST_TYPE_INVITE, "Come", "7", "", "Join me");
        facebook.answerDialog("fbconnect://success");
        // A non-empty custom title replaces the type's title.
        assertEquals("Join me", facebook.dialog.getQueryParameter("title"));
        // The two dialogs together record a single callback, code 4.
        assertCalls(CALLBACK + "4 ");
    }

    @Test
    public void checkRequestsSendsEachRecordAndDeletesItOnTheServer() throws Exception {
        facebook.requests.put(new JSONObject("{id:'r1',message:'Hi',data:'2:gold',to:{id:'42',name:'Ann Lee'},from:{id:'7',name:'Bo'}}"));
        // a request that the app sent itself has no data and no sender
        facebook.requests.put(new JSONObject("{id:'r2',message:'Bonus',to:{id:'42',name:'Ann Lee'}}"));
        logIn();
        SNSManager.checkRequests();
        NativeCode.await(CALLBACK + 5);
        // r2, which has no data and no sender, gives empty requestType, senderId and senderName
        // fields.
        assertCalls(CALLBACK + "5 id;r1;message;Hi;requestType;2;goldreceiverId;42;receiverName;Ann Lee;senderId;7;senderName;Bo;|"
                + "id;r2;message;Bonus;requestType;;receiverId;42;receiverName;Ann Lee;senderId;;senderName;;|");
        // The deletes may reach the server after the callback, so this polls every 10 ms for up to
        // about 20 seconds.
        for (int waited = 0; facebook.requests.length() > 0 && waited < 2000; waited++) {
            Thread.sleep(10);
        }
        assertEquals(0, facebook.requests.length());
    }

    @Test
    public void shareGivesSevenOrSixOnThePagesError() throws Exception {
        logIn();
        SNSManager.openShareDialog("https://boom.example/", "Boom", "caption", "description", "https://boom.example/p.png");
        facebook.answerDialog();
        SNSManager.openShareDialog("https://boom.example/", "Boom", "caption", "description", "https://boom.example/p.png");
        facebook.answerDialog("fbconnect://success?error_code=100&error_msg=Invalid+link");
        // A success redirect records 7; a redirect that carries an error code records 6.
        assertCalls(CALLBACK + "7 ", CALLBACK + "6 ");
    }

    @Test
    public void autoPostGivesEightWithThePostKeptAndNothingWhenRefused() throws Exception {
        logIn();
        // one request at a time, so the user's answer comes after the refusal
        Settings.setExecutor(Executors.newSingleThreadExecutor());
        SNSManager.autoPost("refused", "https://boom.example/", "Boom", "caption", "description", "https://boom.example/p.png");
        SNSManager.fetchUser();
        NativeCode.await(CALLBACK + 2);
        // Granting publish_actions lets the second post through; the first was refused with error
        // 200.
        facebook.permissions.add("publish_actions");
        SNSManager.autoPost("Top score", "https://boom.example/", "Boom", "caption", "description", "https://boom.example/p.png");
        NativeCode.await(CALLBACK + 8);
        // Index 0 is the user callback, so the refused post recorded nothing ahead of it.
        assertEquals(CALLBACK + "8 ", NativeCode.calls.get(1));
        assertEquals(1, facebook.posts.length());
        assertEquals("Top score", facebook.posts.getJSONObject(0).getString("message"));
    }

    @Test
    public void publishPermissionGivesNineAtOnceWhenHeld() throws Exception {
        facebook.permissions.addAll(Arrays.asList("publish_actions", "publish_stream"));
        logIn();
        SNSManager.requestPermissionPost();
        // With the permission already held, code 9 is recorded at once, with no await and no
        // log-in page.
        assertCalls(CALLBACK + "9 ");
    }

    @Test
    public void publishPermissionGivesNineAfterThePermissionFlow() throws Exception {
        logIn();
        SNSManager.requestPermissionPost();
        // Without the permission, the request opens the log-in page again, and its success adds
        // publish_stream to the granted scope.
        facebook.logIn(game.get(), null);
        NativeCode.await(CALLBACK + 9);
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_stream"));
    }

    private static String record(String id, String installed) {
        // Builds a friend record with only id and installed set; each record ends with a bar.
        return "username;;first_name;;last_name;;name;;id;" + id + ";gender;;token;;picture;http://graph.facebook.com/" + id
                + "/picture?type=square;installed;" + installed + ";|";
    }
}
