/*
 * Checks the presentation model against a real loopback socket whose far end stands in for the PC.
 * Each test wires SocketMgr to one end and reads the ints the app writes on the other, so
 * starting, stepping and stopping are asserted as exact command sequences. The setup drains
 * whatever the connection wrote first, and assertSent demands that nothing more be pending, so
 * each check covers the full output of the steps before it. Other tests cover gallery indices,
 * notes, file names and when the big gallery plays a video.
 */
package de.mivivan.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import de.mivivan.AsyncTaskExecutionHelper;
import de.mivivan.Robo;
import de.mivivan.adapter.ImageAdapter;
import de.mivivan.net.SocketMgr;
import de.mivivan.thread.StartPresentationTask;

/** The rules that presenting rests on: gallery indices, the start's commands, stepping, notes, file names, video state. */
@RunWith(RobolectricTestRunner.class)
public class PresentationRulesTest {

    private ServerSocket server;
    private Socket pcSide;
    private DataInputStream fromApp;

    @Before
    public void connect() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not collide.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket appSide = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        // The client connect above already succeeded because the backlog of 1 queues it, so accept
        // returns at once.
        pcSide = server.accept();
        // A missing command then fails readInt after five seconds instead of hanging the test.
        pcSide.setSoTimeout(5000);
        fromApp = new DataInputStream(pcSide.getInputStream());
        SocketMgr.getInstance().connect(appSide, appSide.getInputStream(), appSide.getOutputStream());
        SocketMgr.getInstance().stopSocketTester();
        // Whatever the connect wrote in this pause is skipped, so the tests see only the commands
        // their own steps cause.
        Thread.sleep(100);
        fromApp.skipBytes(fromApp.available());
    }

    @After
    public void disconnect() throws Exception {
        Robo.disconnect();
        pcSide.close();
        server.close();
    }

    /** A presentation whose pages hold the given numbers of images. */
    private static Presentation presentation(String path, int... images) {
        Presentation presentation = new Presentation(true);
        presentation.setPcFilePath(path);
        for (int i = 0; i < images.length; i++) {
            Page page = new Page(i);
            for (int j = 0; j < images[i]; j++) {
                // Only the number of images per page matters, so each is a tiny blank bitmap.
                page.addAnimation(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
            }
            presentation.addPage(page);
        }
        return presentation;
    }

    /**
     * Reads exactly one int per expected command, blocking up to the socket timeout, then requires
     * that no further bytes are already waiting.
     */
    private void assertSent(int... commands) throws Exception {
        int[] sent = new int[commands.length];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = fromApp.readInt();
        }
        assertArrayEquals(commands, sent);
        assertEquals(0, fromApp.available());
    }

    @Test
    public void galleryIndicesCountEveryImageOfEveryPage() {
        // Pages of 3, 1 and 2 images give 6 gallery slots: index 3 is page 1's only image, {1, 0},
        // and index 5 is page 2's second, {2, 1}.
        Presentation p = presentation("/talks/a.pptx", 3, 1, 2);
        assertEquals(6, p.sizeFull());
        int[][] expected = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {2, 0}, {2, 1}};
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], p.getIndizesFromGalleryIndex(i));
        }
    }

    @Test
    public void steppingSendsNextForAnimationsAndPageForANewPage() throws Exception {
        Presentation p = presentation("/talks/a.pptx", 3, 1, 2);
        p.start();
        assertSent(6532);
        assertFalse(p.goToPage(1));
        assertFalse(p.goToPage(2));
        assertSent(1489, 1489);
        // Index 3 is on page 1, so a 4732 with page number 1 is sent and true is returned.
        assertTrue(p.goToPage(3));
        assertSent(4732, 1);
        assertTrue(p.goToPage(2));
        assertSent(2548);
        assertEquals(2, p.getCurrentAnimation());
        // Index 5 is page 2's second image: the page is set to 2, then one next reaches its second
        // image.
        assertTrue(p.goToPage(5));
        assertSent(4732, 2, 1489);
        // Staying on the current index returns false and sends nothing, as the next assertSent
        // shows.
        assertFalse(p.goToPage(5));
        // One step onto a page played before opens it at its first image.
        assertTrue(p.goToPage(3));
        assertTrue(p.goToPage(4));
        assertFalse(p.goToPage(5));
        assertSent(4732, 1, 4732, 2, 1489);
        p.stop();
        assertSent(6749);
    }

    private static Object field(String name) throws Exception {
        Field field = SocketMgr.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(SocketMgr.getInstance());
    }

    @Test
    public void aStartSendsTheTimeGapsWholeBeforeTheNextKeepAlive() throws Exception {
        AsyncTaskExecutionHelper.executeParallel(new StartPresentationTask(null, presentation("/talks/a.pptx", 1)));
        assertEquals(1127, fromApp.readInt());
        CountDownLatch hold = new CountDownLatch(1);
        ((ExecutorService) field("executor")).execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        pcSide.getOutputStream().write(1);
        // Either the tester is waiting or it has already written, so it has made its keep-alive
        // attempt while the executor is held.
        Robo.waitUntil("the socket tester went on and tried its keep-alive", () -> {
            try {
                Thread tester = (Thread) field("socketTester");
                return tester != null && (tester.getState() == Thread.State.WAITING || fromApp.available() > 0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        hold.countDown();
        assertEquals(1000, fromApp.readInt());
        assertEquals(1000L, fromApp.readLong());
        assertEquals(0L, fromApp.readLong());
        assertEquals(6532, fromApp.readInt());
    }

    @Test
    public void goingBackReplaysTheAnimationsButOdpOpensTheLastOne() throws Exception {
        Presentation pptx = presentation("C:\\talks\\a.pptx", 3, 1, 2);
        pptx.start();
        // Unlike the earlier test, page 0's later images were never shown before this jump back.
        pptx.goToPage(3);
        pptx.goToPage(2);
        // The pptx sends a previous, then two nexts to reach index 2.
        assertSent(6532, 4732, 1, 2548, 1489, 1489);

        Presentation odp = presentation("/talks/a.odp", 3, 1, 2);
        odp.start();
        odp.goToPage(3);
        odp.goToPage(2);
        // The odp sends only the previous and still ends on page 0, animation 2.
        assertSent(6532, 4732, 1, 2548);
        assertEquals(0, odp.getCurrentPage());
        assertEquals(2, odp.getCurrentAnimation());
    }

    @Test
    public void goingBackFromAnAutoPlayPageSetsThePageAgain() throws Exception {
        Presentation p = presentation("/talks/a.pptx", 3, 1, 2);
        p.getPage(1).setAutoPlay(true);
        p.start();
        p.goToPage(3);
        p.goToPage(2);
        // After the same replay as the plain pptx, the auto-play page adds a 4732 with page 0.
        assertSent(6532, 4732, 1, 2548, 1489, 1489, 4732, 0);
    }

    @Test
    public void notesDropEmptyEntries() {
        assertEquals(0, new Page(0).getNotes().length);
        // Null and empty notes are dropped, the rest keep their order, and setNotes returns the
        // page for chaining.
        assertArrayEquals(new String[]{"a", "b"}, new Page(0).setNotes("a", null, "", "b").getNotes());
    }

    @Test
    public void fileNamesComeFromEitherPathSeparator() {
        // No page counts are given, so this presentation has no pages; only the path is tested.
        Presentation windows = presentation("C:\\talks\\Demo.final.pptx");
        // The name without suffix ends at the first dot, and the suffix is everything after it.
        assertEquals("Demo", windows.getPcFileName(false));
        assertEquals("Demo.final.pptx", windows.getPcFileName(true));
        assertEquals("final.pptx", windows.getPcFileNameSuffix());
        assertTrue(windows.isPptx());
        Presentation unix = presentation("/home/me/talk.odp");
        assertEquals("talk", unix.getPcFileName(false));
        assertTrue(unix.isOdp());
        // A path with no separator at all is taken whole as the name.
        assertEquals("slides", presentation("slides.ppt").getPcFileName(false));
    }

    @Test
    public void theBigGalleryPlaysAnAutoPlayVideoOnlyWhenSteppedOnto() {
        Presentation p = presentation("/talks/a.pptx", 1, 1, 1);
        p.getPage(1).setVideo(true).setAutoPlay(true);
        p.getPage(2).setVideo(true);
        ImageAdapter big = new ImageAdapter(p, ImageAdapter.GallerySize.BIG, 0);
        big.setSelection(0);
        // Moving forward onto the auto-play video page starts it.
        big.setSelection(1);
        assertTrue(p.isVideoPlaying(1));
        big.setSelection(2);
        assertFalse(p.isVideoPlaying(2));
        // Coming back to it from page 2 leaves it paused.
        big.setSelection(1);
        assertFalse(p.isVideoPlaying(1));

        big.reset();
        p.setVideoPlaying(1, true);
        // After reset, selecting the page directly pauses a video marked as playing.
        big.setSelection(1);
        assertFalse(p.isVideoPlaying(1));

        ImageAdapter small = new ImageAdapter(p, ImageAdapter.GallerySize.SMALL, 0);
        p.setVideoPlaying(1, true);
        small.setSelection(0);
        // In this sequence the small gallery leaves the video state as it was set.
        small.setSelection(1);
        assertTrue(p.isVideoPlaying(1));
    }
}
