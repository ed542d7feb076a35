/*
 * Lists the session's notifications with their text, an image and a coarse "time ago" label.
 * Starting the fragment records a page view and asks the API client to load notifications. Rows
 * whose code is not INVALID are clickable: clicking one hands the code and text to the
 * application's push-navigation routine. Consumed and unconsumed notifications get different
 * backgrounds.
 */
package ch.miveno.android.fragment.notification;

import android.os.Bundle;
import android.view.View;

import ch.miveno.android.R;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Notification;

import java.util.Collection;

import org.holoeverywhere.widget.TextView;

public class NotificationsFragment extends BaseListFragment.Simple<Notification> {
    public static final long MILLIS_PER_HOUR = 60 * 60 * 1000;
    /**
     * 24 × 3,600,000 = 86,400,000 ms.
     */
    public static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

    public NotificationsFragment() {
        super(R.layout.fragment_list_light,
              R.layout.listitem_notification,
              android.R.id.text1,
              Notification.class);
    }

    @Override
    protected Collection<? extends Notification> getValues() {
        return m_app.getSession().getAllNotifications();
    }

    @Override
    public void onStart() {
        super.onStart();
        trackPageView("/notifications");
        // The list first shows whatever the session already holds, before the load completes.
        m_app.getApiClient().loadNotifications();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_emptyText.setText(R.string.msg_empty_notifications);
        m_emptyTextSub.setVisibility(View.GONE);
    }

    @Override
    protected void updateListItem(View convertView, final Notification item, boolean isSelected) {
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getText());

        // Ages are floored to whole units. For example, a diff of 5,400,000 ms (1.5 h) shows as 1
        // hour, and 30 hours shows as 1 day. Anything under an hour, including a timestamp in the
        // future, shows as "now".
        long diff = System.currentTimeMillis() - item.getTimeCreated().getTime();
        String timeAgoText;

        if (diff < MILLIS_PER_HOUR) {
            timeAgoText = getString(R.string.time_now);
        } else if (diff < MILLIS_PER_DAY) {
            final int hours = (int) (diff / MILLIS_PER_HOUR);
            timeAgoText = getResources().getQuantityString(R.plurals.time_ago_hours,
                                                           hours,
                                                           hours);
        } else {
            final int days = (int) (diff / MILLIS_PER_DAY);
            timeAgoText = getResources().getQuantityString(R.plurals.time_ago_days, days, days);
        }

        ((android.widget.TextView) convertView.findViewById(android.R.id.text2)).setText(timeAgoText);

        NetworkImageView image = (NetworkImageView) convertView.findViewById(R.id.image);
        image.setApp(getApplication());
        image.setImage(item.getImage());

        // Rows are recycled, so both branches set the listener and background explicitly.
        // Otherwise an INVALID row could keep a previous row's click handler.
        if (item.getCode() != Notification.MessageCode.INVALID) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNotificationClicked(item);
                }
            });

            convertView.setBackgroundResource(item.isConsumed()
                                              ? R.drawable.list_selector
                                              : R.drawable.list_selector_grey);
        } else {
            convertView.setBackgroundColor(getResources().getColor(R.color.white));
            convertView.setOnClickListener(null);
        }
    }

    private void onNotificationClicked(Notification notification) {
        m_app.navigateFromPush(getActivityAs(NavigationDrawerActivity.class),
                               notification.getCode(),
                               notification.getText());
    }
}
