/*
 * Lists User entities directly: getUser returns each value unchanged, so the shared name, status,
 * image, section and click logic apply to plain users.
 */
package ch.miveno.android.fragment.more.adapter;

import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.entities.User;

public class UserAdapter extends AbstractUserAdapter<User> {

    public UserAdapter(BaseActivity act) {
        super(act);
    }

    public UserAdapter(BaseListFragment<User, ?> frag) {
        super(frag);
    }

    @Override
    protected User getUser(User value) {
        return value;
    }
}
