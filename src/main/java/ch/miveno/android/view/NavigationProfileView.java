/*
 * refresh reads the session's current user on each call and fills the children with ids text1 and
 * image. setApp must come first, since refresh reads both the session and the display name from
 * the app. With no current user the picture is Image.EMPTY, while the name still comes from the
 * app.
 */
package ch.miveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Image;
import ch.miveno.entities.User;

/**
 * The drawer row of the current user: picture and name.
 */
public class NavigationProfileView extends LinearLayout {
    private MivenoApplication app;

    public NavigationProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setApp(MivenoApplication app) {
        this.app = app;
    }

    public void refresh() {
        User user = app.getSession().getCurrentUser();
        ((TextView) findViewById(android.R.id.text1)).setText(app.getDisplayName());
        NetworkImageView image = (NetworkImageView) findViewById(R.id.image);
        image.setApp(app);
        image.setImage(user == null ? Image.EMPTY : user.getImage());
    }
}
