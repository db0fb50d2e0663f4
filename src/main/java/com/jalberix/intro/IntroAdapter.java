/*
 * Builds one pager page per image: a centred column with a square WebView showing an SVG asset as
 * a CSS background, a title and a body text. All pages are built once in the constructor and kept
 * in views, so instantiateItem and destroyItem just attach and detach the same instances. Images
 * load only on demand. load fills one page and, 50 ms later, blanks its neighbours, while
 * stopLoading pauses a page. IntroView calls stopLoading on the old page before load on the new
 * one.
 */
package com.jalberix.intro;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IntroAdapter extends PagerAdapter {

    private static final String BASE_URL = "file:///android_asset/";
    /**
     * For an svg entry page.svg, the div background becomes url(page.svg), resolved against
     * BASE_URL and drawn once, centred, over a div covering the whole body.
     */
    private static final String WRAPPER = "<html><body><div style=\"margin:0; padding:0; top:0; bottom:0; left:0; right:0; position:absolute; background:url(%s) no-repeat center;\"/></body></html>";
    /**
     * One root FrameLayout per position, reused whenever the pager shows that page.
     */
    private ViewGroup[] views;
    private String[] svg;
    private int textColor = Color.BLACK;
    private Context context;

    /**
     * titles and bodies need at least svg.length entries or the loop throws; textColor is set
     * first because create reads it.
     */
    public IntroAdapter(Context context, String[] svg, String[] titles, String[] bodies, int textColor) {
        this.textColor = textColor;
        this.context = context;
        this.svg = svg;
        views = new ViewGroup[svg.length];
        for (int i = 0; i < this.svg.length; i++) {
            views[i] = create(titles[i], bodies[i]);
        }
    }

    /**
     * Only stored; pages already built in the constructor keep their color.
     */
    public void setTextColor(int color) {
        this.textColor = color;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // The view itself is the page key, which isViewFromObject compares by identity.
        View v = views[position];
        collection.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView(views[position]);
    }

    private ViewGroup create(String titleText, String bodyText) {
        // One size serves as the WebView's width and height and as the width of both text views.
        int viewSize = getWebViewSize();
        FrameLayout root = new FrameLayout(context);
        LinearLayout centerContainer = new LinearLayout(context);
        centerContainer.setOrientation(LinearLayout.VERTICAL);
        centerContainer.setGravity(Gravity.CENTER);
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The value has zero alpha, so the WebView is transparent behind the image.
        webView.setBackgroundColor(0x000000);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        centerContainer.addView(webView, viewSize, viewSize);

        webView.setScrollContainer(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Swallow move events so the image cannot be scrolled
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        TextView title = new TextView(context);
        title.setText(titleText);
        title.setTextColor(textColor);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.getResources().getDisplayMetrics());
        title.setPadding(0, padding, 0, padding);
        centerContainer.addView(title, viewSize, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView body = new TextView(context);
        body.setText(bodyText);
        body.setTextColor(textColor);
        body.setGravity(Gravity.CENTER);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        centerContainer.addView(body, viewSize, ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER;
        root.addView(centerContainer, lParams);
        return root;
    }

    /**
     * Resumes the page's WebView, undoing stopLoading's onPause, and loads WRAPPER for its image
     * after clearing the cache. The no-argument Handler binds to the calling thread's Looper, so
     * this must run on a thread that has one, such as the UI thread.
     */
    public void load(final int position) {
        String html = String.format(WRAPPER, svg[position]);
        WebView webView = getWebView(position);
        webView.clearCache(true);
        webView.onResume();
        webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null);
        // After 50 ms, the pages on either side are set to about:blank.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearNearestWebView(position);
            }
        }, 50);
    }

    public void stopLoading(int position) {
        WebView webView = getWebView(position);
        webView.stopLoading();
        webView.onPause();
        webView.destroyDrawingCache();
    }

    private int getWebViewSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int minSize = Math.min(width, height);

        // Example: 1080 x 1920 in portrait gives a minimum of 1080, times 0.7 = 756 px; in
        // landscape the factor is 0.48, giving 518 px.
        return (int) (minSize * (isPortrait(context) ? 0.7f : 0.48f));
    }

    // Blanks the pages next to the given one
    private void clearNearestWebView(int position) {
        if (position == 0) {
            // A single page has no neighbour, so nothing is cleared.
            if (views.length > 1) {
                getWebView(position + 1).loadUrl("about:blank");
            }
        } else if (position == views.length - 1) {
            getWebView(position - 1).loadUrl("about:blank");
        } else {
            getWebView(position + 1).loadUrl("about:blank");
            getWebView(position - 1).loadUrl("about:blank");
        }
    }

    private WebView getWebView(int position) {
        // views[position] is the FrameLayout, its child 0 is the centred LinearLayout, and that
        // layout's child 0 is the WebView, because create adds each of them first; reordering
        // create breaks this cast.
        return (WebView) ((ViewGroup) views[position].getChildAt(0)).getChildAt(0);
    }

    @Override
    public int getCount() {
        return svg.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private boolean isPortrait(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        return false;
    }
}
