/*
 * Sits between the UI, the server API client and the local ORMLite-backed store. Each public
 * method sends a request through ApiClient with a callback that, on success, writes the response
 * into MivenoDao and then signals the UI listener with an integer event code through notifyUi.
 * Every callback shares one error handler. On an unauthorized answer it replays the last login
 * from the stored credential fields, and it keeps a persistent request in pendingRetry, which
 * LoginCallback resends once the login succeeds. The login and register methods set those
 * credential fields, and failed logins or a logout clear them. Overridden dao hooks also turn
 * database changes into UI events.
 */
package ch.miveno.datamodel;

import ch.miveno.api.ApiRequest;
import ch.miveno.api.callback.RawResponseCallback;
import ch.miveno.api.client.ApiClient;
import ch.miveno.api.listener.BaseResponseListener;
import ch.miveno.api.listener.ConsumerResponseListener;
import ch.miveno.dao.MivenoDao;
import ch.miveno.entities.Address;
import ch.miveno.entities.ApiError;
import ch.miveno.entities.Card;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Category;
import ch.miveno.entities.CodeRedemption;
import ch.miveno.entities.Credit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.DealLike;
import ch.miveno.entities.DealOption;
import ch.miveno.entities.ImageUploadData;
import ch.miveno.entities.InstantPrizeCard;
import ch.miveno.entities.Notification;
import ch.miveno.entities.Order;
import ch.miveno.entities.PaymentMean;
import ch.miveno.entities.Product;
import ch.miveno.entities.Trade;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.entities.UserFriendship;
import ch.miveno.entities.UserSettings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.vplay.util.Consumer;
import net.vplay.util.ThrowingConsumer;
import net.vplay.util.UiUpdateListener;
import net.vplay.util.dao.entity.BaseEntity;
import net.vplay.util.dao.entity.ServerEntity;

public class DataModel {

	private final Logger logger = Logger.getLogger("DataModel");

	/**
	 * Local store for all entities, also returned by getDatabase; built in the constructor with
	 * hooks that forward change events to the UI.
	 */
	public final MivenoDao database;

	/**
	 * Receives the API failures routed by errorHandler: forbidden answers go to onError, other
	 * failures go to onResponse.
	 */
	private final DataModelListener listener;

	private final ApiClient apiClient;

	/**
	 * Credentials of the latest login or registration attempt, read by retryLastLogin. login()
	 * clears the token, and loginWithFacebook() clears the user ID and password.
	 * restoreCredentials sets all three without any such rule.
	 */
	private String lastFacebookToken;

	private String lastPassword;

	private String lastUserId;

	/**
	 * Set to true when a LoginCallback is constructed and back to false when that callback
	 * completes. While it is true, onUnauthorized ignores the response and does not start another
	 * login.
	 */
	private boolean loginInProgress = false;

	/**
	 * The single persistent request held while a re-login runs; a later unauthorized persistent
	 * request replaces it. LoginCallback sends and clears it on success and drops it on failure.
	 */
	private ApiRequest pendingRetry;

	/**
	 * The latest user search; searchUsers cancels it before starting a new one, and its own
	 * callback clears it only if it is still the current search.
	 */
	private ApiRequest pendingSearch;

	/**
	 * Stays null until setUiListener is called; notifyUi drops events while it is null.
	 */
	private UiUpdateListener uiListener;

	/**
	 * Creates a fixed pool of `threads` workers and two single-thread executors. The first two
	 * executors go to ApiClient and the third goes to MivenoDao, and the given executor is passed
	 * to both. A null userAgent becomes an empty string.
	 */
	public DataModel(final String baseUrl, Executor executor,
			final ConnectionSource connectionSource,
			final DataModelListener listener, ObjectMapper objectMapper,
			int threads, int networkTimeoutMs, String userAgent) {
		ExecutorService requestExecutor = Executors.newFixedThreadPool(threads);
		ExecutorService responseExecutor = Executors.newSingleThreadExecutor();
		ExecutorService dbThread = Executors.newSingleThreadExecutor();
		this.apiClient = new ApiClient(baseUrl, executor, requestExecutor,
				responseExecutor, objectMapper, userAgent != null ? userAgent
						: "") {

			// Request start and finish are forwarded to the UI as 46848 and 46849, which
			// isRefreshEvent treats as refresh events.
			@Override
			protected void onRequestStarted(ApiRequest event) {
				super.onRequestStarted(event);
				notifyUi(46848);
			}

			@Override
			protected void onRequestFinished(ApiRequest event) {
				super.onRequestFinished(event);
				notifyUi(46849);
			}

		};
		this.apiClient.setTimeout(networkTimeoutMs);
		this.database = new MivenoDao(connectionSource, executor, dbThread) {
			// The hooks raise UI events only when wasModified and threadMatches both hold.
			// onDataChanged sends 34817 and onDataUpdated sends 34818, each with the entity class
			// as the first parameter, and isSingleUserEvent reads that parameter.
			@Override
			protected void onDataChanged(Class<? extends BaseEntity> entityType,
					boolean wasModified, boolean threadMatches) {
				super.onDataChanged(entityType, wasModified, threadMatches);
				if (wasModified && threadMatches) {
					notifyUi(34817, entityType);
				}
			}

			@Override
			protected void onDataUpdated(Class<? extends BaseEntity> entityType,
					boolean wasModified, boolean threadMatches) {
				super.onDataUpdated(entityType, wasModified, threadMatches);
				if (wasModified && threadMatches) {
					// For friend requests, friendships and users, refreshCurrentUser runs before
					// the UI event is sent, so listeners reading the current user see the updated
					// relations.
					if (entityType == UserFriendRequest.class
							|| entityType == UserFriendship.class
							|| entityType == User.class) {
						database.refreshCurrentUser();
					}
					notifyUi(34818, entityType);
				}
			}
		};
		this.listener = listener;
	}

	/**
	 * Builds a fresh Card for the current user whose quantity is the stored count for this unit
	 * plus amount, then saves it. For example, holding 2 copies and adding 1 saves a card with
	 * quantity 3.
	 */
	private Card addCard(CardUnit card, int amount) {
		Card theCard = new Card();
		theCard.setQuantity(database.getCardQuantity(card,
				database.getCurrentUserId()) + amount);
		theCard.setNumber(card.getNumber());
		theCard.setDealServerId(card.getDealServerId());
		theCard.setUserServerId(database.getCurrentUserId());
		database.save(theCard);
		return theCard;
	}

	/**
	 * True for exactly the four codes emitted by the request hooks and the dao hooks in the
	 * constructor.
	 */
	public static boolean isRefreshEvent(int event) {
		return event == 34818
				|| event == 34817
				|| event == 46849
				|| event == 46848;
	}

	/**
	 * params[0] is read only when the code is 34818, and the onDataUpdated hook passes the entity
	 * class in that slot.
	 */
	public static boolean isSingleUserEvent(int eventCode, Object[] params,
			Class<?> type) {
		return eventCode == 34818
				&& type.equals(params[0]);
	}

