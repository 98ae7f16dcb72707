/*
 * Renders RNDiaryBackground into a 300x400 bitmap with native graphics at xhdpi, where 1 dp is 2
 * px, and compares every pixel with the expected dotted lines. Setting lineHeight to 0 must leave
 * the bitmap empty. The view comes from the package's first view manager, so its props are applied
 * as they would be from JS.
 */
package vn.renvovio.withlove;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The diary background draws dotted lines lineHeight dp apart in its colour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class RNDiaryBackgroundTest {

    private static Bitmap draw(RNDiaryBackground view) {
        // The view needs a size before draw can lay out its lines.
        view.layout(0, 0, 300, 400);
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void drawsDottedLinesLineHeightDpApartAcrossTheWidth() {
        Application app = RuntimeEnvironment.getApplication();
        JsSide js = new JsSide(app);
        ViewManager<RNDiaryBackground, ?> manager =
                new CustomReactPackage(app).createViewManagers(js).get(0);
        // The colour is passed as a double of the int 0xFF3366CC, the way JS numbers arrive.
        RNDiaryBackground view = manager.createView(1, new ThemedReactContext(js, app),
                new ReactStylesDiffMap(JavaOnlyMap.of("color", (double) 0xFF3366CC, "lineHeight", 20.0)),
                null, null);

        // xhdpi: 20dp is 40px, the stroke 2px over rows 39 and 40, dots 2px on and 8px off
        Bitmap bitmap = draw(view);
        for (int y = 0; y < 400; y++) {
            // Lines sit every 40 px from 40 to 360, and each 2 px stroke covers rows y-1 and y, so
            // the line at 40 fills rows 39 and 40. No line is drawn at the bottom edge 400, so row
            // 399 stays clear.
            boolean onLine = y >= 39 && y <= 360 && (y % 40 == 39 || y % 40 == 0);
            for (int x = 0; x < 300; x++) {
                // Dots begin at x = 0, with 2 px drawn in every 10 px.
                int expected = onLine && x % 10 < 2 ? 0xFF3366CC : Color.TRANSPARENT;
                assertEquals("pixel " + x + "," + y, expected, bitmap.getPixel(x, y));
            }
        }

        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("lineHeight", 0.0)));
        bitmap = draw(view);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 300; x++) {
                assertEquals(Color.TRANSPARENT, bitmap.getPixel(x, y));
            }
        }
    }
}
