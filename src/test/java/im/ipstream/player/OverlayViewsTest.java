/*
 * Checks where the overlay places the video surface and the OSD text views in the activity's
 * content root. assertSurface takes the root's first child as the surface and compares its layout
 * margins and size in pixels. findText locates OSD lines by their text.
 */
package im.ipstream.player;

import static org.junit.Assert.assertEquals;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * xhdpi sets the display density to 2.
 */
@Config(qualifiers = "xhdpi")
public class OverlayViewsTest extends AppTestBase {

    private ViewGroup root() {
        return activity.findViewById(android.R.id.content);
    }

    private void assertSurface(int x, int y, int w, int h) {
        // The surface is expected to be the first child of the content root.
        SurfaceView surface = (SurfaceView) root().getChildAt(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
        assertEquals("x", x, lp.leftMargin);
        assertEquals("y", y, lp.topMargin);
        assertEquals("w", w, lp.width);
        assertEquals("h", h, lp.height);
    }

    @Test
    public void resizeFullscreenAndAspectRatioPlaceTheSurface() throws Exception {
        page.data("resize", "{\"x\":10,\"y\":20,\"w\":160,\"h\":90}");
        // Density 2: dp become twice as many pixels.
        assertSurface(20, 40, 320, 180);

        page.data("setFullscreen", "{\"fullscreen\":true}");
        int width = root().getWidth();
        int height = root().getHeight();
        // Fullscreen fits 16:9 to the full width and centres it vertically. For a width of 1000,
        // 1000 * 9 / 16 = 562.5, which rounds to 563, and the top margin is (height - 563) / 2.
        int fitHeight = Math.round(width * 9f / 16f);
        assertSurface(0, (height - fitHeight) / 2, width, fitHeight);

        page.data("setAspectRatio", "{\"mode\":\"4:3\"}");
        // The 4:3 mode uses width * 3 / 4, so a width of 1000 gives a height of 750, centred the
        // same way.
        int fit43 = Math.round(width * 3f / 4f);
        assertSurface(0, (height - fit43) / 2, width, fit43);

        page.data("setFullscreen", "{\"fullscreen\":false}");
        // Leaving fullscreen restores the last resize window, so that window is remembered across
        // fullscreen.
        assertSurface(20, 40, 320, 180);
    }

    /**
     * Searches depth first and returns the first TextView whose text equals the string, or null
     * when none matches.
     */
    private TextView findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) return (TextView) child;
            if (child instanceof ViewGroup) {
                TextView found = findText((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void osdShowsThreeLinesAndHidesAfterFiveSeconds() throws Exception {
        page.data("showOsd", "{\"channelName\":\"News 24\",\"programTitle\":\"Evening\",\"statsText\":\"1080p\"}");
        // The OSD container is taken to be the parent of the channel name view.
        View osd = (View) findText(root(), "News 24").getParent();
        assertEquals(View.VISIBLE, osd.getVisibility());
        assertEquals(View.VISIBLE, findText(root(), "Evening").getVisibility());
        assertEquals(View.VISIBLE, findText(root(), "1080p").getVisibility());
        page.idle(Duration.ofMillis(4000));
        // The OSD is still shown at 4 s and gone by 5.5 s, which puts the hide timer between the
        // two.
        assertEquals(View.VISIBLE, osd.getVisibility());
        page.idle(Duration.ofMillis(1500));
        assertEquals(View.GONE, osd.getVisibility());

        // The program and stats fields may be left out, and hideOsd hides the OSD at once.
        page.data("showOsd", "{\"channelName\":\"News 24\"}");
        assertEquals(View.VISIBLE, osd.getVisibility());
        page.data("hideOsd", "{}");
        assertEquals(View.GONE, osd.getVisibility());
    }
}