	/**
	 * Error handler shared by all requests. On an unauthorized response the
	 * last login is retried and persistent requests are kept to be resent
	 * after the login; if there is nothing to retry with, the UI is notified.
	 * Forbidden responses are reported to the UI and the listener, other API
	 * failures to the listener.
	 */
	private final BaseResponseListener.ErrorCallbacks errorHandler = new BaseResponseListener.ErrorCallbacks() {

		// Synchronized on the handler object. retryLastLogin returns true only for the user ID
		// path. With only a Facebook token stored, the Facebook login starts, but the request is
		// not kept and 46874 is still sent. Non-persistent requests are never kept for resending.
		@Override
		public synchronized void onUnauthorized(ApiError error,
				ApiRequest request) {
			if (!loginInProgress) {
				if (retryLastLogin()) {
					// keep the request to resend it after the login
					if (request.persistent)
						pendingRetry = request;
				} else {
					// no stored credentials to retry the login with
					notifyUi(46874);
				}
			}
		}

		@Override
		public void onForbidden(ApiError error, ApiRequest request) {
			// The UI gets 46875 with the error before the listener is told.
			notifyUi(46875, error);
			listener.onError(request.persistent, error, request);
		};

		@Override
		public void onApiFailure(ApiError error, ApiRequest request) {
			listener.onResponse(request.persistent, error, request);
		}

	};

	/**
	 * Compares by identity, so a finishing older search cannot clear a newer pending one.
	 */
	private void clearPendingSearch(ApiRequest request) {
		if (pendingSearch == request)
			pendingSearch = null;
	}

	/**
	 * Saves locally before sending the update. OrderCallback then copies the local db id onto the
	 * server's answer before storing it.
	 */
	private Order submitOrder(Order order) {
		database.save(order);
		apiClient.updateOrder(order, new OrderCallback(order));
		return order;
	}

	/**
	 * Implemented by the owner of the model; both methods are called only from errorHandler.
	 */
	public static interface DataModelListener {

		/**
		 * Called when a request fails with an API error.
		 * 
		 * @param persistent
		 *            whether the request is persistent
		 * @param response
		 *            the error returned from the server
		 * @param request
		 *            the original request that caused the error
		 */
		void onResponse(boolean persistent, ApiError response, ApiRequest request);

		/**
		 * Called when the server rejects a request as forbidden.
		 * 
		 * @param persistent
		 *            whether the request is persistent
		 * @param response
		 *            the error returned from the server
		 * @param request
		 *            the original request that caused the error
		 */
		void onError(boolean persistent, ApiError response, ApiRequest request);

	}

	/**
	 * Returns true if the user meets the age requirement for this product.
	 * 
	 * @param user
	 *            the user
	 * @param product
	 *            the product
	 * @return true if the user meets the age requirement for this product
	 */
	public boolean meetsAgeRequirement(User user, Product product) {
		// A user with no billing address passes every check. A user with an address but no birth
		// date gets a null age, so only products without a minimum age pass.
		return user.getSettings().getBillingAddress() == null
				|| meetsAgeRequirementForBirthDate(user.getSettings().getBillingAddress()
						.getBirthDate(), product);
	}

	/**
	 * Returns true if age on given birth date meets the age requirement for
	 * this product.
	 * 
	 * @param birthDate
	 *            the birth date
	 * @param product
	 *            the product
	 * @return true if age on given birth date meets the age requirement for
	 *         this product
	 */
	public boolean meetsAgeRequirementForBirthDate(Date birthDate, Product product) {
		Integer age = getAge(birthDate);
		return product.getMinAge() == null
				|| (age != null && age.intValue() >= product.getMinAge());
	}

	/**
	 * Returns null for a null birth date. Otherwise it takes the difference of the calendar years
	 * in the default time zone and subtracts one if this year's birthday is still ahead. For
	 * example, a year difference of 24 with the birthday on the 20th of the current month and
	 * today being the 10th gives 23.
	 */
	public Integer getAge(Date birthDate) {
		Integer age = null;
		if (birthDate != null) {
			Calendar then = Calendar.getInstance();
			then.setTime(birthDate);

			Calendar now = Calendar.getInstance();

			age = now.get(Calendar.YEAR) - then.get(Calendar.YEAR);

			// Calendar.MONTH is zero-based on both sides, so the comparison is unaffected. The day
			// is compared only when the months are equal.
			if ((now.get(Calendar.MONTH) < then.get(Calendar.MONTH))
					|| (now.get(Calendar.MONTH) == then.get(Calendar.MONTH) && now
							.get(Calendar.DAY_OF_MONTH) < then
							.get(Calendar.DAY_OF_MONTH))) {
				age--;
			}
		}
		return age;
	}

	/**
	 * Logs how long MivenoDao.init took; a SQLException from it propagates to the caller unlogged.
	 */
	public void initDb() throws SQLException {
		long start = System.currentTimeMillis();
		database.init();
		logger.info("db init took "
				+ (System.currentTimeMillis() - start)
				+ "ms");
	}

	/**
	 * Called from request callbacks and dao hooks on whatever thread runs them, so the listener
	 * must cope with calls from those threads.
	 */
	public void notifyUi(int code, Object... params) {
		if (uiListener != null)
			uiListener.updateUi(code, params);
	}

	public MivenoDao getDatabase() {
		return database;
	}

	public String getLastUserId() {
		return lastUserId;
	}

	public String getLastPassword() {
		return lastPassword;
	}

	public String getLastFacebookToken() {
		return lastFacebookToken;
	}

	/**
	 * The user ID login wins over the token when both are stored; a null password is passed
	 * through unchanged.
	 */
	private boolean retryLastLogin() {
		boolean result = false;
		if (lastUserId != null) {
			logger.info("retry login with last userid/password");
			login(lastUserId, lastPassword);
			result = true;
		} else if (lastFacebookToken != null) {
			logger.info("retry login with last FB token");
			loginWithFacebook(lastFacebookToken);
		}
		return result;
	}

	/**
	 * After this, retryLastLogin finds nothing, so later unauthorized responses lead to 46874.
	 */
	private void clearCredentials() {
		lastUserId = null;
		lastPassword = null;
		lastFacebookToken = null;
	}

	/**
	 * Only sets the fields; no request is sent, and the next unauthorized response uses them for
	 * the retry.
	 */
	public void restoreCredentials(String userId, String password,
			String facebookToken) {
		this.lastUserId = userId;
		this.lastPassword = password;
		this.lastFacebookToken = facebookToken;
	}

	/**
	 * Base callback for every trade list; the callers replace its filters with the user column and
	 * state array they query.
	 */
	private QueryCallback<Trade> queryTrades() {
		return new QueryCallback<Trade>(46912,
				Trade.class);
	}

