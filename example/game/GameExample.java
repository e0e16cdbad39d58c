/*
 * The README's example: the game's side of the SDK. It fills a Config, starts the SDK against the
 * stub server, sends one log report and one guest login, and prints what comes back. It runs under
 * Robolectric, the SDK's host here:
 *   mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package game;

import com.zaltavik.account.ALYLogin;
import com.zaltavik.analysis.sdk.api.InitListener;
import com.zaltavik.ext.ZFReporterOuterListener;
import com.zaltavik.zflog.ZFLogReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.login.LoginManager;
import app.user.ChannelSdk;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        // The stub server has to be up before init, because init's handler thread sends the
        // user-id request right after reading the advertising id.
        StubServer.start();
        // Two answers are awaited, one from the log report listener and one from the login
        // listener; each callback counts down once, on success and on failure alike.
        final CountDownLatch answers = new CountDownLatch(2);

        // Fields left unset keep Config's defaults: referrer stays empty, so init sends no
        // referrer report, and gameProps stays null.
        ChannelSdk.Config config = new ChannelSdk.Config();
        config.appKey = "demo-app-key";
        config.appId = 7;
        config.accountId = "player-42";
        config.channelId = "channel-1";
        config.channelName = "gp";
        config.pid = "pid-1";
        config.token = "token-1";
        // init returns at once; the advertising id and the user-id request are handled later on
        // the SDK's own thread.
        ChannelSdk.getInstance().init(RuntimeEnvironment.getApplication(), config, new InitListener() {
            @Override
            public boolean isApkPromotion() {
                return false;
            }

            @Override
            public void doBackgroundOnInting(String url, String params) {
                // Only the URL is printed; the parameter string is ignored here.
                System.out.println("asking for the user id at " + url);
            }

            @Override
            public void doSomethingAfterInit(boolean isSuccess, String msg) {
            }
        });

        ZFLogReport.setOuterListener(new ZFReporterOuterListener() {
            @Override
            public void onSuccess() {
                System.out.println("log report: accepted");
                answers.countDown();
            }

            @Override
            public void onFail(String response) {
                System.out.println("log report: refused, " + response);
                answers.countDown();
            }
        });
        ZFLogReport.logReport("game-1", "level_up", "5");

        // setLoginListener replaces whatever listener ALYLogin held before.
        ALYLogin.setLoginListener(new ALYLogin.LoginListener() {
            @Override
            public void onSuccess(String type) {
                System.out.println("login " + type + ": success");
                answers.countDown();
            }

            @Override
            public void onFail(String type, String msg) {
                System.out.println("login " + type + ": failed, " + msg);
                answers.countDown();
            }
        });
        LoginManager.getInstance().guestLogin("guest-token");

        // await gives false once 20 seconds pass with answers still owed; either way the test only
        // prints, so a missing answer does not fail it.
        System.out.println(answers.await(20, TimeUnit.SECONDS) ? "done" : "no answer in time");
    }
}
