/*
 * Vertical container whose two children are resized by setMode to switch between the normal,
 * minimized and full layouts. The video child's height from the layout file is the reference for
 * every mode. dismissView hides the panel and then runs the onDismiss hook the caller supplied.
 */
package mitetec.botubes.Player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The player panel: the video on top (child 0), the detail list below (child 1). VISIBLE while
 * open, INVISIBLE once dismissed. Minimized, it shrinks to a strip with the video only; full, the
 * video fills the panel (landscape).
 */
public class YouTubeLayout extends LinearLayout {

    public Runnable onDismiss;
    public boolean minimized = false;
    private int playerHeight;

    public YouTubeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Read once after inflation and kept, because setMode overwrites the child's height and
        // would otherwise lose the original. The layout file must give the video child a fixed
        // height for the halving below to mean anything.
        playerHeight = getChildAt(0).getLayoutParams().height;
    }

    public void setMode(boolean minimized, boolean full) {
        this.minimized = minimized;
        getLayoutParams().height = minimized ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        // Minimized halves the original height, full fills the panel, and normal restores the
        // original. Minimized wins when both flags are true.
        getChildAt(0).getLayoutParams().height = minimized ? playerHeight / 2 : full ? LayoutParams.MATCH_PARENT : playerHeight;
        getChildAt(1).setVisibility(minimized || full ? GONE : VISIBLE);
        requestLayout();
    }

    /**
     * Closes the panel; onDismiss then stops the video and pauses the speaker.
     */
    public void dismissView() {
        // INVISIBLE hides the panel but keeps its space in layout, unlike GONE.
        setVisibility(INVISIBLE);
        if (onDismiss != null) onDismiss.run();
    }
}
