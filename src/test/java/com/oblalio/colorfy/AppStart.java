package com.oblalio.colorfy;

import com.colorfy.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: MainActivity under Robolectric, its host here, goes from the
 * title screen through a gallery to colouring and sharing, printing what each screen shows.
 * The default test run leaves it out: bash stubs/with-stand-ins.sh mvn -B test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        print(app, "start");
        app.click(app.screen().getView());
        print(app, "tap the title");
        app.click(app.screen().getView().findViewById(R.id.gallery_selection_item_image_container));
        print(app, "tap the first gallery");
        app.click(app.screen().getView().findViewById(R.id.painting_selection_item_image_container));
        print(app, "tap the first painting");
        PaintingFragment painting = (PaintingFragment) app.screen();
        app.tap(painting.drawingView);
        print(app, "tap the painting (regions painted: " + painting.painting.getFile().getPaintedCount() + ")");
        app.click(R.id.painting_fragment_share_image);
        app.waitFor(() -> app.screen() instanceof SharePaintingFragment);
        print(app, "tap share");
        app.click(R.id.LaterText);
        print(app, "tap back");
        for (int i = 0; i < 3; i++) {
            app.activity.onBackPressed();
            app.idle();
        }
        print(app, "press Back three times");
        app.controller.pause().stop().destroy();
    }

    private static void print(AppDriver app, String step) {
        System.out.println("== " + step + ": " + app.show());
    }
}
