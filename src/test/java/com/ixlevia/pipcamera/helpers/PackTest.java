/*
 * Robolectric tests that save packs in the pack table, download them from a local HTTP server and
 * uninstall them, then check the results both on the ContentPack objects and on rows read back
 * from the table. Before each test, setUp starts the server on a free port, serving files from
 * stubs/packserver/files, and registers this object on the default EventBus so that every
 * DownloadEvent lands in the events queue. Setup then waits until the DownloadManager singleton
 * has its source field set. Tests point the app at a server by writing the PACK_SERVER_URL
 * setting. They start downloads through download(), which drains the queue up to a chosen state.
 */
package com.ixlevia.pipcamera.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;

import com.ixlevia.photostudio.billing.BasePackManager;
import com.ixlevia.photostudio.billing.LockStateCodec;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.data.events.DownloadEvent;
import com.ixlevia.photostudio.listeners.PackDownloadListener;
import com.ixlevia.photostudio.utils.UninstallTask;
import com.ixlevia.photostudio.utils.packs.DownloadManager;
import com.ixlevia.photostudio.visual.components.AddOnView;
import com.ixlevia.photostudio.visual.components.SimplePackItem;
import com.ixlevia.pipcamera.StartApp;
import com.ixlevia.pipcamera.db.PackageItem;
import com.ixlevia.pipcamera.db.PackageTable;
import com.ixlevia.pipcamera.ui.activities.SettingsActivity;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import packserver.PackServer;

/** Packs below the screens: the pack table, download events from the pack server, uninstall. */
@RunWith(RobolectricTestRunner.class)
public class PackTest {
    /**
     * JUnit makes a new test instance per test, so this queue starts empty in each test. A
     * blocking queue lets download() wait, with a timeout, for events posted on any thread.
     */
    private final LinkedBlockingQueue<DownloadEvent> events = new LinkedBlockingQueue<>();
    private HttpServer server;
    private Context app;

