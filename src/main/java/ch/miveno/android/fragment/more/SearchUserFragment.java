/*
 * Searches users from text typed into a search action mode that starts on every resume. Each
 * change to the text sends a search to the API client, and its callback replaces the result list
 * and refreshes the list view. Tapping a result finishes the action mode without leaving the
 * fragment and passes the click on to the adapter. When the mode finishes any other way, the
 * fragment is popped off the back stack.
 */
package ch.miveno.android.fragment.more;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;

import ch.miveno.android.R;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.fragment.more.adapter.UserFriendRequestAdapter;
import ch.miveno.android.util.SearchActionMode;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.User;

import java.util.List;

import net.vplay.util.Consumer;

public class SearchUserFragment extends BaseListFragment<User, UserFriendRequestAdapter.CreateAdapter> {
	public SearchUserFragment() {
		super(R.layout.fragment_list_light, User.class);
	}
	private ActionMode m_actionMode;
	/**
	 * True while the action mode is being finished on purpose, so that finished() does not pop the
	 * back stack.
	 */
	private boolean m_userFragmentActive = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				m_userFragmentActive = true;
				// The flag is set before finishing so the mode's finished() callback doesn't pop
				// this fragment.
				m_actionMode.finish();
				m_adapter.clickListener.onItemClick(parent, view, position, id);
			}
		});
		
		trackPageView("/friends/search");
	}
	@Override
	protected UserFriendRequestAdapter.CreateAdapter createNewAdapter() {
		return new UserFriendRequestAdapter.CreateAdapter(this);
	}
	private final Consumer<List<User>> m_searchCallback = new Consumer<List<User>>() {
		@Override public void consume(List<User> users) {
			// Each callback replaces the whole list; getValues returns null until the first search
			// answers.
			m_values = users;
			updateValues();
		}
	};
	
	public void updateSearchText(CharSequence text) {
		m_app.getApiClient().searchUsers(text.toString(), m_searchCallback);
	}
	
	private List<User> m_values;
	@Override
	public List<User> getValues() {
		return m_values;
	}
	@Override
	public void onResume() {
		super.onResume();
		startSearchActionMode();
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Closes the search mode when the fragment detaches.
		if(m_actionMode != null)	m_actionMode.finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getActivity().supportInvalidateOptionsMenu();
	}

	private void startSearchActionMode() {
		// A mode still open from before a pause is finished by the new one and must not pop.
		m_userFragmentActive = true;
		m_actionMode = startSupportActionMode(new SearchActionMode(getBaseActivity()) {
			@Override protected void textEntered(android.support.v7.view.ActionMode actionMode, CharSequence text, boolean submit) {
				if(submit) {
					m_app.hideKeyboard(getView());
				} else {
					updateSearchText(text);
				}
			}
			@Override protected void finished() {
				if(!m_userFragmentActive && isAdded()) getFragmentManager().popBackStack();
			}
		});
		// Reset once the mode is started, so a later close by the user pops the fragment.
		m_userFragmentActive = false;
	}
	@Override
	public void updateUi(int eventFlags, Object... args) {
		super.updateUi(eventFlags, args);
		
		if(DataModel.isRefreshEvent(eventFlags)) {
			m_adapter.notifyDataSetChanged();
		}
	}
}
