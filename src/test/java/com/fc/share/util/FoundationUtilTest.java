/*
 * Checks FileUtils' box password storage and transfer totals, and LoadDialog's callbacks,
 * including the share config it fetches from a server. Box data lives under the rootPath
 * preference, and the totals are PrefsHelper floats. LoadDialog.start reports through an
 * ActionCallback, whose outcome is caught in an AtomicReference while the main looper is stepped.
 * The config test runs a JDK HttpServer and points api.base at it.
 */
package com.fc.share.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fc.share.base.BaseActivity;
import com.fc.share.data.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

/** Box password storage, transfer totals and the load dialog. */
@RunWith(RobolectricTestRunner.class)
public class FoundationUtilTest {
    /**
     * Only the config test sets this; tearDown stops it and clears api.base.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("api.base");
    }

    @Test
    public void boxPasswordSavedUnderItsHashIsReadBackByEveryGetter() {
        // A nanoTime-named root ensures no box from an earlier run exists.
        PrefsHelper.getInstance().putString("rootPath", new File(System.getProperty("java.io.tmpdir"),
                "fc-root-" + System.nanoTime()).getPath());
        assertEquals("no box yet", "", FileUtils.readSavedPassword());

        // After saving the box built from "1234", the read returns hashPassword("1234"), the value
        // passed to boxDir, not the hashed "a" given to saveBoxInfo.
        FileUtils.clearDir(FileUtils.boxDir("1234"));
        FileUtils.saveBoxInfo(FileUtils.boxDir("1234"), "q", FileUtils.hashPassword("a"));
        assertEquals(FileUtils.hashPassword("1234"), FileUtils.readSavedPassword());
        assertEquals(FileUtils.readSavedPassword(), FileUtils.readSavedPassword());
        assertEquals(FileUtils.readSavedPassword(), FileUtils.readSavedPassword());
        // Inputs that differ in one digit must hash differently.
        assertNotEquals(FileUtils.hashPassword("1234"), FileUtils.hashPassword("1235"));

        // a changed password replaces the old one
        FileUtils.clearDir(FileUtils.boxDir("5678"));
        FileUtils.saveBoxInfo(FileUtils.boxDir("5678"), "q", FileUtils.hashPassword("a"));
        assertEquals(FileUtils.hashPassword("5678"), FileUtils.readSavedPassword());
    }

    @Test
    public void finishedSendsAddUpInTheTotalsTheMainScreenReads() {
        // Totals accumulate across calls: 2.5 + 1.5 = 4 for time and 10 + 5.5 = 15.5 for size,
        // checked to within 0.001.
        FileUtils.recordTransferSpeed(2.5f, 10f);
        FileUtils.recordTransferSpeed(1.5f, 5.5f);
        assertEquals(4f, PrefsHelper.getInstance().getFloat("transferAllTime", 0f), 0.001f);
        assertEquals(15.5f, PrefsHelper.getInstance().getFloat("transferAllSize", 0f), 0.001f);
    }

    private static void idleUntil(AtomicReference<String> result) throws InterruptedException {
        // Runs at most 200 rounds of 50 ms fake time and 10 ms real time, stopping early once a
        // result is set. The caller's assert sees null on timeout.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void startupProgressCompletesOnTheMainThread() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final AtomicReference<String> result = new AtomicReference<String>();
        // The callback records whether it runs on the main looper, so completing on any other
        // thread fails with "other".
        new LoadDialog(activity, 1).start(80, new ActionCallback() {
            @Override
            public void onComplete() {
                result.set(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other");
            }
        });
        idleUntil(result);
        assertEquals("main", result.get());
    }

    @Test
    public void shareConfigIsLoadedFromTheServerAtTheConfiguredAddress() throws Exception {
        final AtomicReference<String> body = new AtomicReference<String>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/app/v1/share_config", exchange -> {
            // The \A delimiter reads the whole body in one token. It is URL-decoded so the form
            // field can be inspected.
            body.set(URLDecoder.decode(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "UTF-8"));
            // Replies with result 1 and a share with IDShare 7 and UrlQQHy "u", which the asserts
            // below expect in AppConfig.config.
            byte[] reply = "{\"result\":1,\"data\":{\"share\":{\"IDShare\":7,\"Title\":\"t\",\"UrlQQHy\":\"u\"}}}".getBytes("UTF-8");
            // The exact length is sent, so the response is not chunked.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // Port 0 picks a free port, which is read back from the bound address.
        System.setProperty("api.base", "http://127.0.0.1:" + server.getAddress().getPort());
        // Both are cleared so the dialog must fetch the config, and the request carries no user
        // id.
        AppConfig.config = null;
        AppConfig.userId = null;

        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final AtomicReference<String> result = new AtomicReference<String>();
        new LoadDialog(activity, 3).start(100, new ActionCallback() {
            @Override
            public void onComplete() {
                result.set("complete");
            }

            @Override
            public void onFailed() {
                result.set("failed");
            }
        });
        idleUntil(result);
        assertEquals("complete", result.get());
        assertEquals(7, AppConfig.config.share.IDShare);
        assertEquals("u", AppConfig.config.share.UrlQQHy);
        // The body must be a data= form field whose JSON has an empty IDUser. The message argument
        // prints the body if the check fails.
        assertTrue(body.get(), body.get().startsWith("data={") && body.get().contains("\"IDUser\":\"\""));
    }
}
