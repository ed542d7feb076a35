/*
 * Shows a user's profile: name, status message, profile image over a blurred copy of it, a friend
 * button, and two tabs that list the user's cards and friends. onAttach resolves the user from a
 * DB id argument, falling back to the current user, and throws if none is found. onViewCreated
 * builds both tab lists before calling the base class, then binds adapters and views and fills the
 * header through updateView. onStart asks the API client for fresh data, and updateUi applies the
 * resulting data-model events to the lists or the header. The current user can pick a new picture
 * from the device, which is uploaded from its file path.
 */
package ch.miveno.android.fragment.more;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.fragment.cards.CardsListAdapter;
import ch.miveno.android.fragment.generic.TabFragment;
import ch.miveno.android.fragment.more.adapter.AbstractUserAdapter;
import ch.miveno.android.fragment.more.adapter.UserAdapter;
import ch.miveno.android.util.BitmapBlur;
import ch.miveno.android.util.ListHeaderTouchListener;
import ch.miveno.android.util.TabsPagerAdapter;
import ch.miveno.android.view.EmptyStatusTextView;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Card;
import ch.miveno.entities.Deal;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.entities.UserFriendship;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.holoeverywhere.app.Activity;

public class ProfileFragment extends TabFragment {
	private static final String ARG_USER_DB_ID = "user_id";
	/**
	 * The id is read back from the arguments in onAttach.
	 */
	public static ProfileFragment instantiate(long userDbId) {
		return setArgument(new ProfileFragment(), ARG_USER_DB_ID, userDbId);
	}
	
	private static final int REQUEST_IMAGE_PICKER = 1;
	/**
	 * Set to true, so updateView always loads the background image.
	 */
	private static final boolean USE_BLURRED_BG = true;
	private static final float BLUR_RADIUS = 7.5f;
	
	/** ProfileFragment must be instantiated with an existing user ID */
	public ProfileFragment() {
		super(R.layout.fragment_profile);
	}
	private long m_userDbId;
	private User m_user;
	/**
	 * Looks the user up by DB id on first use and caches it. It returns null, and tries again on
	 * the next call, while m_app is unset or the session has no such user.
	 */
	public User getUser() {
		if(m_user == null && m_app != null) {
			m_user = m_app.getSession().findById(User.class, m_userDbId);
		}
		return m_user;
	}
	private ViewGroup m_listCardsContainer;
	private ListView m_listCards;
	private CardsListAdapter m_cardsAdapter;
	private ViewGroup m_listFriendsContainer;
	private ListView m_listFriends;
	private AbstractUserAdapter<User> m_friendsAdapter;
	
	private TextView m_name;
	private TextView m_status;
	private Button m_addFriendBtn;
	private NetworkImageView m_imgProfile;
	private NetworkImageView m_imgProfileBg;
	/**
	 * Blurred copy of the current profile image, reused for every background load until updateView
	 * clears it.
	 */
	private Bitmap m_blurredProfileImg;
	