	/**
	 * Stores list responses in the table of type. filtered starts true and is only ever set true,
	 * so the filter branch in onSuccess runs for every response. code 0 keeps the load silent
	 * towards the UI.
	 */
	class QueryCallback<T extends BaseEntity> extends
			BaseResponseListener<Collection<T>> {

		private final int code;

		private final Class<T> type;

		private boolean filtered;

		private String[] filterNames;

		private Object[] filterValues;

		public QueryCallback(int code, Class<T> type) {
			super(errorHandler);
			this.code = code;
			this.type = type;
			this.filtered = true;
		}

		/**
		 * Replaces any earlier filters with this single field/value pair rather than adding to
		 * them.
		 */
		public QueryCallback<T> addFilter(String field, Object value) {
			filtered = true;
			this.filterNames = new String[] { field };
			this.filterValues = new Object[] { value };
			return this;
		}

		/**
		 * Names and values are paired by index, so both arrays must have the same length; the
		 * arrays are kept by reference.
		 */
		public QueryCallback<T> setFilters(String[] filterNames,
				Object[] filterValues) {
			this.filtered = true;
			this.filterNames = filterNames;
			this.filterValues = filterValues;
			return this;
		}

		@Override
		public void onSuccess(final int statusCode,
				final Collection<T> response, ApiRequest request) {
			// Deletion and saving run inside one runWithDao call on the dao for type. The UI code
			// and the base success handling follow only after that call returns.
			database.runWithDao(type, new ThrowingConsumer<Dao<T, Long>, SQLException>() {
				@Override
				public void accept(Dao<T, Long> dao) throws SQLException {
					if (filtered) {
						// For server entities, rows missing from the response are removed
						// within the filter. Other types with a filter have every matching row
						// deleted before the response is stored. Other types without a filter are
						// only stored.
						if (ServerEntity.class.isAssignableFrom(type)) {
							// Raw casts are needed because deleteMissing takes server entity types
							// while T is bounded only by BaseEntity. Without filter names the null
							// arrays are passed through.
							database.deleteMissing((Class) type, (Collection) response, filterNames,
									filterValues);
						} else if (filterNames != null) {
							database.deleteMatching(type, filterNames, filterValues);
						}
					}
					database.saveAll(type, response);
				}
			});
			if (code > 0)
				notifyUi(code);
			super.onSuccess(statusCode, response, request);
		}

		@Override
		public void onError(ApiError error, ApiRequest apiRequest) {
			// Error code 4 empties the whole local table for type before the generic error
			// handling runs.
			if (error.getErrorCode() == 4)
				database.clearTable(type);
			super.onError(error, apiRequest);
		}

	}

	/**
	 * Stores a single returned entity and then sends code if it is positive. Unlike QueryCallback,
	 * super.onSuccess runs before the save.
	 */
	class ActionCallback<T extends BaseEntity> extends
			BaseResponseListener<T> {
		private int code;

		public ActionCallback() {
			this(0);
		}

		public ActionCallback(int code) {
			super(errorHandler);
			this.code = code;
		}

		@Override
		public void onSuccess(int statusCode, T response, ApiRequest request) {
			super.onSuccess(statusCode, response, request);
			database.save(response);
			if (code > 0)
				notifyUi(code);
		}
	}


	/**
	 * Saves the local order, then reloads it from the server. The reloaded copy is saved by
	 * ActionCallback, and the UI gets 46860 if it is PAID or 46861 otherwise, with the local order
	 * object as the parameter.
	 */
	public Order updateOrder(final Order order) {
		database.save(order);
		apiClient.loadOrder(order.getServerId(), new ActionCallback<Order>() {

			@Override
			public void onSuccess(int statusCode, Order response,
					ApiRequest request) {
				super.onSuccess(statusCode, response, request);
				if (response.getStatus() == Order.Status.PAID) {
					notifyUi(46860, order);
				} else {
					notifyUi(46861, order);
				}
			};

		});
		return order;
	}

	public void loadCardUnitsForDeal(long dealServerId) {
		// The deal_server_id filter limits replacement to this deal's card units, so units of
		// other deals stay stored.
		apiClient.loadCardUnitsForDeal(dealServerId, new QueryCallback<CardUnit>(
				46886, CardUnit.class)
				.addFilter("deal_server_id", dealServerId));
	}

	public void loadDealProducts(final Deal deal) {
		apiClient.loadDealProducts(deal.getServerId(), new ProductListCallback(deal));
	}

	/**
	 * A CARD redemption with a unit adds one copy and sends 46944 with the card. An INSTANT_PRIZE
	 * redemption with a prize card saves it and sends 46945. Any other result stores nothing.
	 */
	public void redeemCode(CharSequence code) {
		apiClient.redeemCode(code,
				new BaseResponseListener<CodeRedemption>(errorHandler) {

					@Override
					public void onSuccess(int statusCode,
							CodeRedemption response, ApiRequest request) {
						super.onSuccess(statusCode, response, request);
						CardUnit cardUnit = response.getCardUnit();
						if (response.getType() == CodeRedemption.Type.CARD && cardUnit != null) {
							Card card = addCard(cardUnit, 1);
							notifyUi(46944, card);
						} else if (response.getType() == CodeRedemption.Type.INSTANT_PRIZE
								&& response.getInstantPrizeCard() != null) {
							database.save(response.getInstantPrizeCard());
							notifyUi(
									46945,
									response.getInstantPrizeCard());
						}
					}

					@Override
					public void onError(ApiError error, ApiRequest request) {
						// 46957 is sent for every redemption error. Codes 170, 171 and 172 then
						// get their own event instead of the shared error handler.
						notifyUi(46957,
								error);
						switch (error.getErrorCode()) {
						case 170:
							notifyUi(46954);
							break;
						case 171:
							notifyUi(46955);
							break;
						case 172:
							notifyUi(46956);
							break;
						default:
							super.onError(error, request);
							break;
						}
					}

				});
	}

	public void deletePaymentMean(final PaymentMean pm) {
		apiClient.deletePaymentMean(pm.getServerId(),
				new BaseResponseListener<PaymentMean>(errorHandler) {

					@Override
					public void onSuccess(int statusCode, PaymentMean response,
							ApiRequest request) {
						super.onSuccess(statusCode, response, request);
						// Deletes the object the caller passed, not the response, and only after
						// the server confirmed the deletion.
						database.delete(pm);
					}

				});
	}

	public void loadUser(long friendServerId) {
		// When the requested ID equals the current user's, the callback refreshes the current-user
		// state instead of just storing the user.
		apiClient
				.loadUser(friendServerId,
						new UserCallback(friendServerId == getDatabase()
								.getCurrentUserId()));
	}

	public void loadCurrentUser() {
		apiClient.loadCurrentUser(new UserCallback(true));
	}

