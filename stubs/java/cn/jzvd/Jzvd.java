// Stand-in for the video player's Jzvd (a modified build no registry serves): one player plays at a
// time, through the media interface set with setMediaInterface.
package cn.jzvd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

public abstract class Jzvd extends FrameLayout {
    private static JZMediaInterface mediaInterface;
    private static Jzvd current;
    public final TextureView textureView;
    public String url;
    public int mediaType;

    public Jzvd(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // a tap pauses or resumes this player, or starts it when another one (or none) is playing
        setOnClickListener(v -> {
            if (current != this) startVideo();
            else if (mediaInterface.isPlaying()) mediaInterface.pause();
            else mediaInterface.start();
        });
    }

    public static void setMediaInterface(JZMediaInterface mediaInterface) {
        Jzvd.mediaInterface = mediaInterface;
    }

    public static void releaseAllVideos() {
        if (current == null) return;
        Jzvd released = current;
        current = null;
        mediaInterface.release();
        released.onReleased();
    }

    public static void goOnPlayOnPause() {
        if (current != null) mediaInterface.pause();
    }

    /**
     * title and screen are ignored here, while the library's setUp shows the title and uses screen
     * to choose its normal or fullscreen layout.
     */
    public void setUp(int mediaType, String url, String title, int screen) {
        if (current == this) releaseAllVideos();
        this.mediaType = mediaType;
        this.url = url;
    }

    public void startVideo() {
        releaseAllVideos();
        current = this;
        onStarted();
        mediaInterface.prepare(this);
        mediaInterface.start();
    }

    protected abstract void onStarted();

    protected abstract void onReleased();
}