	private void updateCardsValues() {
		// Reads m_user directly rather than through getUser, so the user must already be loaded.
		// The adapter check skips events that arrive before onViewCreated has made the adapter.
		if(m_cardsAdapter != null) m_cardsAdapter.setValues(m_app.getSession().getAllUserDeals(m_user.getServerId()));
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		m_listCardsContainer = createList();
		m_listCards = (ListView) m_listCardsContainer.findViewById(android.R.id.list);
		m_listFriendsContainer = createList();
		m_listFriends = (ListView) m_listFriendsContainer.findViewById(android.R.id.list);
		// createTabsAdapter reads both containers, so they must exist by the time the base class
		// asks for the tabs adapter.
		m_listFriends.setFastScrollEnabled(false);
		
		// the list views are created before the inherited method is called
		super.onViewCreated(view, savedInstanceState);
		
		// content
		m_name = (TextView) view.findViewById(R.id.text_name);
		m_status = (TextView) view.findViewById(R.id.text_status);
		
		// cards list
		m_cardsAdapter = new CardsListAdapter(this, getUser().getServerId());
		updateCardsValues();
		// friends list
		m_friendsAdapter = new UserAdapter(getBaseActivity());
		// The friends list is shown in sections.
		m_friendsAdapter.setSectioned(true);
		updateFriends();
		// list touch listeners with the profile details header
		View header = view.findViewById(R.id.profile_details);
		// Both lists get a touch listener tied to the same profile details header.
		m_listCards.setOnTouchListener(new ListHeaderTouchListener(m_listCards, header));
		m_listCards.setAdapter(m_cardsAdapter);
		m_listFriends.setOnTouchListener(new ListHeaderTouchListener(m_listFriends, header));
		m_listFriends.setAdapter(m_friendsAdapter);
		m_listFriends.setOnItemClickListener(m_friendsAdapter.clickListener);
		
		// add friend button
		m_addFriendBtn = (Button) view.findViewById(R.id.action_friend);
		m_addFriendBtn.setOnClickListener(m_onClickListener);
		
		// images
		m_imgProfile = (NetworkImageView) view.findViewById(R.id.profile_image);
		m_imgProfileBg = (NetworkImageView) view.findViewById(R.id.profile_image_bg);
		m_imgProfile.setOnClickListener(m_onClickListener);
		// Every bitmap the background view loads is passed through the cached blur before it is
		// shown.
		m_imgProfileBg.setImageLoadAction(new NetworkImageView.ImageTransform() {
			@Override
			public Bitmap run(Bitmap bitmap) {
				return getBlurredProfileImg(bitmap);
			}
		});
		
		// update list fragment's height on update
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateListHeight();
			}
		});
		
		updateView();
	}
	/**
	 * Shared by the friend button and the profile image, and dispatched on the clicked view's id.
	 */
	private final View.OnClickListener m_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.action_friend:
					// If the users are friends, the friendship is removed; otherwise a request is
					// sent only when none is pending, so repeated taps send no second request.
					if(isFriendsWithCurrent()) {
						m_app.getApiClient().removeFriend(getUser());
					} else {
						if(!isFriendRequestPresent()) {
							m_app.getApiClient().sendFriendRequest(getUser());
						}
					}
					break;
				case R.id.profile_image:
					// A tap on the image starts the picker only on the user's own profile.
					if(isCurrent()) {
						changeProfilePicture();
					}
					break;
			}
		}
	};
	
	private boolean isCurrent() {
		return getUser().getServerId() == m_app.getSession().getCurrentUserId();
	}
	
	private boolean isFriendRequestPresent() {
		return m_app.getSession().hasFriendRequest(m_app.getSession().getCurrentUser(), getUser());
	}
	private boolean isFriendsWithCurrent() {
		return m_app.getSession().areFriends(m_app.getSession().getCurrentUser(), getUser());
	}
	
	private void updateView() {
		User user = getUser();
		if(user != null) {
			setTitle(getString(R.string.title_profile));
			
			// content
			m_name.setText(user.getName());
			// The status message is wrapped in curly quotes and hidden when it is empty.
			m_status.setText("\u201c" + user.getStatusMessage() + "\u201d");
			m_status.setVisibility(user.getStatusMessage().length() > 0 ? View.VISIBLE : View.GONE);
			m_imgProfile.setImage(user.getImage());
			if(USE_BLURRED_BG) {
				// The cached blur is dropped before loading, so the new image is blurred instead
				// of the old copy being reused.
				m_blurredProfileImg = null;
				m_imgProfileBg.setImage(user.getImage());
			}
			
			// add friend button
			boolean requestPresent = isFriendRequestPresent();
			boolean friendsWithCurrent = isFriendsWithCurrent();
			m_addFriendBtn.setVisibility(isCurrent() ? View.GONE : View.VISIBLE);
			// Not friends with a request pending gives a disabled "request sent" button. Friends
			// gives an enabled remove button. Neither gives an enabled add button. The button is
			// hidden on the user's own profile.
			m_addFriendBtn.setEnabled(friendsWithCurrent || !requestPresent);
			if(friendsWithCurrent) {
				m_addFriendBtn.setText(R.string.action_remove_friend);
				m_addFriendBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smallcross, 0, 0, 0);
				m_addFriendBtn.setBackgroundResource(R.drawable.button_bg_negative);
			} else {
				m_addFriendBtn.setBackgroundResource(R.drawable.button_bg);
				if(requestPresent) {
					m_addFriendBtn.setText(R.string.msg_friend_request_sent);
					m_addFriendBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				} else {
					m_addFriendBtn.setText(R.string.action_add_friend);
					m_addFriendBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Inflates a light list layout without attaching it, hides the empty view's image and gives
	 * both empty-status texts the app. The container is later handed to the tabs adapter.
	 */
	private ViewGroup createList() {
		ViewGroup list = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_list_light,
																((ViewGroup) getView()), false);
		
		ListView listView = (ListView) list.findViewById(android.R.id.list);
		
		View emptyList = list.findViewById(android.R.id.empty);
		emptyList.findViewById(R.id.image).setVisibility(View.GONE);
		((EmptyStatusTextView) emptyList.findViewById(R.id.text_header)).setApp(m_app);
		((EmptyStatusTextView) emptyList.findViewById(R.id.text_sub)).setApp(m_app);
		listView.setEmptyView(emptyList);
		
		return list;
	}
	@Override
	protected PagerAdapter createTabsAdapter() {
		// Cards are page 0 and friends are page 1; updateListHeight relies on that order.
		return new TabsPagerAdapter(Arrays.asList(
				new TabsPagerAdapter.TabItem(getString(R.string.profile_tab_cards), m_listCardsContainer),
				new TabsPagerAdapter.TabItem(getString(R.string.profile_tab_friends), m_listFriendsContainer)
		));
	}
	@Override
	public void setTitle(String title) {
		// The title is used as a format pattern with the user's name as its argument; without a
		// user it is shown as given.
		super.setTitle(getUser() != null ? String.format(title, getUser().getName()) : title);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		User currentUser = m_app.getSession().getCurrentUser();
		// With no current user the fallback id is 0. When there is no argument, the current user's
		// own profile is shown.
		long currentId = currentUser == null ? 0 : currentUser.getDbId();
		m_userDbId = getArguments() != null ? getArguments().getLong(ARG_USER_DB_ID, currentId) : currentId;
		// A user that can't be found stops the fragment at attach time, before any view code reads
		// the user.
		if(getUser() == null) {
			throw new IllegalArgumentException("ProfileFragment must be instantiated with a valid user DB ID ("
												+ m_userDbId + " is invalid)");
		}
		setTitle(getString(R.string.title_profile));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Friend requests are loaded for the current user, which the friend button state needs.
		// The other calls load the shown user's data by server id, and their results arrive later
		// through updateUi.
		m_app.getApiClient().loadFriendRequests(m_app.getSession().getCurrentUserId());
		final long userId = getUser().getServerId();
		m_app.getApiClient().loadUser(userId);
		m_app.getApiClient().loadCardsForUser(userId);
		m_app.getApiClient().loadDealLikes(userId);
		m_app.getApiClient().loadFriends(userId);
		
		// The path uses "current" on the user's own profile and the server id otherwise, for
		// example "/users/42/stickers".
		trackPageView("/users/" + (isCurrent() ? "current" : getUser().getServerId()) + "/stickers");
	}
	
	private void updateFriends() {
		// Friends are read from the session by DB id, while the API calls use the server id.
		m_friendsAdapter.setValues(m_app.getSession().getFriendsOf(m_userDbId));
	}
	
	private void changeProfilePicture() {
		// Asks any app that can pick an image; the result comes back to onActivityResult with
		// REQUEST_IMAGE_PICKER.
		Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
		startActivityForResult(intent, REQUEST_IMAGE_PICKER);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_IMAGE_PICKER:
				onPictureSelected(resultCode, data);
				break;
			default:
				break;
		}
		// The base class gets every result, including the ones handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void onPictureSelected(int resultCode, Intent data) {
		// A cancelled pick does nothing.
		if(resultCode == Activity.RESULT_OK) {
			Uri pictureUri = data.getData();
			
			// get the mime type and the file name
			String[] fileInfoColumns = {
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.MIME_TYPE
			};
			// The picked URI should resolve to a row that holds a file path and a MIME type;
			// without a file path nothing is uploaded.
			Cursor cursor = getActivity().getContentResolver().query(pictureUri, fileInfoColumns, null, null, null);
			String imagePath = null;
			String mimeType = null;
			if (cursor != null) {
				int pathColumn = cursor.getColumnIndex(fileInfoColumns[0]);
				// Only the first row is read, and only when the path column is present.
				if (cursor.moveToFirst() && pathColumn >= 0) {
					imagePath = cursor.getString(pathColumn);
					mimeType = cursor.getString(cursor.getColumnIndex(fileInfoColumns[1]));
				}
				cursor.close();
			}
			if (imagePath == null) {
				Log.w(LOG_TAG, "no file path for the selected image: " + pictureUri);
				return;
			}
			
			// upload file
			try {
				// The upload URL and key come from string resources, and the opened file stream is
				// handed to the API client. A file that can't be opened is only logged.
				m_app.getApiClient().uploadProfilePicture(getString(R.string.amazon_upload_url),
						new FileInputStream(imagePath), mimeType,
						getString(R.string.amazon_upload_key));
			} catch(FileNotFoundException e) {
				Log.w(LOG_TAG, "selected image not found: " + imagePath, e);
			}
		}
	}
	
	
	/** Sets the visible list's height to the fragment height minus the tab strip height */
	private void updateListHeight() {
		if(isAdded()) {
			// For example, an 800 px fragment with a 48 px tab strip gives a list height of 752
			// px.
			int headerHeight = m_tabStrip.getHeight();
			int listHeight = getView().getHeight() - headerHeight;
			
			// set the list height to (fragment height - header height)
			ViewGroup list = (m_pager.getCurrentItem() == 0) ? m_listCardsContainer : m_listFriendsContainer;
			if(list.getHeight() != listHeight) {
				list.getLayoutParams().height = listHeight;
				list.requestLayout();
			}
		}
	}
	
	/** Returns a cached, blurred copy of the given bitmap */
	private Bitmap getBlurredProfileImg(Bitmap bitmap) {
		// Blurs only the first bitmap passed in. Later calls return that copy until updateView
		// clears the cache.
		if(m_blurredProfileImg == null) {
			m_blurredProfileImg = BitmapBlur.blur(bitmap, m_app, BLUR_RADIUS);
		}
		return m_blurredProfileImg;
	}
	
	
	
	
	@Override
	public void updateUi(int eventFlags, Object... args) {
		super.updateUi(eventFlags, args);
		
		// The first matching branch wins. Deal events refresh the card values. Card events also
		// notify the adapter. User events, or the exact flag value shown, reload the user and the
		// header. Friend request events update the button. Friendship events reload the friends
		// list and the header.
		if(DataModel.isSingleUserEvent(eventFlags, args, Deal.class)) {
			updateCardsValues();
		} else if(DataModel.isSingleUserEvent(eventFlags, args, Card.class)) {
			updateCardsValues();
			m_cardsAdapter.notifyDataSetChanged();
		} else if(DataModel.isSingleUserEvent(eventFlags, args, User.class)
				|| eventFlags == 46880) {
			// Clearing the cache makes getUser read the updated user from the session again.
			m_user = null;
			updateView();
		} else if(DataModel.isSingleUserEvent(eventFlags, args, UserFriendRequest.class)) {
			updateView();
		} else if(DataModel.isSingleUserEvent(eventFlags, args, UserFriendship.class)) {
			updateFriends();
			updateView();
		}
	}
}
