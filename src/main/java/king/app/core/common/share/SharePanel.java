package king.app.core.common.share;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares an invitation. The caller joins the link, title and description into the content;
 * collapse() hands that text, under the title, to the system's share sheet, where the user picks
 * the app (WeChat, QQ, ...) to send it with.
 */
public class SharePanel {
    private final Activity activity;
    private final String title;
    private final String content;

    public SharePanel(Activity activity, String title, String description, String url, String imageUrl, String content) {
        this.activity = activity;
        this.title = title;
        this.content = content;
    }

    public void collapse() {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(send, title));
    }
}
