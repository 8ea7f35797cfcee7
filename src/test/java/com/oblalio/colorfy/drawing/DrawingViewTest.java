/*
 * Drives DrawingView on the small ring painting through synthetic touches, undo and save. It
 * checks the results three ways: the GameListener events collected in events, the region colours
 * in the painting's PaintHistory file, and the PNG that ImageSaver writes and BitmapFactory reads
 * back. Touches go through tap, which turns painting pixels into view coordinates, and save idles
 * the main looper until the asynchronous capture answers. Reopening the same painting name checks
 * that fills and their undo persist, and the last test checks RegionMap's labelling directly.
 */
package com.oblalio.colorfy.drawing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;

import com.oblalio.colorfy.content.Painting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * painting_ring is a dark ring on white: three regions, the outside, the ring and the hole. The
 * view is 256x300, so the painting shows at scale 2, 22 pixels down: view (2x, 2y + 22) is
 * painting pixel (x, y).
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingViewTest {
    /**
     * Fully opaque ARGB values, so they compare equal to pixels read from the decoded PNG.
     */
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;
    private static final int WHITE = 0xffffffff;

    private Context context;
    /**
     * Filled by every listener that open creates; each test gets a new instance, so it starts
     * empty.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // save, reset and clearCache all go through the ImageSaver singleton, so it is set up
        // before each test.
        ImageSaver.init(context);
    }

    private Painting ring() {
        // An empty anonymous subclass; each call builds a new instance for the same painting name,
        // which is how reopening is simulated.
        return new Painting("painting_ring", context) {};
    }

    private DrawingView open(Painting painting) {
        DrawingView view = new DrawingView(context, painting, new GameListener() {
            public void onStep(int index) { events.add("step" + index); }
            public void onTouch() { events.add("touch"); }
            public void onComplete() { events.add("complete"); }
        });
        // Laying out at 256x300 gives the scale 2 and the 22-pixel offset described above.
        view.layout(0, 0, 256, 300);
        return view;
    }

    private static void tap(DrawingView view, int color, int x, int y) {
        view.setSelectedColor(color);
        // The +1 and +23 land inside the 2x2 view block for painting pixel (x, y); for example,
        // (64, 64) becomes view (129, 151).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2 * x + 1, 2 * y + 23, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2 * x + 1, 2 * y + 23, 0));
    }

    /** Saves, checks the answer, and returns the saved PNG decoded. */
    private Bitmap save(DrawingView view) throws InterruptedException {
        // Collects the two answers in the order they arrive.
        final List<Object> answers = new ArrayList<>();
        SaveCallback callback = new SaveCallback() {
            public void onSaved(CaptureResult result) { answers.add(result.getBitmap()); }
            public void onFailed() { answers.add("failed"); }
            public void onAlreadyRunning() { answers.add("running"); }
        };
        view.save(callback);
        // A second save while the first is still running must be answered with onAlreadyRunning.
        view.save(callback);
        // The capture answers through the main looper, so the loop idles the looper every 10 ms,
        // for up to about 5 seconds, until both answers are in.
        for (int i = 0; i < 500 && answers.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("running", answers.get(0));
        Bitmap captured = (Bitmap) answers.get(1);
        // The PNG on disk must show the same pixel as the bitmap handed to the callback.
        Bitmap saved = BitmapFactory.decodeFile(ImageSaver.getInstance().getFile("painting_ring", false).getPath());
        assertEquals(captured.getPixel(64, 64), saved.getPixel(64, 64));
        return saved;
    }

    @Test
    public void tapFillsOnlyTheTappedRegion() throws Exception {
        Painting painting = ring();
        DrawingView view = open(painting);
        tap(view, RED, 64, 64);

        // One tap reports the touch first, then a step with index 1.
        assertEquals(Arrays.asList("touch", "step1"), events);
        assertArrayEquals(new int[] {RED}, painting.getFile().getRegions());
        Bitmap saved = save(view);
        assertEquals(RED, saved.getPixel(64, 64));
        assertEquals(WHITE, saved.getPixel(0, 0));
        // Pixel (20, 64) is on the dark ring itself, which stays neither red nor white.
        assertNotEquals(RED, saved.getPixel(20, 64));
        assertNotEquals(WHITE, saved.getPixel(20, 64));
    }

    @Test
    public void undoTakesBackOnlyFillsThatExist() throws Exception {
        Painting painting = ring();
        DrawingView view = open(painting);
        // Undo with nothing filled does nothing; the size check below shows it wrote no record.
        view.undo();
        tap(view, RED, 64, 64);
        tap(view, BLUE, 0, 0);
        // Takes back only the blue fill of the outside and leaves the red one.
        view.undo();

        assertArrayEquals(new int[] {RED}, painting.getFile().getRegions());
        Bitmap saved = save(view);
        // palette count, 2 colours, 3 records of 16 bytes: the first undo recorded nothing
        assertEquals(4 + 8 + 48, painting.getFile().getSize());
        assertEquals(WHITE, saved.getPixel(0, 0));
        assertEquals(RED, saved.getPixel(64, 64));

        // The first undo removes the red fill and the second finds nothing left, so the following
        // blue fill is the only painted region.
        view.undo();
        view.undo();
        tap(view, BLUE, 0, 0);
        assertArrayEquals(new int[] {BLUE}, painting.getFile().getRegions());
    }

    @Test
    public void reopeningRestoresFillsAndTheirUndo() throws Exception {
        DrawingView view = open(ring());
        tap(view, RED, 64, 64);
        tap(view, BLUE, 0, 0);
        // This red fill goes over the blue outside, so the region has two records, while
        // getRegions gives each painted region once with its latest colour.
        tap(view, RED, 0, 0);
        save(view);

        // Reads the history file apart from any view, to check what save wrote.
        PaintHistory history = new PaintHistory("painting_ring");
        history.load(context);
        assertArrayEquals(new int[] {RED, RED}, history.getRegions());

        Painting reopened = ring();
        view = open(reopened);
        // The reopened view draws the stored fills, and undo still reaches past the reopen back to
        // the earlier blue.
        assertEquals(RED, save(view).getPixel(0, 0));
        view.undo();
        assertEquals(BLUE, save(view).getPixel(0, 0));
        // After the undo both regions are still painted, the outside now blue, so the count stays
        // 2.
        assertEquals(2, reopened.getFile().getPaintedCount());
    }

    @Test
    public void completeOnlyWhenTheLastUnpaintedRegionIsFilled() {
        DrawingView view = open(ring());
        tap(view, RED, 64, 64);
        // Filling an already painted region again does not move it toward completion.
        tap(view, RED, 64, 64);
        tap(view, BLUE, 20, 64);
        assertFalse(events.contains("complete"));
        tap(view, BLUE, 0, 0);
        assertEquals("complete", events.get(events.size() - 1));
        // Repainting a region after completion must not report complete a second time.
        tap(view, RED, 0, 0);
        assertEquals(1, events.stream().filter("complete"::equals).count());
    }

    @Test
    public void resetAndClearCacheDeleteTheRightFiles() throws Exception {
        Painting painting = ring();
        DrawingView view = open(painting);
        tap(view, RED, 64, 64);
        save(view);
        ImageSaver saver = ImageSaver.getInstance();
        // A shared image written by name: clearCache deletes it, while the saved painting stays.
        File share = saver.saveBitmap("sharingCFGFF1", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertTrue(saver.hasProgress(painting) && saver.hasSavedImage(painting) && share.exists());

        saver.clearCache();
        assertFalse(share.exists());
        assertTrue(saver.hasSavedImage(painting));

        // reset removes both the progress and the saved image, and the history file is emptied, so
        // a new Painting reads size 0.
        saver.reset(painting, context);
        assertFalse(saver.hasProgress(painting) || saver.hasSavedImage(painting));
        assertEquals(0, ring().getFile().getSize());
    }

    @Test
    public void regionsAreFourConnectedWithinRows() {
        // Diagonal neighbours (also next to each other in the array across the row end) stay apart.
        RegionMap checker = new RegionMap(new int[] {RED, BLUE, BLUE, RED}, 2, 2);
        // Four one-pixel regions: the two reds at (0,0) and (1,1) touch only at a corner.
        assertEquals(4, checker.colors.length);
        // A U shape is one region even though its arms are apart in the first row.
        RegionMap u = new RegionMap(new int[] {RED, BLUE, RED, RED, BLUE, RED, RED, RED, RED}, 3, 3);
        // Labels follow first appearance in row order, so the red arms and base form region 0 and
        // the blue middle column region 1.
        assertArrayEquals(new int[] {RED, BLUE}, u.colors);
        assertEquals(0, u.regionAt(2, 0));
        // x = 3 is outside the 3-wide map, so the result is -1.
        assertEquals(-1, u.regionAt(3, 0));
    }
}
