package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ImageDetailActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ImageGridFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ImagesScreen;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gallery lists the server's images, loads them, and a tap opens the image's detail page, which shows it. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void galleryShowsImagesAndOpensDetail() {
        HomeScreen home = (HomeScreen) app.startHome();
        Intent intent = app.openModule(home, "Photos");
        assertEquals(ImagesScreen.class.getName(), intent.getComponent().getClassName());
        ImagesScreen screen = app.start(intent);

        GridView grid = screen.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        ImageView first = (ImageView) grid.getAdapter().getView(0, null, grid);
        assertEquals("Library at dusk", first.getContentDescription());
        app.runTasks();
        Drawable shown = first.getDrawable();
        if (shown instanceof TransitionDrawable) {
            shown = ((TransitionDrawable) shown).getDrawable(1);
        }
        assertTrue(String.valueOf(shown), shown instanceof BitmapDrawable
                && ((BitmapDrawable) shown).getBitmap().getWidth() > 0);

        View second = grid.getAdapter().getView(1, null, grid);
        grid.performItemClick(second, 1, 1);
        Intent detail = app.nextStarted(screen);
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("com.dub.app.index", -1));
        ImageDetailActivity page = app.start(detail);
        TextView title = app.findText(page.getWindow().getDecorView(), "The Quad");
        // the page's image is drawn: its bitmap scaled to fit the view (a finite, positive scale)
        ImageView image = ((View) title.getParent()).findViewById(R.id.imageView);
        app.runTasks();
        assertTrue(String.valueOf(image.getDrawable()), image.getDrawable().getIntrinsicWidth() > 0);
        float[] matrix = new float[9];
        image.getImageMatrix().getValues(matrix);
        assertTrue(Arrays.toString(matrix), matrix[Matrix.MSCALE_X] > 0 && Float.isFinite(matrix[Matrix.MTRANS_X])
                && Float.isFinite(matrix[Matrix.MTRANS_Y]));
    }

    /**
     * The gallery's loader keeps the images it downloaded when its cache is flushed (the detail
     * page shows the image without a new download), and drops them when its cache is cleared (the
     * grid downloads the image again).
     */
    @Test
    public void flushKeepsDownloadedImagesAndClearDropsThem() {
        ImagesScreen screen = app.start(app.openModule((HomeScreen) app.startHome(), "Photos"));
        GridView grid = screen.findViewById(R.id.gridView);
        View first = grid.getAdapter().getView(0, null, grid);
        app.runTasks();
        assertEquals(1, app.server().getRequests("/images/library.png").size());

        ImageGridFragment.imageLoader.flushCacheAsync();
        app.runTasks();
        grid.performItemClick(first, 0, 0);
        app.start(app.nextStarted(screen));
        assertEquals(1, app.server().getRequests("/images/library.png").size());

        ImageGridFragment.imageLoader.clearCacheAsync();
        app.runTasks();
        grid.getAdapter().getView(0, null, grid);
        app.runTasks();
        assertEquals(2, app.server().getRequests("/images/library.png").size());
    }

    /**
     * Clearing the gallery loader's cache after it was closed leaves the loader working: the grid
     * still shows the image (its disk level, not open, is not waited for).
     */
    @Test
    public void clearAfterCloseStillLoadsImages() {
        ImagesScreen screen = app.start(app.openModule((HomeScreen) app.startHome(), "Photos"));
        GridView grid = screen.findViewById(R.id.gridView);
        grid.getAdapter().getView(0, null, grid);
        app.runTasks();

        ImageGridFragment.imageLoader.closeCacheAsync();
        app.runTasks();
        ImageGridFragment.imageLoader.clearCacheAsync();
        app.runTasks();
        ImageView first = (ImageView) grid.getAdapter().getView(0, null, grid);
        app.runTasks();
        Drawable shown = first.getDrawable();
        assertTrue(String.valueOf(shown), shown instanceof TransitionDrawable);
    }
}
