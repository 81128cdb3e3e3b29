/*
 * Robolectric tests that call static methods of u and run the u.d task, then check what a local
 * test server received. The server's received list holds each request's path and body. finish
 * drains AsyncTask's serial executor and idles the main looper, so answers reach lis (collected in
 * heard) or cb (collected in ads). The tests fix the expected paths and JSON, how often a failing
 * post is repeated per server, and which tracking entries end up in TrackUtils.saved.
 */
package android.support.v7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.appfireworks.android.re.AdCallback;
import com.appfireworks.android.server.AdServerStandIn;
import com.appfireworks.android.track.TrackUtils;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
    private Context ctx;
    private AdServerStandIn server;
    private final List<Object> heard = new ArrayList<Object>();
    /**
     * Adds each value handed to the listener to heard, keeping the order in which they come.
     */
    private final r lis = results -> heard.add(results);
    private final List<Object> ads = new ArrayList<Object>();
    /**
     * Records each ad object, and the string done for the call without arguments, in call order.
     */
    private final AdCallback cb = new AdCallback() {
        public void a(JSONObject ad) { ads.add(ad); }
        public void a() { ads.add("done"); }
    };

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = new AdServerStandIn();
        // Sets v.a to this server's base alone; the later assertions expect the posts to land on
        // it.
        v.a = new String[] { server.base() };
        // TrackUtils.saved is static and outlives each test, so it is emptied before a test adds
        // to it.
        TrackUtils.saved.clear();
    }

    @After
    public void tearDown() { server.stop(); }

    // waits for the queued tasks (run one after another) and then runs their onPostExecute
    private static void finish() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 60 second limit fails the test instead of hanging it if the queue never drains.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // holds the queue, so that the tasks made before the gate opens all wait to run
    private static CountDownLatch hold() {
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { gate.await(); } catch (InterruptedException ignored) {}
        });
        return gate;
    }

    /**
     * Each received entry pairs the path at 0 with the body at 1; ref parses the body, and event
     * takes the first entry of its e array.
     */
    private String path(int i) { return server.received.get(i)[0]; }

    private JSONObject ref(int i) throws Exception { return new JSONObject(server.received.get(i)[1]); }

    private JSONObject event(int i) throws Exception { return ref(i).getJSONArray("e").getJSONObject(0); }

    @Test
    public void byTypeAndWithParamsSendOneEvent() throws Exception {
        // Expected: INSTALL posts to /key/install with an empty n, OPEN to /key/event with n open,
        // and EVENT carries its name, value, session id and the package under d.pkg.
        u.requestByType(ctx, u.f.INSTALL, "key", "s1", 0, 0);
        u.requestByType(ctx, u.f.OPEN, "key", "s1", 0, 0);
        u.requestWithParams(ctx, u.f.EVENT, "key", "s2", "buy", 1.5f, "g1", 0, "cat", "et", "ct", 0, 0);
        finish();
        assertEquals("/key/install", path(0));
        assertEquals("", event(0).getString("n"));
        assertEquals("/key/event", path(1));
        assertEquals("open", event(1).getString("n"));
        assertEquals("/key/event", path(2));
        assertEquals("buy", event(2).getString("n"));
        assertEquals("1.5", event(2).getString("cv"));
        assertEquals("s2", event(2).getString("sid"));
        assertEquals(ctx.getPackageName(), ref(2).getJSONObject("d").getString("pkg"));
    }

    @Test
    public void installEventsAndCrashSendTheirLists() throws Exception {
        // Holding the queue lets both requests wait, so the install post is sent first and the
        // events post second.
        CountDownLatch gate = hold();
        u.requestInstall(ctx, "key", new JSONArray().put(new JSONObject().put("n", "first")), lis);
        u.requestEvents(ctx, "key", new JSONArray().put(new JSONObject().put("n", "second")), lis);
        gate.countDown();
        finish();
        u.requestCrashReport(ctx, "key", new JSONArray().put("boom"), lis);
        finish();
        assertEquals("/key/install", path(0));
        assertEquals("first", event(0).getString("n"));
        assertEquals("/key/event", path(1));
        assertEquals("second", event(1).getString("n"));
        assertEquals("/key/crash", path(2));
        assertEquals("boom", ref(2).getJSONArray("c").getString(0));
        // Each of the three successful posts hands null to the listener.
        assertEquals(Arrays.asList(null, null, null), heard);
    }

    @Test
    public void widgetIsFetchedOnlyForModuleType() throws Exception {
        // The EVENT type is refused with false and posts nothing, so only the MODULE call is
        // received.
        assertFalse(u.requestWidget(ctx, u.f.EVENT, "url", "key", "home", lis));
        assertTrue(u.requestWidget(ctx, u.f.MODULE, "url", "key", "", lis));
        finish();
        assertEquals(1, server.received.size());
        assertEquals("/key/appmodule", path(0));
        // With an empty last argument, the posted m.p is expected to be welcome.
        assertEquals("welcome", ref(0).getJSONObject("m").getString("p"));
        // The listener gets a list whose first element is the answer body, which here carries the
        // request path.
        String module = (String) ((List<?>) heard.get(0)).get(0);
        assertEquals("/key/appmodule", new JSONObject(module).getString("path"));
    }

    @Test
    public void adTaskHandsTheAdToTheCallback() throws Exception {
        new u.d(cb, ctx, "key").execute(new String[0]);
        finish();
        assertEquals("/key/rg", path(0));
        assertTrue(ref(0).has("d"));
        assertEquals("/key/rg", ((JSONObject) ads.get(0)).getString("path"));
        assertEquals("done", ads.get(1));
    }

    @Test
    public void adTaskTriesTwiceThenTheNextServer() throws Exception {
        AdServerStandIn second = new AdServerStandIn();
        try {
            v.a = new String[] { server.base(), second.base() };
            // With 500 answers from the first server, the counts show two posts to it and then one
            // to the second, whose ad reaches the callback.
            server.status = 500;
            new u.d(cb, ctx, "key").execute(new String[0]);
            finish();
            assertEquals(2, server.received.size());
            assertEquals("/key/rg", ((JSONObject) ads.get(0)).getString("path"));
            assertEquals(1, second.received.size());
        } finally {
            second.stop();
        }
    }

    @Test
    public void wActionsArePostedToTheirTrackingAddresses() throws Exception {
        CountDownLatch gate = hold();
        // The full tracking addresses, not v.a, decide where these posts go.
        u.requestWActions(ctx, server.base() + "track", null, "key", true, lis);
        u.requestWActions(ctx, server.base() + "other", null, "key", true, lis);
        gate.countDown();
        finish();
        assertEquals(2, server.received.size());
        assertEquals("/track", path(0));
        assertEquals("/other", path(1));
        assertTrue(ref(0).getJSONObject("ma").has("ts"));
        assertTrue(TrackUtils.saved.isEmpty());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void unsentWActionsAreKept() throws Exception {
        server.status = 500;
        ArrayList<Object> pending = new ArrayList<Object>(Collections.singletonList(server.base() + "old=;+;=5"));
        // With false, the new action is posted once.
        u.requestWActions(ctx, server.base() + "new", pending, "key", false, lis);
        finish();
        // the newest fails, so the older one is kept without being posted
        assertEquals(1, server.received.size());
        assertEquals("/new", path(0));
        assertEquals(2, TrackUtils.saved.size());
        // Saved entries join the address and a value with =;+;=; the new one comes first, then the
        // pending one unchanged.
        assertTrue(((String) TrackUtils.saved.get(0)).startsWith(server.base() + "new=;+;="));
        assertEquals(server.base() + "old=;+;=5", TrackUtils.saved.get(1));

        // an answer without a body is a failure too
        server.status = 204;
        u.requestWActions(ctx, server.base() + "empty", null, "key", true, lis);
        finish();
        // With true and a 204 answer the action is posted 10 times: 1 earlier plus 10 gives 11.
        assertEquals(11, server.received.size());
        assertTrue(((String) TrackUtils.saved.get(2)).startsWith(server.base() + "empty=;+;="));
    }

    @Test
    public void retriedNewWActionIsKeptWithTheOlderOneAndEachPostCarriesItsOwnRef() throws Exception {
        server.status = 500;
        ArrayList<Object> pending = new ArrayList<Object>(Collections.singletonList(server.base() + "old=;+;=5"));
        u.requestWActions(ctx, server.base() + "new", pending, "key", true, lis);
        finish();
        // With true the new action takes 10 posts, and then the pending one is posted as the 11th.
        assertEquals(11, server.received.size());
        assertEquals("/old", path(10));
        // The ts sent for the pending entry is 5, the text after =;+;= in its saved form.
        assertEquals("5", ref(10).getJSONObject("ma").getString("ts"));
        assertEquals(2, TrackUtils.saved.size());
        assertTrue(((String) TrackUtils.saved.get(0)).startsWith(server.base() + "new=;+;="));
        assertEquals(server.base() + "old=;+;=5", TrackUtils.saved.get(1));
    }

    @Test
    public void nonOkAnswerIsRetriedTenTimesPerServerThenCodeOne() throws Exception {
        AdServerStandIn second = new AdServerStandIn();
        try {
            v.a = new String[] { server.base(), second.base() };
            server.status = 500;
            second.status = 500;
            u.requestEvents(ctx, "key", new JSONArray(), lis);
            finish();
            second.status = 200;
            u.requestCrashReport(ctx, "key", new JSONArray(), lis);
            finish();
            // The events request fails 10 times on each server, then the crash report fails 10
            // more times on the first server and succeeds once on the second: 20 and 11.
            assertEquals(20, server.received.size());
            assertEquals(11, second.received.size());
            // The events request that fails everywhere hands the listener a list holding 1; the
            // crash report answered with 200 hands it null.
            assertEquals(Arrays.asList(Collections.singletonList("1"), null), heard);
        } finally {
            second.stop();
        }
    }

    @Test
    public void noNetworkSendsNothing() throws Exception {
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        u.requestEvents(ctx, "key", new JSONArray(), lis);
        u.requestCrashReport(ctx, "key", new JSONArray(), lis);
        u.requestWidget(ctx, u.f.MODULE, "url", "key", "home", lis);
        new u.d(cb, ctx, "key").execute(new String[0]);
        u.requestWActions(ctx, server.base() + "new", null, "key", true, lis);
        finish();
        assertTrue(server.received.isEmpty());
        assertTrue(((String) TrackUtils.saved.get(0)).startsWith(server.base() + "new=;+;="));
        // heard gets two lists holding 1 and then a null, while the ad callback gets null and then
        // done.
        assertEquals(Arrays.asList(Collections.singletonList("1"), Collections.singletonList("1"), null), heard);
        assertEquals(Arrays.asList(null, "done"), ads);
    }
}
