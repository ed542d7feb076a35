/*
 * A navigation drawer entry built by the XML inflater: the inflater calls init with the element's
 * attributes and addChild for each nested element. Nested NavigationItem children become sub-items
 * of a group. onSelected lets an entry handle a click itself, and returning false makes the drawer
 * open the entry's fragment instead. setBadge fills the entry's counter view. The nested
 * subclasses override one of these: logout confirmation, session notification counts or card
 * counters, all reached through the application resolved from the init context.
 */
package ch.miveno.android.fragment.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.AttributeResources;
import ch.miveno.android.MivenoApplication;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.util.xml.XmlItem;
import ch.miveno.android.util.xml.XmlParent;
import ch.miveno.entities.Notification;

import java.util.ArrayList;
import java.util.List;

public class NavigationItem implements XmlItem, XmlParent<Object> {

    private int m_titleId;
    private int m_textId;
    private String m_fragmentClassName;
    private Type m_type = Type.MAIN;
    private int m_iconId;
    private int m_layoutId;
    private Context m_context;
    /**
     * Every inflated child in insertion order, of any type.
     */
    private List<Object> m_children;
    /**
     * Cache for getSubItems, filled on its first call.
     */
    private List<NavigationItem> m_subItems;
    private boolean m_clickable = true;
    private AnonymousAvailability m_anonymousAvailability = AnonymousAvailability.AVAILABLE;

    public static interface NavigationFragment {

        void initFrom(NavigationItem navigationItem);
    }

    /**
     * Assigned from list positions by NavigationDrawerFragment.getNavigationItems, not read from
     * XML.
     */
    public transient long id;

    public NavigationItem() {

        m_children = new ArrayList<>();
    }

    @Override
    public void addChild(Object child) {
        m_children.add(child);
    }

    /**
     * Keeps children of the given runtime type in order and returns a new list each call.
     */
    public <T extends Object> List<T> getAllChildren(Class<T> c) {

        List<T> children = new ArrayList<>();
        for (Object child : getChildren()) {
            if (c.isInstance(child)) {
                children.add(c.cast(child));
            }
        }

        return children;
    }

    public AnonymousAvailability getAnonymousAvailability() {
        return m_anonymousAvailability;
    }

    /**
     * Resolves the application from the init context: used directly when it is one, taken via
     * getApplication for an Activity, otherwise null. Before init it is also null.
     */
    public MivenoApplication getApp() {

        return m_context instanceof MivenoApplication ? (MivenoApplication) m_context :
                m_context instanceof Activity ? (MivenoApplication) ((Activity) m_context).getApplication() :
                        null;
    }

    public List<Object> getChildren() {
        return m_children;
    }

    @Override
    public Class<Object> getChildrenClass() {
        return Object.class;
    }

    public <T extends Object> T getFirstChild(Class<T> c) {

        for (Object child : getChildren()) {
            if (c.isInstance(child)) {
                return c.cast(child);
            }
        }

        return null;
    }

    public String getFragmentClassName() {
        return m_fragmentClassName;
    }

    public int getIconId() {
        return m_iconId;
    }

    public int getLayoutId() {
        return m_layoutId;
    }

    /**
     * Computed once, so children added after the first call are not included.
     */
    public List<NavigationItem> getSubItems() {

        if (m_subItems == null) {

            m_subItems = getAllChildren(NavigationItem.class);
        }

        return m_subItems;
    }

    public String getText(MivenoApplication app) {
        return app.getString(getTextId());
    }

    public int getTextId() {
        return m_textId;
    }

    public String getTitle(MivenoApplication app) {
        return app.getString(getTitleId());
    }

    public int getTitleId() {
        return m_titleId;
    }

    public Type getType() {
        return m_type;
    }

    @Override
    public void init(Context context, AttributeSet attributeSet) {

        m_context = context;

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, AttributeResources.NavigationStyleables.NavigationItem);