    @Subscribe
    public void onDownloadEvent(DownloadEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; serverAt reads the chosen port back from the
        // server's address.
        server = PackServer.start(0, new File("stubs/packserver/files"));
        // Registering before any download starts means no event is missed. Unregistering in
        // tearDown keeps earlier test instances off the shared default bus.
        EventBus.getDefault().register(this);
        // App hands DownloadManager its PackDownloader on its background thread
        while (ReflectionHelpers.getField(DownloadManager.getInstance(), "source") == null) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void tableKeepsInstalledAndLockedStateAcrossRestart() {
        // Only the first row is marked installed and unlocked; the second keeps the state a new
        // item starts with.
        PackageItem bought = new PackageItem(20002, "pipchristmas2", "pipchristmas2", 0);
        bought.setInstalled(true);
        bought.setLocked(false);
        AppContext.getPackStore().save(bought);
        AppContext.getPackStore().save(new PackageItem(20003, "pipchristmas3", "pipchristmas3", 0));

        // A new manager built from the saved rows reads them back as the app would after a
        // restart.
        PipEffectPackManager registry = new PipEffectPackManager();
        registry.initPacks();
        assertTrue(registry.getPack(20002).isInstalled());
        assertFalse(registry.getPack(20003).isInstalled());
        assertFalse(row(20002).isLocked());
        // Row 20003 was saved without setLocked, so a new item reads as locked.
        assertTrue(row(20003).isLocked());

        // a stored state the codec did not write, or wrote for another SKU, reads as locked
        SQLiteDatabase db = app.openOrCreateDatabase("pipcamera-db", 0, null);
        db.execSQL("UPDATE pipcamera_packages SET LOCKED_STATE = ? WHERE ID = 20002", new Object[]{"unlocked"});
        assertTrue(row(20002).isLocked());
        // This value is real codec output, but it is encoded for the other pack's SKU, so row
        // 20002 must still read as locked.
        db.execSQL("UPDATE pipcamera_packages SET LOCKED_STATE = ? WHERE ID = 20002",
                new Object[]{LockStateCodec.encode(app, "unlocked", "pipchristmas3")});
        // Closed before row() reads again through the store's own connection.
        db.close();
        assertTrue(row(20002).isLocked());
    }

    @Test
    public void downloadInstallsPackFilesAndUninstallRemovesThem() throws Exception {
        serverAt("/");
        ContentPack pack = AppContext.getPackRegistry().getPack(20003);
        // The 1x1 bitmap under key 3013 lets the later assertNull show that installing the pack
        // cleared this entry.
        PreviewCache.getInstance().put(3013, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

        // Only the ends of the sequence are checked: any number of state-2 events may come between
        // the first and last events, but the one just before the final event must carry 100.
        List<DownloadEvent> got = download(pack, 3);
        assertEquals(1, got.get(0).getState());
        assertEquals(2, got.get(got.size() - 2).getState());
        assertEquals(100, got.get(got.size() - 2).getValue());
        assertEquals(3, got.get(got.size() - 1).getState());
        assertTrue(pack.isInstalled());
        assertTrue(row(20003).isInstalled());
        // File.list gives no fixed order, so both the folder listing and the pack's declared names
        // are sorted before comparing.
        File dir = new File(app.getFilesDir(), "pipchristmas3");
        String[] files = dir.list();
        Arrays.sort(files);
        String[] names = ((PackageItem) pack).getPackageInfo().names.clone();
        Arrays.sort(names);
        assertArrayEquals(names, files);
        assertEquals(820, new File(dir, "02_2-min.jpg").length());
        // App.releaseItem had the pack's effects previewed anew
        assertNull(PreviewCache.getInstance().get(3013));

        // The listener may run on another thread, so it hands its result back through a
        // one-element array and a latch; the test waits at most 10 seconds.
        CountDownLatch done = new CountDownLatch(1);
        boolean[] success = new boolean[1];
        UninstallTask task = new UninstallTask(pack, new PackDownloadListener() {
            public void onStarted() {
            }

            public void onProgress(int progress) {
            }

            public void onFinished(boolean ok) {
                success[0] = ok;
                done.countDown();
            }
        });
        task.setUninstaller(new ContentRemover());
        task.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(success[0]);
        // All three checks are needed: the folder on disk, the flag on the in-memory pack, and the
        // stored row.
        assertFalse(dir.exists());
        assertFalse(pack.isInstalled());
        assertFalse(row(20003).isInstalled());
    }

    @Test
    public void uninstallEndsOnItsOwnPackWhenAnotherPackIsOpenedMeanwhile() {
        ContentPack removed = AppContext.getPackRegistry().getPack(20003);
        ContentPack opened = AppContext.getPackRegistry().getPack(20004);
        AddOnView removedView = new SimplePackItem(20003, 0);
        AddOnView openedView = new SimplePackItem(20004, 0);
        // Both packs start as installed, with a received byte count of 1.
        for (ContentPack pack : new ContentPack[]{removed, opened}) {
            pack.setInstalled(true);
            pack.setReceivedBytes(1);
        }
        // setupActivity runs the settings activity through its lifecycle before the pack manager
        // is taken from it.
        BasePackManager packs = BasePackManager.getInstance(Robolectric.setupActivity(SettingsActivity.class));
        // the uninstall's table write waits until the other pack is open
        SQLiteDatabase db = ReflectionHelpers.getField(AppContext.getPackStore(), "db");
        // The transaction is taken on the store's own connection, read by reflection. It is ended
        // without setTransactionSuccessful, so anything written inside it on this thread is rolled
        // back.
        db.beginTransaction();
        packs.showUninstallDialog(removedView);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(100);
        packs.showPackContent(openedView);
        db.endTransaction();

        // the end of the uninstall resets the progress of the pack it took as removed
        StartApp.waitFor(() -> removed.getType() == 0 || opened.getType() == 0);
        assertEquals(0, removed.getType());
        assertFalse(removed.isInstalled());
        assertTrue(opened.isInstalled());
        assertEquals(1, opened.getType());
    }

    @Test
    public void unreachableServerGivesErrorEventAfterEveryMirror() throws Exception {
        // an HTTP error is PackJobsTest's dialog test
        int closedPort;
        // Binding to port 0 and closing the socket at once yields a local port that nothing
        // listens on, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The URL is set here directly rather than through serverAt, so the running test server is
        // not used.
        AppContext.getSettings().setString("PACK_SERVER_URL", "http://127.0.0.1:" + closedPort + "/");
        ContentPack pack = AppContext.getPackRegistry().getPack(20004);
        List<DownloadEvent> got = download(pack, 4);
        // each of the three mirrors is tried before the error is reported
        assertEquals(4, got.size());
        assertEquals(4, got.get(3).getState());
        assertEquals(-1, got.get(3).getValue());
        assertFalse(pack.isInstalled());
    }

    /**
     * Reads every row from the table again on each call, so it reports what is stored rather than
     * the in-memory pack. A missing id fails the test through the AssertionError.
     */
    private PackageItem row(int id) {
        for (PackageItem item : ((PackageTable) AppContext.getPackStore()).readAll()) {
            if (item.getId() == id) {
                return item;
            }
        }
        throw new AssertionError("no row " + id);
    }

    private void serverAt(String path) {
        // The path goes after the port, so "/" points the app at the server's root.
        AppContext.getSettings().setString("PACK_SERVER_URL", "http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /** Downloads the pack and returns the events its download posted, up to the given state. */
    private List<DownloadEvent> download(ContentPack pack, int lastState) throws InterruptedException {
        // The events come through the subscriber, not from this call.
        DownloadManager.getInstance().download(pack);
        List<DownloadEvent> got = new ArrayList<>();
        do {
            // Each event is awaited for up to 30 seconds, and a timeout fails the test. The loop
            // ends at the first event in lastState, and any later events stay in the queue.
            DownloadEvent event = events.poll(30, TimeUnit.SECONDS);
            assertTrue("no download event", event != null);
            got.add(event);
        } while (got.get(got.size() - 1).getState() != lastState);
        return got;
    }
}