	public void markContestAnswered() {
		// Requires a current user. The change is made on the in-memory settings and stored locally
		// only when the server's copy arrives through ActionCallback.
		UserSettings settings = getDatabase().getCurrentUser().getSettings();
		settings.setContestAnswered(true);
		apiClient.updateSettings(settings, new ActionCallback<UserSettings>(0));
	}

	public void searchUsers(String query, final Consumer<List<User>> callback) {
		if (pendingSearch != null) {
			apiClient.cancel(pendingSearch);
		}
		pendingSearch = apiClient.searchUsers(query,
				new ConsumerResponseListener<List<User>>(errorHandler,
						callback) {

					@Override
					public void onSuccess(int statusCode, List<User> response,
							ApiRequest request) {
						// Results are stored before the caller's consumer receives them, through
						// the super call.
						database.saveAll(User.class, response);
						super.onSuccess(statusCode, response, request);
						clearPendingSearch(request);
					}

					@Override
					public void onError(ApiError error, ApiRequest request) {
						super.onError(error, request);
						clearPendingSearch(request);
					}

				});
	}

	/**
	 * The constructor marks a login as in progress, so each login method blocks unauthorized
	 * retries from the moment it creates its callback, before the request is sent.
	 */
	private final class LoginCallback extends BaseResponseListener<Void> {
		public LoginCallback() {
			super(errorHandler);
			setLoginInProgress(true);
		}

		@Override
		public synchronized void onSuccess(int statusCode, Void response,
				ApiRequest request) {
			setLoginInProgress(false);
			logger.info("successfully logged in!");
			// The second parameter is "facebook" for Facebook logins, otherwise lastUserId, which
			// is null after a token login.
			notifyUi(46865, request.usesToken,
					request.usesFacebook ? "facebook" : lastUserId);
			// The request kept by onUnauthorized is resent exactly once, after the login has
			// succeeded.
			if (pendingRetry != null) {
				apiClient.send(pendingRetry);
				pendingRetry = null;
			}
			super.onSuccess(statusCode, response, request);
		}

		@Override
		public synchronized void onError(final ApiError error,
				ApiRequest request) {
			// Any login failure drops the stored credentials and the kept request before the error
			// is inspected, so no further automatic retry happens.
			setLoginInProgress(false);
			clearCredentials();
			pendingRetry = null;
			notifyUi(46876, error, request);
			// Error 11 sends 46867. Error 14 turns a token login into an e-mail registration using
			// the token value, and a Facebook login into a Facebook registration; any other login
			// kind sends 46870. Only the remaining codes reach the shared handler.
			if (error.getErrorCode() == 11) {
				notifyUi(46867, error);
			} else if (error.getErrorCode() == 14) {
				if (request.usesToken) {
					registerWithEmail(request.token);
				} else if (request.usesFacebook) {
					registerWithFacebook(request.facebookToken);
				} else {
					notifyUi(46870);
				}
			} else {
				super.onError(error, request);
			}
		}
	}

	/**
	 * Handles registration, account-linking and Facebook-connect responses; all three are created
	 * with this callback.
	 */
	private class RegisterCallback extends BaseResponseListener<User> {
		public RegisterCallback() {
			super(errorHandler);
		}

		@Override
		public void onSuccess(int statusCode, User user, ApiRequest request) {
			logger.info("successfully registered user in! user ID = "
					+ user.getServerId());
			// After register(), lastUserId holds the chosen user ID, which fills in a missing
			// e-mail on the returned user before saving.
			if (user.getEmail() == null && lastUserId != null) {
				user.setEmail(lastUserId);
			}
			database.save(user);
			notifyUi(31506, request.usesToken);
			super.onSuccess(statusCode, user, request);
		}

		private void logFailure(ApiError error) {
			logger.info("registering failed: " + error.getErrorCode() + " - "
					+ error.getMessage());
			notifyUi(46868, error);
		}

		@Override
		public void onError(ApiError error, ApiRequest request) {
			// Credentials are cleared first. Error 23 on a token request falls back to logging in
			// with that token. Codes 20, 21, 22, 26, and 23 without a token, send 46868. Code 28
			// sends 46871.
			clearCredentials();
			if (error.getErrorCode() == 23) {
				if (request.usesToken) {
					loginWithToken(request.token);
				} else {
					logFailure(error);
				}
			} else if (error.getErrorCode() == 21
					|| error.getErrorCode() == 20
					|| error.getErrorCode() == 22
					|| error.getErrorCode() == 26) {
				logFailure(error);
			} else if (error.getErrorCode() == 28) {
				notifyUi(46871);
			} else {
				super.onError(error, request);
			}
		}
	}

	/**
	 * With refresh set, the returned user becomes the current user before it is saved. That user's
	 * deal likes are then loaded, and 46880 is sent.
	 */
	private class UserCallback extends BaseResponseListener<User> {
		private final boolean refresh;

		public UserCallback(boolean refresh) {
			super(errorHandler);
			this.refresh = refresh;
		}

		@Override
		public void onSuccess(int statusCode, User user, ApiRequest request) {
			logger.info("retrieved & saving user: " + user.getName()
					+ ", settings: " + user.getSettings());
			if (refresh) {
				long id = user.getServerId();
				database.setCurrentUserId(id);
				database.save(user);
				loadDealLikes(id);
				notifyUi(46880);
			} else {
				database.save(user);
			}
			super.onSuccess(statusCode, user, request);
		}

	}

	/**
	 * Attaches every returned product to the given deal and stores it, updating first and then
	 * saving. It then updates the deal, all inside one runWithDao call, and sends 46888.
	 */
	private class ProductListCallback extends
			BaseResponseListener<Collection<Product>> {
		private final Deal deal;

		public ProductListCallback(Deal deal) {
			super(errorHandler);
			this.deal = deal;
		}

		@Override
		public void onSuccess(int statusCode,
				final Collection<Product> productList, ApiRequest request) {
			database.runWithDao(Product.class, new ThrowingConsumer<Dao<Product, Long>, SQLException>() {
				@Override
				public void accept(Dao<Product, Long> dao) throws SQLException {
					for (Product p : productList) {
						p.setDeal(deal);
						database.update(p);
						database.save(p);
					}
					database.update(deal);
				}
			});
			notifyUi(46888);
			super.onSuccess(statusCode, productList, request);
		}
	}

