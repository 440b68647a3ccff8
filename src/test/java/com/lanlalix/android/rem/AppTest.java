package com.lanlalix.android.rem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.parser.UserParser;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Base of the job tests: the app under Robolectric, with the server replacement of stubs/server on
 * the port config.properties names, Play Services installed, a connection and the permissions a
 * device user would grant.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final int PORT = 8089;
    protected static ApiServer server;
    protected static File contentDir;

    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        contentDir = Files.createTempDirectory("rem-contents").toFile();
        server = ApiServer.start(PORT, contentDir);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // singletons of the app live on in the test JVM: each test starts from a new device
        resetSingleton("com.lanlalix.android.rem.util.persistence.PersistenceUtils", "mInstance");
        resetSingleton("com.lanlalix.android.rem.util.sound.SoundManager", "instance");
        resetSingleton("com.lanlalix.android.rem.util.bus.BusProvider", "sInstance");
        // the device's media: every sound or video the app opens lasts one minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** A request of the app still running would answer into the next test: let it end here. */
    @After
    public void endRequests() {
        // okhttp names the thread of a running call "OkHttp <url>"
        waitUntil("the app's requests to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("OkHttp http")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void resetSingleton(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper, moving its clock on, until the condition holds (10 s at most). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits for the next activity the app starts, checks its class and starts it. */
    protected <T extends Activity> T follow(Class<T> cls) {
        Intent[] next = new Intent[1];
        waitUntil(cls.getSimpleName() + " to start",
                () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return start(cls, next[0]);
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        return c.setup().get();
    }

    /** A POST to the server replacement, as a client other than the app (test set-up). */
    protected static JSONObject post(String path, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/api/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers a user on the server and stores it on the device, as after a log-in. */
    protected User signedInUser(String email, String password) throws Exception {
        JSONObject json = post("users/create", "email", email, "password", password, "name", "Ana",
                "surname", "Pérez", "date_of_birth", "1990-05-04", "gender", "female");
        User user = (User) new UserParser().parser(json);
        PersistenceUtils.getInstance().saveUser(Robolectric.buildActivity(Activity.class).get(), user);
        // the log-in showed the introduction of a first log-in on this device
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time", false).commit();
        return user;
    }
}
