/*
 * Exposes RNDiaryBackground to JavaScript under the name "RNDiaryBackground", creating one view
 * per instance and forwarding the color and lineHeight props to its setters.
 */
package vn.renvovio.withlove;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RNDiaryBackgroundManager extends SimpleViewManager<RNDiaryBackground> {

    public static final String REACT_CLASS = "RNDiaryBackground";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public RNDiaryBackground createViewInstance(ThemedReactContext context) {
        return new RNDiaryBackground(context);
    }

    @ReactProp(name = "color")
    public void setColor(RNDiaryBackground instance, int color) {
        instance.setColor(color);
    }

    /**
     * lineHeight is in dp; the view rebuilds its path at once.
     */
    @ReactProp(name = "lineHeight")
    public void setLineHeight(RNDiaryBackground instance, float height) {
        instance.setLineHeight(height);
    }
}