        if (typedArray != null) {

            // Attributes are read by index. Missing resources become 0, while type, clickability
            // and anonymous availability keep their field defaults.
            m_fragmentClassName = typedArray.getString(1);
            m_titleId = typedArray.getResourceId(4, 0);
            m_textId = typedArray.getResourceId(3, 0);
            m_iconId = typedArray.getResourceId(5, 0);
            m_layoutId = typedArray.getResourceId(2, 0);
            m_type = Type.get(typedArray.getInt(6, m_type.m_value));
            m_clickable = typedArray.getBoolean(0, m_clickable);
            m_anonymousAvailability = AnonymousAvailability.get(typedArray.getInt(7, m_anonymousAvailability.m_value));

            typedArray.recycle();
        }
    }

    public boolean isClickable() {
        return m_clickable;
    }

    /**
     * Returns true when it handled the click: an anonymous user choosing an item not marked
     * AVAILABLE gets the upgrade prompt instead. False lets the drawer continue to the fragment.
     */
    public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {

        if (app.isAnonymous() && m_anonymousAvailability != AnonymousAvailability.AVAILABLE) {

            app.showAnonymousUpgrade();

            return true;
        }

        return false;
    }

    /**
     * Plain entries hide their badge; subclasses override this to show a count.
     */
    public void setBadge(TextView item) {

        item.setVisibility(View.GONE);
    }

    public static enum Type {

        MAIN(0),
        MORE(1),
        SECTION(2);

        private final int m_value;

        private Type(int value) {
            m_value = value;
        }

        /**
         * 0 maps to MAIN and 1 to MORE; any other value, for example 7, becomes SECTION.
         */
        public static Type get(int value) {

            return value == MAIN.m_value ? MAIN :
                    value == MORE.m_value ? MORE : SECTION;
        }
    }

    public static enum AnonymousAvailability {

        AVAILABLE(0),
        LOGIN_REQUIRED(1),
        INVISIBLE(2);

        private final int m_value;

        private AnonymousAvailability(int value) {
            m_value = value;
        }

        /**
         * 1 and 2 map to LOGIN_REQUIRED and INVISIBLE; every other value falls back to AVAILABLE.
         */
        public static AnonymousAvailability get(int value) {

            return value == LOGIN_REQUIRED.m_value ? LOGIN_REQUIRED :
                    value == INVISIBLE.m_value ? INVISIBLE : AVAILABLE;
        }
    }

    public static class LogoutItem extends NavigationItem {

        @Override
        public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {

            // Always consumes the click, so no fragment opens and the anonymous check in the base
            // onSelected is not applied.
            app.confirmLogout();

            return true;
        }
    }

    public static class FriendsItem extends UnconsumedItem {

        public FriendsItem() {

            super(Notification.MessageCode.NEW_FRIEND_REQUEST, Notification.MessageCode.FRIEND_REQUEST_ACCEPTED);
        }
    }

    public static class TradesItem extends UnconsumedItem {

        public TradesItem() {

            super(Notification.MessageCode.TRADE_ACCEPTED, Notification.MessageCode.TRADE_DECLINED,
                    Notification.MessageCode.NEW_TRADE_OFFER);
        }
    }

    /**
     * Counts unconsumed session notifications, limited to the message codes given by the subclass:
     * two for FriendsItem, three for TradesItem.
     */
    private static abstract class UnconsumedItem extends NavigationItem {

        private final Notification.MessageCode[] m_messageCodes;

        protected UnconsumedItem(Notification.MessageCode... messageCodes) {
            m_messageCodes = messageCodes;
        }

        @Override
        public void setBadge(TextView item) {

            setNumberBadge(item, getApp().getSession().countUnconsumedNotifications(m_messageCodes));
        }
    }

    /**
     * Without an application the count is 0, which hides the badge.
     */
    private static void setCardsBadge(TextView item, boolean instant, MivenoApplication app) {

        setNumberBadge(item, app != null ? app.getCardCounter(instant) : 0);
    }

    /**
     * A count above 0 shows it, for example 3 shows "3"; 0 or a negative count hides the view,
     * although its text is still set.
     */
    private static void setNumberBadge(TextView item, int counter) {

        item.setVisibility(counter > 0 ? View.VISIBLE : View.GONE);
        item.setText(String.valueOf(counter));
    }

    public static class NotificationItem extends NavigationItem {

        @Override
        public void setBadge(TextView item) {

            setNumberBadge(item, getApp().getSession().countUnseenNotifications());
        }
    }

    public static class InstantCardsItem extends NavigationItem {

        @Override
        public void setBadge(TextView item) {

            setCardsBadge(item, true, getApp());
        }
    }

    public static class CardsItem extends NavigationItem {

        @Override
        public void setBadge(TextView item) {

            setCardsBadge(item, false, getApp());
        }
    }
}
