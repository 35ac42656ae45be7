// Stand-in for the video player's JzvdStd (a modified build no registry serves): the player view with
// a thumbnail, shown until playback starts, and three share buttons that call ShareOptionClickLister.
package cn.jzvd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class JzvdStd extends Jzvd {
    public interface ShareOptionClickLister {
        void onInstagramClick();

        void onWhatsAppClick();

        void onFacebookClick();
    }

    public final ImageView thumbImageView;
    private ShareOptionClickLister shareListener;

    public JzvdStd(Context context) {
        this(context, null);
    }

    /**
     * Only a thumbnail and a share bar are built here; the library's JzvdStd inflates a layout
     * with a play button, seek bar, title and other controls.
     */
    public JzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout shareBar = new LinearLayout(context);
        addShareButton(shareBar, "Instagram", v -> { if (shareListener != null) shareListener.onInstagramClick(); });
        addShareButton(shareBar, "WhatsApp", v -> { if (shareListener != null) shareListener.onWhatsAppClick(); });
        addShareButton(shareBar, "Facebook", v -> { if (shareListener != null) shareListener.onFacebookClick(); });
        addView(shareBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    private static void addShareButton(LinearLayout bar, String word, View.OnClickListener listener) {
        TextView button = new TextView(bar.getContext());
        int pad = (int) (6 * bar.getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
        button.setTextColor(0xFFFFFFFF);
        button.setText(word);
        button.setOnClickListener(listener);
        bar.addView(button);
    }

    public void setOnShareCliclLister(ShareOptionClickLister listener) {
        shareListener = listener;
    }

    @Override
    protected void onStarted() {
        thumbImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onReleased() {
        thumbImageView.setVisibility(View.VISIBLE);
    }
}