	/**
	 * Returns false and sends nothing when the target is the current user or no copy of the card
	 * is held. Otherwise it sends an already accepted trade of one copy and returns true before
	 * the server answers.
	 */
	public boolean tradeCard(final CardUnit card, final User targetUser) {
		boolean result = false;
		final long userId = database.getCurrentUserId();
		if (targetUser.getServerId() != userId
				&& database.getCardQuantity(card,
						userId) > 0) {
			Trade trade = new Trade();
			trade.setFromUser(database.getCurrentUser());
			trade.setToUser(targetUser);
			trade.setState(Trade.State.ACCEPTED);
			trade.setTimeUpdated(new Date());

			Trade.Card cardInTrade = new Trade.Card();
			cardInTrade.setTrade(trade);
			cardInTrade.setDealServerId(card.getDealServerId());
			cardInTrade.setNumber(card.getNumber());
			cardInTrade.setQuantity(1);
			cardInTrade.setUserServerId(userId);

			trade.setTradeCards(Collections.singleton(cardInTrade));

			apiClient.createTrade(trade, new BaseResponseListener<Trade>(errorHandler) {

				@Override
				public void onSuccess(int statusCode, Trade response,
						ApiRequest request) {
					super.onSuccess(statusCode, response, request);
					notifyUi(50433);
					// After a successful trade, the local row for this card is decremented. A row
					// holding exactly one copy is deleted instead, and if no row matches, nothing
					// changes.
					database.runWithDao(Card.class, new ThrowingConsumer<Dao<Card, Long>, SQLException>() {
						@Override
						public void accept(Dao<Card, Long> dao)
								throws SQLException {
							Card existingCard = dao
									.queryBuilder()
									.where()
									.eq("number", card.getNumber())
									.and()
									.eq("user_id", userId)
									.and()
									.eq("deal_id",
											card.getDealServerId())
									.queryForFirst();
							if (existingCard != null) {
								if (existingCard.getQuantity() > 1) {
									existingCard
											.setQuantity(existingCard
													.getQuantity() - 1);
									dao.update(existingCard);
								} else {
									dao.delete(existingCard);
								}
							}
						}
					});
				}

				@Override
				public void onError(ApiError error, ApiRequest apiRequest) {
					super.onError(error, apiRequest);
					notifyUi(50434);
				}

			});
			result = true;
		}
		return result;
	}

	/**
	 * Used for order creation and updates; on failure it can resend the same request itself.
	 */
	class OrderCallback extends ActionCallback<Order> {
		private final Order order;

		public OrderCallback(Order order) {
			super();
			this.order = order;
		}

		@Override
		public void onSuccess(int statusCode, Order response,
				ApiRequest request) {
			// Carries the local row id over to the server's copy so that ActionCallback's save
			// refers to the existing local order.
			response.setDbId(order.getDbId());
			super.onSuccess(statusCode, response, request);
		}

		@Override
		public void onError(ApiError error, ApiRequest request) {
			// Code 108 sends 49410. Otherwise a non-persistent request with at most 3 attempts and
			// a code other than 101 is resent, so attempts 3 resends and attempts 4 sends 49409.
			// The shared error handler is never called here.
			if (error.getErrorCode() == 108) {
				notifyUi(49410);
			} else {
				if (request.attempts <= 3
						&& error.getErrorCode() != 101
						&& !request.persistent) {
					apiClient.send(request);
				} else {
					notifyUi(49409);
				}
			}
		}

	}

	public Order markOrderPaid(final Order order) {
		// Orders whose product requires payment are rejected here. The PAID status is stored
		// locally before the server is asked.
		if (order.getProduct().isRequiresPayment()) {
			throw new IllegalStateException(
					"call orderPaymentCompleted() to finish order which requires payment");
		}
		order.setStatus(Order.Status.PAID);
		database.save(order);
		apiClient.updateOrder(order, new OrderCallback(order) {
			@Override
			public void onSuccess(int statusCode, Order response,
					ApiRequest request) {
				super.onSuccess(statusCode, response, request);
				notifyUi(46860, order);
			}

			@Override
			public void onError(ApiError error, ApiRequest apiRequest) {
				// Code 105 sends 46861 and then continues into OrderCallback's retry handling.
				if (error.getErrorCode() == 105) {
					notifyUi(46861, order);
				}
				super.onError(error, apiRequest);
			}

		});
		return order;
	}

	public Order setOrderProduct(Order order, Product product) {
		order.setProductId(product.getServerId());
		order.setProduct(product);
		// A server id of 0 means the order was never created on the server, so it is created
		// without a local save. Otherwise submitOrder saves it and sends an update.
		if (order.getServerId() == 0) {
			apiClient.createOrder(order, new OrderCallback(order));
		} else {
			order = submitOrder(order);
		}
		return order;
	}

	public Order setOrderPayment(Order order, PaymentMean paymentMean) {
		// Creates an empty Payment when the order has none, so the payment mean can be attached.
		if (order.getPayment() == null) {
			order.setPayment(new Order.Payment());
			logger.info("order.payment was null");
		}
		order.getPayment().setPaymentMean(paymentMean);
		order = submitOrder(order);
		return order;
	}

	public Order setOrderAddresses(Order order, Address billingAddress,
			boolean overrideShipping, Address shippingAddress) {
		order.setBillingAddress(billingAddress);
		order.setUseBillingAddressAsShippingAddress(overrideShipping);
		order.setShippingAddress(shippingAddress);
		return submitOrder(order);
	}

	/**
	 * Sends the given request again unchanged, for example one handed to DataModelListener.
	 */
	public void retryRequest(ApiRequest request) {
		apiClient.send(request);
	}

	public void updateTrade(Trade trade, Trade.State action) {
		// The raw ActionCallback stores whatever entity the server returns and then sends 46913.
		apiClient.updateTrade(trade.getServerId(), action,
				new ActionCallback(46913));
	}

	public void loadCardsForUser(long userId) {
		apiClient.loadCardsForUser(userId,
				new QueryCallback<Card>(46887,
						Card.class).addFilter("user_id", userId));
	}

	/**
	 * Both filters apply together, so only this user's cards of this deal are replaced.
	 */
	public void loadCardsForDeal(long userId, long dealId) {
		apiClient.loadCardsForDeal(userId, dealId,
				new QueryCallback<Card>(46887,
						Card.class).setFilters(
                new String[] { "deal_id", "user_id" },
                new Object[] { dealId, userId }));
	}

	public void addPaymentMean(PaymentMean mean) {
		// The returned payment mean is stored; code 0 means no UI event.
		apiClient.addPaymentMean(mean, new ActionCallback());
	}

	public void dismissNotifications(Notification.MessageCode messageCode) {
		// Sends one request per stored notification with this message code, and each success sends
		// 46890.
		for (Notification n : database.getNotifications(messageCode, null, false)) {
			apiClient.updateNotification(n.getServerId(), null, true, new ActionCallback(46890));
		}
	}

	public void loadDealOptions(Deal deal, Collection<DealOption.Value> combination) {
		// The products matching the option combination are stored against the deal through
		// ProductListCallback.
		apiClient.loadDealOptions(deal.getServerId(), combination, new ProductListCallback(deal));
	}

	public void loadDeal(final Deal deal) {
		apiClient.loadDeal(deal.getServerId(), new ActionCallback<Deal>(46882) {
			@Override
			public void onSuccess(int statusCode, Deal response, ApiRequest request) {
				// The flag is set before the base callback saves the deal, so it is stored with
				// it.
				response.setDetailsLoaded(true);
				super.onSuccess(statusCode, response, request);
			}
		});
	}

