/*
 * Tests the more-apps screen and its parts against an HttpServer on loopback, which each test
 * fills through the served map. setUp starts the server on a free port and records its base URL.
 * Tests point Constants.MORE_APPS_BASE_URL at it, or at a closed port, and tearDown restores the
 * saved value, because that static field outlives a test. The answer latch lets a test hold
 * responses until it has checked the loading state. Helpers run GetMoreAppsAsync directly and
 * reach into the icon loader's private fields to force an ordering between its thread and the test
 * thread.
 */
package com.calvavik;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavik.plistparser.App;
import com.calvavik.plistparser.Array;
import com.calvavik.plistparser.Date;
import com.calvavik.plistparser.Dict;
import com.calvavik.plistparser.Integer;
import com.calvavik.plistparser.PListXMLHandler;
import com.calvavik.plistparser.PListXMLParser;
import com.calvavik.utils.BitmapManagerMoreApps;
import com.calvavik.utils.Constants;
import com.calvavik.utils.GetMoreAppsAsync;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: the more-apps screen fed by a local stand-in of the more-apps server (serving
 * stubs/moreapps), its offline fallback, the plist parser's rules and the drawer's app rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MoreAppsTest {

    /**
     * The base URL written in the stub plist, replaced by the local server's address before the
     * plist is served.
     */
    private static final String REAL_BASE = "https://moreapps.example/config/";

    /**
     * Read when the test instance is built, which JUnit does for each test, and put back in
     * tearDown.
     */
    private final String savedBase = Constants.MORE_APPS_BASE_URL;
    /**
     * Maps a request path to its response body; concurrent because the server thread reads it
     * while the test thread fills it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
    /**
     * Every request waits on this latch, and a count of 0 answers at once. It is volatile because
     * a test swaps it on its own thread while the server thread reads it.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The await gives up after 10 seconds and its result is ignored, so a request is
                // answered even if a test never counts down.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A path with no body gets 404 with length -1, meaning no response body; a known path
            // gets 200 with its exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // Ends in a slash, so paths such as MoreAppsList_Android.plist append straight to it.
        base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
        Constants.MORE_APPS_BASE_URL = savedBase;
    }

    @Test
    public void moreAppsScreenListsTheServedApps() throws Exception {
        // The stand-in server serves the stub plist and, in place of the real server, its icons.
        String plist = new String(Files.readAllBytes(new File("stubs/moreapps/MoreAppsList_Android.plist").toPath()),
                StandardCharsets.UTF_8);
        // Rewriting the plist's base URL makes its icon links point at this server as well.
        served.put("/MoreAppsList_Android.plist", plist.replace(REAL_BASE, base).getBytes(StandardCharsets.UTF_8));
        // One 114×114 PNG made by ffmpeg is served under each of the three icon names the plist
        // lists.
        byte[] icon = Files.readAllBytes(TestSupport.makeImage(File.createTempFile("icon", ".png"), 114, 114).toPath());
        for (String name : new String[]{"VS_Icon_Pro_114.png", "Photo_Editor_Icon_114.png", "Slideshow_Icon_114.png"}) {
            served.put("/" + name, icon);
        }
        Constants.MORE_APPS_BASE_URL = base;
        // Holds back the plist response, so the progress dialog can be seen showing before any
        // data arrives.
        answer = new CountDownLatch(1);

        Activity activity = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        // Releasing the latch lets the server answer; the dialog must be gone once the three rows
        // are built.
        answer.countDown();

        ListView list = activity.findViewById(R.id.moreAppsList);
        TestSupport.idleUntil(() -> list.getChildCount() == 3, 10000);
        assertFalse(dialog.isShowing());
        assertEquals("Vidstich PRO", text(list, 0, R.id.more_apps_item_name));
        assertEquals("Video & Picture Frame Collages", text(list, 0, R.id.more_apps_item_desc));
        assertEquals("Sample Slideshow Maker", text(list, 2, R.id.more_apps_item_name));
        assertEquals("Turn your photos into a video with music", text(list, 2, R.id.more_apps_item_desc));
        // Icons arrive after the rows, through the bitmap loader, and each row's ImageView must
        // end up with a drawable.
        TestSupport.idleUntil(() -> icon(list, 0) != null && icon(list, 1) != null && icon(list, 2) != null, 10000);

        list.getChildAt(2).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.slideshow", opened.getDataString());
    }

    @Test
    public void offlineShowsTheOneFallbackEntry() throws Exception {
        // A port that was bound and then released has no listener, so the request is refused and
        // the screen falls back.
        Constants.MORE_APPS_BASE_URL = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort() + "/";

        Activity activity = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.moreAppsList);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
        // The fallback list holds exactly one entry, and its row opens a store link.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Vidstich PRO", text(list, 0, R.id.more_apps_item_name));
        list.getChildAt(0).performClick();
        assertEquals("market://details?id=com.calvavik.pro", shadowOf(activity).getNextStartedActivity().getDataString());

        // An upgraded install is offered the free app instead.
        AppConfig.setIfAppWasUpgraded(activity, true);
        assertEquals("Vidstich Free", fetch(activity).get(0).getName());
    }

    @Test
    public void parserRules() throws Exception {
        PListXMLParser parser = new PListXMLParser();
        parser.setHandler(new PListXMLHandler());
        // The date is written in UTC, so a device two hours east of it reads the same instant.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is moved two hours east for the parse and restored right after it.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // One document covers a dict inside an array inside a dict, a key after that inner array,
        // an escaped ampersand, an integer padded with spaces, a date, and a key after the outer
        // array.
        parser.parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">"
                + "<plist version=\"1.0\"><dict>"
                + "<key>list</key><array><dict>"
                + "<key>inner</key><array><dict><key>name</key><string>deep</string></dict></array>"
                + "<key>after</key><string>x &amp; y</string></dict>"
                + "<integer> 42 </integer><date>2015-06-01T10:20:30Z</date></array>"
                + "<key>last</key><string>top</string>"
                + "</dict></plist>");
        TimeZone.setDefault(zone);
        Dict root = (Dict) ((PListXMLHandler) parser.getHandler()).getPlist().getRootElement();
        assertEquals("top", root.getConfiguration("last").getValue());
        Array list = root.getConfigurationArray("list");
        // The outer array holds three elements in order: the dict, the integer and the date.
        assertEquals(3, list.size());
        Dict first = (Dict) list.get(0);
        assertEquals("x & y", first.getConfiguration("after").getValue());
        // The value under "after" is still found, so leaving the inner array returns parsing to
        // the enclosing dict.
        assertEquals("deep", ((Dict) first.getConfigurationArray("inner").get(0)).getConfiguration("name").getValue());
        // The spaces around the integer text are dropped before it is read as 42.
        assertEquals(42, ((Integer) list.get(1)).getValue().intValue());
        // The expected millis are those of the instant written in UTC; applying the zone's offset
        // would shift them by 7,200,000.
        assertEquals(1433154030000L, ((Date) list.get(2)).getValue().getTime());

        // A text that is no plist leaves the handler without one.
        parser.setHandler(new PListXMLHandler());
        // Text with no plist markup leaves getPlist null rather than throwing.
        parser.parse("no plist");
        assertNull(((PListXMLHandler) parser.getHandler()).getPlist());

        // Keys an app lacks become "".
        served.put("/MoreAppsList_Android.plist", ("<plist><dict><key>apps</key><array>"
                + "<dict><key>name</key><string>Only a name</string></dict>"
                + "</array></dict></plist>").getBytes(StandardCharsets.UTF_8));
        // No latch is set here, so the server answers at once.
        Constants.MORE_APPS_BASE_URL = base;
        App app = fetch(TestSupport.context()).get(0);
        assertEquals("Only a name", app.getName());
        assertEquals("", app.getUrl());
        assertEquals("", app.getImage());
        assertEquals("", app.getDesc());
    }

    @Test
    public void iconsLoadEvenWhenQueuedAsTheLoaderFindsNothing() throws Exception {
        served.put("/icon.png", Files.readAllBytes(TestSupport.makeImage(File.createTempFile("icon", ".png"), 57, 57).toPath()));
        String url = base + "icon.png";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BitmapManagerMoreApps manager = new BitmapManagerMoreApps(activity);
        // The loader thread is read from a private field and started by the test at
        // loader.start(), which would throw if the constructor had already started it.
        Thread loader = (Thread) field(manager, "imageLoaderThread").get(manager), test = Thread.currentThread();
        CountDownLatch checked = new CountDownLatch(1), queued = new CountDownLatch(1);
        // The loader's first look finds the queue empty; the icon is queued before it goes on, or
        // queuing waits for the loader's lock.
        Object queue = field(manager, "imageQueue").get(manager);
        // Swaps the queue's private stack for one whose size() stalls the loader's first call, so
        // the loader has just seen an empty queue when the icon is queued.
        field(queue, "imageRefs").set(queue, new Stack<Object>() {
            @Override
            public int size() {
                int size = super.size();
                // Only the loader thread's first call stalls; later calls, and calls from other
                // threads, return at once.
                if (Thread.currentThread() == loader && checked.getCount() > 0) {
                    checked.countDown();
                    long end = System.currentTimeMillis() + 10000;
                    // The stall ends once the icon is queued, or once the test thread is blocked
                    // on this stack's monitor (queuing needs the lock the loader holds), or after
                    // 10 seconds, so neither thread can hang the other.
                    while (queued.getCount() > 0 && !waitsFor(test, this) && System.currentTimeMillis() < end) {
                        Thread.yield();
                    }
                }
                // Returns the size read before the wait, so the loader acts on the empty queue it
                // first saw.
                return size;
            }
        });
        loader.start();
        assertTrue(checked.await(10, TimeUnit.SECONDS));
        ImageView view = new ImageView(activity);
        view.setTag(url);
        // Queues the icon at 57×57 while the loader is stalled; the bitmap must arrive anyway.
        manager.displayImage(url, view, 57, 57);
        queued.countDown();
        try {
            TestSupport.idleUntil(() -> ((BitmapDrawable) view.getDrawable()).getBitmap() != null, 10000);
        } finally {
            // The loader is interrupted whatever the outcome, so it does not outlive the test.
            loader.interrupt();
        }
    }

    private static boolean waitsFor(Thread thread, Object lock) {
        // getLockInfo names the object the thread is blocked on or waiting for, and the identity
        // hash codes tell whether that object is this lock.
        LockInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()).getLockInfo();
        return info != null && info.getIdentityHashCode() == System.identityHashCode(lock);
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static List<App> fetch(android.content.Context context) throws Exception {
        List<List<App>> result = new ArrayList<List<App>>();
        // The task runs on the thread pool and hands its list to result::add; the main looper is
        // idled until that list arrives.
        new GetMoreAppsAsync(context, false, result::add).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        TestSupport.idleUntil(() -> !result.isEmpty(), 10000);
        return result.get(0);
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static Object icon(ListView list, int row) {
        return ((ImageView) list.getChildAt(row).findViewById(R.id.more_apps_item_icon)).getDrawable();
    }

    private static int closedPort() throws Exception {
        // The socket is closed on return, so the port was free a moment earlier but nothing
        // listens on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
