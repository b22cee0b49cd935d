/*
 * Stand-in for the support library's NotificationCompat, which no registry reachable here serves:
 * only the Builder members that PlayerService calls, handing on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;
        private RemoteViews contentView;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setCustomContentView(RemoteViews contentView) {
            this.contentView = contentView;
            // Calls the platform method, present from API 24 only; the support library's Builder
            // also sets the custom view on older releases.
            builder.setCustomContentView(contentView);
            return this;
        }

        public RemoteViews getContentView() {
            return contentView;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