	public void applyCredit(final Credit credit) {
		// On success the local credit is removed and one copy is added per returned card unit.
		// Returned prize cards are saved, and 46860-style handling does not apply; the UI gets
		// 50449. Code 30 sends 50450 with the credit instead of the generic error handling.
		apiClient.redeemCredit(database.getCurrentUserId(), credit.getServerId(), new BaseResponseListener<Credit>(errorHandler) {
			@Override
			public void onSuccess(int statusCode, Credit response, ApiRequest request) {
				database.delete(credit);
				if (response.cards != null) {
					for (CardUnit cardUnit : response.cards) {
						addCard(cardUnit, 1);
					}
				}
				if (response.instantPrizeCards != null) {
					database.saveAll(InstantPrizeCard.class, response.instantPrizeCards);
				}
				notifyUi(50449, response);
				super.onSuccess(statusCode, response, request);
			}
			@Override
			public void onError(ApiError error, ApiRequest apiRequest) {
				if (error.getErrorCode() == 30) {
					notifyUi(50450, credit);					
				} else {
					super.onError(error, apiRequest);
				}
			}
		});
	}

	public void loadCredits(long userId) {
		// Code 0 means no UI event; the filter replaces only this user's credits.
		apiClient.loadCredits(userId, new QueryCallback<Credit>(0, Credit.class).addFilter("user_server_id", userId));
	}

	public void loadUserSettings() {
		apiClient.loadUserSettings(new ActionCallback<UserSettings>() {
			@Override
			public void onSuccess(int statusCode, UserSettings response, ApiRequest request) {
				// assign the current user's ID to the loaded settings
				response.setUserServerId(database.getCurrentUserId());
				super.onSuccess(statusCode, response, request);
			}
		});
	}

