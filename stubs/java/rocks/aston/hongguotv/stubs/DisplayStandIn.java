package rocks.aston.hongguotv.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's display, as two Robolectric shadows that a test or the start enables
 * with {@code @Config(shadows = {DisplayStandIn.SurfaceViewShadow.class,
 * DisplayStandIn.WebViewShadow.class})}. Robolectric has no display: a SurfaceView's holder has no
 * surface, and a WebView stays 0x0 because its (absent) renderer would size it. With these, the
 * holder has a real Surface over a SurfaceTexture (over an ImageReader under native graphics, where
 * a SurfaceTexture's surface is not valid) with a frame the size of the view, so a player draws
 * frames into it and PixelCopy can copy the view; and a WebView takes the size its parent gives.
 */
public final class DisplayStandIn {
    @Implements(SurfaceView.class)
    public static class SurfaceViewShadow extends ShadowSurfaceView {
        @RealObject private SurfaceView view;
        private Surface surface;
        private ImageReader reader;

        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                if (surface == null) surface = new Surface(new SurfaceTexture(0));
                if (!surface.isValid() && reader == null) {
                    reader = ImageReader.newInstance(1920, 1080, PixelFormat.RGBA_8888, 2);
                    surface = reader.getSurface();
                }
                return surface;
            }

            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, view.getWidth(), view.getHeight());
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Implements(WebView.class)
    public static class WebViewShadow extends ShadowWebView {
        @RealObject private WebView web;

        // A WebView leaves measuring to its renderer; here it takes the size offered.
        @Implementation
        protected void onMeasure(int width, int height) {
            ReflectionHelpers.callInstanceMethod(View.class, web, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.MeasureSpec.getSize(width)),
                    ClassParameter.from(int.class, View.MeasureSpec.getSize(height)));
        }

        // A WebView also leaves its frame to the renderer; here View's own setFrame applies.
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewFrame.class, web).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    private DisplayStandIn() {
    }
}
