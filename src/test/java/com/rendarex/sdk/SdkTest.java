/*
 * Robolectric tests that call the static Java entry points the game uses and check what comes
 * back: the lines logged under the "client" tag, toasts, and the static fields of BDGameSDK and
 * JPushInterface. Each test begins from a freshly set-up GameActivity, and those SDK classes
 * answer at once with codes chosen before each call.
 */
package com.rendarex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import cn.jpush.android.api.JPushInterface;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platformsdk.PayOrderInfo;
import com.rendarex.phone.UpdateServer;
import com.rendarex.update.GameActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The calls that the native game makes into the Java side, on a game screen as GameActivity sets it up. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private GameActivity game;

    @Before
    public void openTheGame() {
        // Must come before setup, because setup runs the SDK init. BDGameSDK keeps this code in a
        // static field, so a failure code from another test would otherwise carry over.
        BDGameSDK.answerInit(0);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Every message logged under "client" in this test, oldest first; each call back to the game
     * shows here as name(arguments).
     */
    private static List<String> clientLines() {
        return ShadowLog.getLogsForTag("client").stream().map(item -> item.msg).toList();
    }

    /**
     * Gives null when nothing was logged, so assertEquals fails plainly instead of with an index
     * error.
     */
    private static String lastClientLine() {
        List<String> lines = clientLines();
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    @Test
    public void appAndDeviceFactsReachTheGame() throws Exception {
        AppVersion.getVersion();
        assertEquals("onSetAppVersion(1.0.0)", lastClientLine());
        String androidId = Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The expected id uses the hash of the Android id as the high 64 bits, turned into a
        // string first so a null id still hashes. The hash of "null" fills both halves of the low
        // 64 bits.
        String phoneId = new UUID(("" + androidId).hashCode(),
                ((long) "null".hashCode() << 32) | "null".hashCode()).toString();
        AppVersion.getUniqueId();
        assertEquals("onSetUniqueId(" + phoneId + ")", lastClientLine());
        AppVersion.getDeviceUuid();
        assertEquals("SetDeviceUuidStr(" + phoneId + ")", lastClientLine());
        AppVersion.GetChannelTypeStr();
        assertEquals("SetChannelTypeStr({A15DC579-667D6DA6})", lastClientLine());
        AppVersion.jniGetServerGroupId();
        assertEquals("SetServerGroupId(1)", lastClientLine());
        assertTrue(AppVersion.hasCompatibleCPU());

        String url = AppVersion.getWebUrl(game);
        assertEquals("http://127.0.0.1:" + UpdateServer.PORT + "/", url);
        Files.write(new File(server.getRoot(), "page.txt").toPath(), "line one\nline two\n".getBytes());
        UpdateServer.serve(server.getRoot());
        // The body comes back with its newlines dropped, and both a 404 and an unparsable address
        // give null instead of an exception.
        assertEquals("line oneline two", AppVersion.executeHttpGet(url + "page.txt"));
        assertNull(AppVersion.executeHttpGet(url + "missing.txt"));
        assertNull(AppVersion.executeHttpGet("not a url"));
    }

    @Test
    public void signInReportsTheUidAndShowsTheFloatViewOnlyOnSuccess() {
        BDGameSDK.answerLogin(0, "uid42");
        SdkLoginBase.doSdkLogin("");
        assertEquals("onLoginResult(1, uid42)", lastClientLine());
        assertTrue(BDGameSDK.floatViewShown);

        // Codes -20 and -1 both report 0 with an empty uid. The success above left floatViewShown
        // true, so the assertion shows that a failure closes the float view.
        for (int code : new int[] {-20, -1}) {
            BDGameSDK.answerLogin(code, null);
            SdkLoginBase.doSdkLogin("");
            assertEquals("onLoginResult(0, )", lastClientLine());
            assertFalse(BDGameSDK.floatViewShown);
        }
    }

    @Test
    public void accountSwitchAndLostSessionAreReported() {
        BDGameSDK.answerLogin(0, "uid7");
        SdkLoginBase.doSdkLogin("");

        // Calling the registered listener plays the part of an account switch from the float
        // window; code -21 counts as failure.
        BDGameSDK.changeAccountListener.onResponse(-21, "", null);
        assertEquals("onLoginResult(0, )", lastClientLine());
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(BDGameSDK.floatViewShown);

        // Code -20 must add no client line at all.
        int lines = clientLines().size();
        BDGameSDK.changeAccountListener.onResponse(-20, "", null);
        assertEquals(lines, clientLines().size());

        // Reports uid7, which BDGameSDK still holds from the earlier login.
        BDGameSDK.changeAccountListener.onResponse(0, "", null);
        assertEquals("onLoginResult(1, uid7)", lastClientLine());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(BDGameSDK.floatViewShown);

        BDGameSDK.changeAccountListener.onResponse(-1, "", null);
        assertEquals("onLoginResult(0, )", lastClientLine());
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(BDGameSDK.floatViewShown);

        // Shown first, so the next assertion proves that session loss closes it.
        BDGameSDK.showFloatView(game);
        BDGameSDK.sessionInvalidListener.onResponse(0, "", null);
        assertEquals("onLoginResult(0, )", lastClientLine());
        assertFalse(BDGameSDK.floatViewShown);
    }

    @Test
    public void logoutSignsOutAndGoesBackToLogin() {
        BDGameSDK.answerLogin(0, "uid42");
        SdkLoginBase.doSdkLogin("");
        SdkLoginBase.Logout();
        assertFalse(BDGameSDK.floatViewShown);
        assertNull(BDGameSDK.getLoginUid());
        assertEquals("onBackLogin(1)", lastClientLine());
    }

    @Test
    public void quitIsAnsweredWhenTheSdkExits() {
        SdkLoginBase.doSdkQuit();
        // The quit answer appears only once the main looper runs the work that the quit call
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onQuitResult(1)", lastClientLine());
    }

    @Test
    public void payBuildsTheOrderAndMapsEachAnswer() {
        BDGameSDK.answerLogin(0, "uid42");
        SdkLoginBase.doSdkLogin("");
        // The order is expected to map callBackInfo to the order serial, itemName to the product
        // name and unitPrice 600 unchanged to totalPriceCent, with the stored uid as cpUid.
        String order = "{\"callBackInfo\":\"order-1\",\"unitPrice\":600,\"itemName\":\"60 gold\",\"callBackUrl\":\"x\"}";

        // No answer is set, so BDGameSDK answers -30 and the game gets 2.
        SdkPay.doSdkPay(order);
        PayOrderInfo sent = BDGameSDK.order;
        assertEquals("order-1", sent.cooperatorOrderSerial);
        assertEquals("uid42", sent.cpUid);
        assertEquals("60 gold", sent.productName);
        assertEquals(600, sent.totalPriceCent);
        assertEquals(1, sent.ratio);
        assertEquals("onPayResult(2)", lastClientLine());
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());

        // Each pair is an SDK code and the result the game should get. -32 and an unlisted 7 both
        // give 0, like success, but show the unknown-result toast. The failure toast ends at its
        // colon because the description passed back is empty.
        int[][] answers = {{0, 0}, {-31, 1}, {-32, 0}, {7, 0}};
        String[] toasts = {"支付成功", "支付失败：", "订单已经提交，支付结果未知", "订单已经提交，支付结果未知"};
        for (int i = 0; i < answers.length; i++) {
            BDGameSDK.answerPay(answers[i][0]);
            SdkPay.doSdkPay(order);
            assertEquals("onPayResult(" + answers[i][1] + ")", lastClientLine());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }

        // An order with no unitPrice sends no pay result to the game.
        int lines = clientLines().size();
        SdkPay.doSdkPay("{\"callBackInfo\":\"order-2\",\"itemName\":\"60 gold\"}");
        assertEquals(lines, clientLines().size());
    }

    @Test
    public void pushIsSetUpAndTakesTheAliasAndTag() {
        assertEquals(game, JPushInterface.context);
        SdkPushBase.onLoginSuccess("player9", "zone3");
        assertEquals("player9", JPushInterface.alias);
        assertEquals(Collections.singleton("zone3"), JPushInterface.tags);
        assertTrue(ShadowLog.getLogsForTag(SdkPushBase.TAG).stream()
                .anyMatch(item -> item.msg.equals("Set tag and alias success")));
    }
}