	/**
	 * Works in two steps: the API first supplies upload parameters, then the image goes to
	 * baseUrl. The upload's completion sends keyPrefix plus the returned key back to the API,
	 * which leads to 46862; a failed upload sends 46863.
	 */
	public void uploadProfilePicture(final String baseUrl, final FileInputStream in, final String filename, final String keyPrefix) {
		class ProfilePictureUpload extends RawResponseCallback<ApiRequest> {
			ImageUploadData uploadData;

			@Override
			public void onComplete() {
				if (success) {
					logger.info("profile picture uploaded to external server, sending key to API server");
					apiClient.setProfilePicture(keyPrefix + uploadData.getKey(), new ActionCallback(46862));
				} else {
					logger.log(Level.WARNING, "could not upload profile picture, status = " + status + "\ncontent:\n" + (body == null ? "" : new String(body)), exception);
					notifyUi(46863);
				}
			}
		}
		final ProfilePictureUpload upload = new ProfilePictureUpload();
		apiClient.loadImageUploadData(new BaseResponseListener<ImageUploadData>(errorHandler) {
			@Override
			public void onSuccess(int statusCode, ImageUploadData response, ApiRequest request) {
				try {
					logger.info("Retrieved image upload parameters, starting upload to external server.");
					// uploadData must be set before the upload starts, because onComplete reads
					// its key.
					upload.uploadData = response;
					apiClient.uploadImage(baseUrl, keyPrefix, in, filename, response, upload);
				} catch (IOException e) {
					logger.log(Level.WARNING,
							"could not read input stream for image supplied to changeProfilePicture()", e);
					notifyUi(46863);
				}
				super.onSuccess(statusCode, response, request);
			}

			@Override
			public void onError(ApiError error, ApiRequest request) {
				try {
					// If fetching the upload parameters fails, the stream is closed here because
					// it will never be read.
					in.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, "could not close image input stream", e);
				}
				super.onError(error, request);
			}
		});
	}

	public void updateUser(final User user) {
		// Only the logged-in user may be updated. Code 20 sends 50691, and a success stores the
		// user and sends 50690.
		if (user.getServerId() != database.getCurrentUserId()) { 
			throw new IllegalArgumentException("can only update current user");
		}
		apiClient.updateUser(user, new ActionCallback<User>(50690) {
			@Override
			public void onError(ApiError error, ApiRequest apiRequest) {
				if (error.getErrorCode() == 20) {
					notifyUi(50691);
				} else {
					super.onError(error, apiRequest);
				}
			}
		});
	}

	public void updateSettings(final UserSettings settings) {
		// Settings of other users are rejected. Local storage happens before the request, and the
		// server's answer is stored again on success.
		if (settings.getUserServerId() != getDatabase().getCurrentUserId()) {
			throw new IllegalArgumentException("can only update settings of current user");
		}
		database.save(settings);
		apiClient.updateSettings(settings, new ActionCallback(50689));
	}

	public void loadCardUnits() {
		// No filter names are set, so the list is stored without any filter restricting the
		// replacement.
		apiClient.loadCardUnits(new QueryCallback<CardUnit>(46886, CardUnit.class));
	}

	public void loadDeals() {
		apiClient.loadDeals(new QueryCallback<Deal>(46881, Deal.class));
	}

	public void acceptFriendRequest(final UserFriendRequest request) {
		// On success the friendship is linked to both users and saved, and the request row is
		// deleted. The current user is then refreshed in one runWithDao call, and 46883 follows.
		apiClient.acceptFriendRequest(request.getRequester().getServerId(), new BaseResponseListener<UserFriendship>(errorHandler) {
			@Override
			public void onSuccess(int statusCode, final UserFriendship response, ApiRequest apiRequest) {
				super.onSuccess(statusCode, response, apiRequest);
				response.setFriend(request.getRequester());
				response.setUser(request.getAddressee());
				database.runWithDao(UserFriendRequest.class, new ThrowingConsumer<Dao<UserFriendRequest, Long>, SQLException>() {
					@Override
					public void accept(Dao<UserFriendRequest, Long> dao)
							throws SQLException {
						database.save(response);
						dao.delete(request);
						database.refreshCurrentUser();
					}
				});
				notifyUi(46883);
			}
		});
	}

	public void loadFriendRequests(final long targetUserId) {
		apiClient.loadFriendRequests(targetUserId, new BaseResponseListener<Collection<UserFriendRequest>>(errorHandler) {
			@Override
			public void onSuccess(int statusCode, Collection<UserFriendRequest> response, ApiRequest request) {
				super.onSuccess(statusCode, response, request);
				// An addressee missing locally is replaced by a User carrying only its server id,
				// so the request still links to someone.
				for (UserFriendRequest friendRequest : response) {
					User user = database.getByServerId(User.class, friendRequest.getAddresseeServerId());
					if (user == null) {
						user = new User();
						user.setServerId(friendRequest.getAddresseeServerId());
					}
					friendRequest.setAddressee(user);
				}
				// Every stored request where the target is either addressee or requester is
				// removed and replaced by the response.
				database.deleteByField(UserFriendRequest.class, "addressee_server_id", targetUserId);
				database.deleteByField(UserFriendRequest.class, "requester_server_id", targetUserId);
				database.saveAll(UserFriendRequest.class, response);
				database.refreshCurrentUser();
			}
		});
	}

	public void deleteFriendRequest(final UserFriendRequest request) {
		long userIdToDelete;
		// The server call needs the other party's id, so the current user must be on one side of
		// the request; otherwise an IllegalArgumentException is thrown.
		if (request.getAddresseeServerId() == database.getCurrentUserId()) {
			userIdToDelete = request.getRequesterServerId();
		} else if (request.getRequesterServerId() == database.getCurrentUserId()) {
			userIdToDelete = request.getAddresseeServerId();
		} else {
			throw new IllegalArgumentException("can not delete friend request not belonging to the logged in user");
		}
		apiClient.deleteFriendRequest(userIdToDelete, new BaseResponseListener<Void>(errorHandler) {
			@Override
			public void onSuccess(int statusCode, Void ignored,
					ApiRequest apiRequest) {
				super.onSuccess(statusCode, ignored, apiRequest);
				database.delete(request);
				database.refreshCurrentUser();
				notifyUi(46883);
			}
		});
	}

	public void sendFriendRequest(final User user) {
		UserFriendRequest request = new UserFriendRequest();
		request.setRequester(getDatabase().getCurrentUser());
		request.setRequesterServerId(getDatabase().getCurrentUserId());
		request.setAddressee(user);
		request.setAddresseeServerId(user.getServerId());
		request.setTimeCreated(new Date());
		// The request is stored locally before sending, and on success the server's version is
		// saved as well. Code 160 is only logged.
		database.save(request);
		apiClient.sendFriendRequest(request.getAddresseeServerId(), new BaseResponseListener<UserFriendRequest>(errorHandler) {
			@Override
			public void onSuccess(int statusCode,
					UserFriendRequest response, ApiRequest apiRequest) {
				super.onSuccess(statusCode, response, apiRequest);
				response.setRequester(getDatabase().getCurrentUser());
				response.setAddressee(user);
				database.save(response);
				database.refreshCurrentUser();
				logger.info("successfully sent friend request");
			}
			@Override
			public void onError(ApiError error, ApiRequest apiRequest) {
				if (error.getErrorCode() == 160) {
					// users are already friends
					logger.info("users are already friends, can't send request");
				} else {
					super.onError(error, apiRequest);
				}
			}
		});
	}

	public void loadFriends(final long friendOf) {
		apiClient.loadFriends(friendOf, new BaseResponseListener<Collection<UserFriendship>>(errorHandler) {
			@Override
			public void onSuccess(int statusCode, Collection<UserFriendship> response, ApiRequest request) {
				super.onSuccess(statusCode, response, request);
				// Each friendship is linked to the locally stored user, which may be null. Then
				// all friendships of friendOf are replaced.
				for (UserFriendship friendship : response) {
					friendship.setUser(database.getByServerId(User.class, friendship.getUserServerId()));
				}
				database.deleteByField(UserFriendship.class,
						"user_server_id", friendOf);
				database.saveAll(UserFriendship.class, response);
				database.refreshCurrentUser();
			}
		});

	}

	public void loadDealLikes(long userId) {
		// Ids of 0 or less are skipped; logout sets the current user id to 0.
		if (userId > 0)  {
			apiClient.loadDealLikes(userId, new QueryCallback<DealLike>(0, DealLike.class).addFilter("user_server_id", userId));
		}
	}

	public void toggleDealLike(final Deal deal) {
		// The local like state picks between unlike and like. The stored like count is adjusted by
		// one only after the server confirms.
		if (database.isLikedByCurrentUser(deal)) {
			apiClient.unlikeDeal(deal.getServerId(), new BaseResponseListener<Void>(errorHandler) {
				@Override
				public void onSuccess(int statusCode, Void ignored, ApiRequest request) {
					super.onSuccess(statusCode, ignored, request);
					DealLike like = database.getDealLike(deal.getServerId());
					if (like != null) {
						database.delete(like);
					}
					database.updateLikeCount(deal.getDbId(), -1);
					notifyUi(46897);
				};
			});
		} else {
			apiClient.likeDeal(new DealLike(deal.getServerId(), database.getCurrentUserId()), new BaseResponseListener<DealLike>(errorHandler) {
				@Override
				public void onSuccess(int statusCode, DealLike response, ApiRequest request) {
					super.onSuccess(statusCode, response, request);
					database.save(response);
					database.updateLikeCount(deal.getDbId(), 1);
					notifyUi(46896);
				};
			});
		}
	}

	public void loadNotifications() {
		apiClient.loadNotifications(new QueryCallback<Notification>(46890, Notification.class));
	}

	public void loadUnreadNotifications() {
		// Asks only for unread notifications; the result is stored like the full load and also
		// sends 46890.
		apiClient.queryNotifications(true, null, new QueryCallback<Notification>(46890, Notification.class));
	}

	public void loadInstantPrizeCards() {
		apiClient.loadInstantPrizeCards(new QueryCallback<InstantPrizeCard>(46890, InstantPrizeCard.class) {
			@Override
			public void onSuccess(int statusCode,
					Collection<InstantPrizeCard> response, ApiRequest request) {
				// Prize cards arriving without a user are assigned the current user before they
				// are stored.
				for (InstantPrizeCard instantPrizeCard : response) {
					if (instantPrizeCard.getUser() == null) {
						instantPrizeCard.setUser(getDatabase().getCurrentUser());
					}
				}
				super.onSuccess(statusCode, response, request);
			}
		});
	}

	public void removeFriend(final User friend) {
		apiClient.removeFriend(friend.getServerId(), new BaseResponseListener<Void>(errorHandler) {
			@Override
			public void onSuccess(int statusCode, Void ignored, ApiRequest request) {
				super.onSuccess(statusCode, ignored, request);
				database.runWithDao(UserFriendship.class, new ThrowingConsumer<Dao<UserFriendship, Long>, SQLException>() {
					@Override
					public void accept(Dao<UserFriendship, Long> dao)
							throws SQLException {
						DeleteBuilder<UserFriendship, Long> db = dao.deleteBuilder();
						// The where clause builds two AND pairs and joins them with or(2),
						// matching the friendship stored in either direction between the two
						// users.
						db.where().eq("friend_server_id", friend.getServerId())
							.and().eq("user_server_id", database.getCurrentUserId())
							.eq("friend_server_id", database.getCurrentUserId())
							.and().eq("user_server_id", friend.getServerId())
							.or(2);
						logger.info(db.prepareStatementString());
						db.delete();
					}
				});
				database.refreshCurrentUser();
				notifyUi(46883);
			}
		});
	}

	public void setPaymentMeansLoading(boolean loading) {
		// The request is sent regardless of the flag; loading only marks it persistent, which
		// keeps it for resending after a re-login.
		apiClient.loadPaymentMeans(new QueryCallback<PaymentMean>(
				46929, PaymentMean.class)).setPersistent(loading);
	}

	public void setSuggestedTradesLoading(boolean loading) {
		final Trade.State[] states = new Trade.State[] {
				Trade.State.SUGGESTED };
		// Requires a current user; outgoing trades are filtered by its db id and the state array
		// passed to the server.
		apiClient.loadOutgoingTrades(queryTrades().setFilters(new String[] {"from_user_id", "state"}, new Object[] {database.getCurrentUser().getDbId(), states}), states).setPersistent(loading);
	}

	public void setTradesReceivedLoading(boolean loading) {
		final Trade.State[] states = new Trade.State[] {
				Trade.State.SENT, Trade.State.CANCELLED, Trade.State.ACCEPTED };
		apiClient.loadIncomingTrades(queryTrades().setFilters(new String[] {"to_user_id", "state"}, new Object[] {database.getCurrentUser().getDbId(), states}), states).setPersistent(loading);
	}

	public void setTradesSentLoading(boolean loading) {
		final Trade.State[] states = new Trade.State[] {
				Trade.State.SENT, Trade.State.ACCEPTED, Trade.State.DECLINED };
		apiClient.loadOutgoingTrades(queryTrades().setFilters(new String[] {"from_user_id", "state"}, new Object[] {database.getCurrentUser().getDbId(), states}), states).setPersistent(loading);
	}

	public void setOrdersLoading(boolean loading) {
		apiClient.loadOrders(new QueryCallback<Order>(
				46928, Order.class)).setPersistent(loading);
	}

	/**
	 * Logs in using a facebook token (also saved for auto retry).
	 */
	public void loginWithFacebook(final String fbToken) {
		this.lastFacebookToken = fbToken;
		this.lastUserId = null;
		this.lastPassword = null;
		// No password is kept, so a later retry goes through the Facebook token.
		apiClient.loginWithFacebook(fbToken, new LoginCallback());
	}

	/**
	 * Logs in using the given token.
	 */
	public void loginWithToken(final String token) {
		// delete last user/pwd/token
		this.lastUserId = null;
		this.lastPassword = null;
		this.lastFacebookToken = null;
		apiClient.loginWithToken(token, new LoginCallback());
	}

	/**
	 * Logs in using the given user ID/password (also saved for auto retry).
	 */
	public void login(final String userId, final String password) {
		this.lastUserId = userId;
		this.lastPassword = password;
		this.lastFacebookToken = null;
		apiClient.login(userId, password, new LoginCallback());
	}

	/**
	 * With lastUserId cleared, RegisterCallback does not fill in a missing e-mail.
	 */
	public void registerWithEmail(String email) {
		// delete last user/pwd/token
		this.lastUserId = null;
		this.lastPassword = null;
		this.lastFacebookToken = null;
		apiClient.registerWithEmail(email, new RegisterCallback());
	}

	public void registerWithFacebook(String fbToken) {
		this.lastUserId = null;
		this.lastPassword = null;
		this.lastFacebookToken = fbToken;
		// A logged-in user without an e-mail gets Facebook connected to the existing account
		// instead of a new registration.
		if (needsEmail()) {
			connectFacebook(fbToken);
		} else {
			apiClient.registerWithFacebook(fbToken, new RegisterCallback());
		}
	}

	public void requestImage(final String url) {
		apiClient.requestImage(url, new RawResponseCallback<ApiRequest>() {
			@Override
			public void onComplete() {
				if (success) {
					// Success passes the raw body and the URL, and failure passes the exception
					// and the URL.
					notifyUi(46858, body, url);
				} else {
					notifyUi(46859, exception, url);
				}
			}
		});
	}

	public boolean needsEmail() {
		User user = getDatabase().getCurrentUser();
		// False when nobody is logged in, so registration then creates a new account.
		return user != null && user.getEmail() == null;
	}

	public ApiRequest connectFacebook(String fbToken) {
		// Current user id 0 means not logged in; the returned request lets the caller track it.
		if (getDatabase().getCurrentUserId() == 0) {
			throw new IllegalStateException("can't connect with facebook if not logged in");
		}
		return apiClient.connectFacebook(fbToken, getDatabase().getCurrentUserId(), new RegisterCallback());
	}

	public void loadCategories() {
		apiClient.loadCategories(new QueryCallback<Category>(46885, Category.class));
	}

	public void register(String name, String userId, String password) {
		lastUserId = userId;
		lastPassword = password;
		lastFacebookToken = null;
		// A current user without an e-mail is completed with these details rather than a new
		// account being created.
		if (needsEmail()) {
			apiClient
				.registerForUser(name, userId, password, getDatabase().getCurrentUserId(), new RegisterCallback());
		} else {
			apiClient.register(name, userId, password, new RegisterCallback());
		}
	}

	public void logout() {
		apiClient.logout(new BaseResponseListener<Void>(errorHandler) {
			@Override
			public void onSuccess(int statusCode, Void response,
					ApiRequest request) {
				logger.info("logout success");
				// Local logout state is reset only after the server confirms; on failure the
				// credentials stay.
				database.setCurrentUserId(0);
				clearCredentials();
				notifyUi(46869);
				super.onSuccess(statusCode, response, request);
			}
		});
	}

	/**
	 * Returns a new order which is initiated directly with a product if the deal has no options,
	 * or instead waits to send the order to the server until a product has been set on the order.
	 * @param deal the deal to order
	 * @return new order, or null if no product is available for deal.
	 */
	public Order createOrder(Deal deal) {
		Order order = null;
		Order newOrder = new Order();
		// The product found without option values becomes the default. Without one, null is
		// returned and nothing is saved.
		Product defaultProduct = database.findProduct(deal
				.getDbId(), null);
		if (defaultProduct != null) {
			newOrder.setProductId(defaultProduct.getServerId());
			newOrder.setUserId(database.getCurrentUserId());
			database.save(newOrder);
			// Orders for deals with options are only saved locally. setOrderProduct later sees
			// server id 0 and creates them; the product is attached after the request, on the
			// object OrderCallback also holds.
			if (deal.getOptions() == null
					|| deal.getOptions().size() == 0) {
				apiClient.createOrder(newOrder, new OrderCallback(newOrder));
			}
			newOrder.setProduct(defaultProduct);
			order = newOrder;
		}
		return order;
	}

	public void setUiListener(UiUpdateListener uiListener) {
		this.uiListener = uiListener;
	}

	/**
	 * Synchronized on the DataModel instance, which differs from the lock of the synchronized
	 * error handler.
	 */
	public synchronized void setLoginInProgress(boolean loginInProgress) {
		this.loginInProgress = loginInProgress;
	}
}
