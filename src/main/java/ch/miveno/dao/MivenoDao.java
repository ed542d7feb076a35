/*
 * Reads and maintains a local ORMLite store of deals, cards, likes, friendships, trades,
 * notifications, credits and payment data. Almost every public query hands an anonymous
 * ThrowingFunction or ThrowingConsumer to callWithDao or runWithDao from BaseDao, which supplies
 * the typed Dao, builds an ORMLite Where and returns its rows, a count or the first match. Several
 * filters are composed from subqueries (liked deal ids, owned-card deal ids, friend ids) passed to
 * in(). Multi-part conditions are added clause by clause and then merged with and(n) or or(n),
 * which combine the last n clauses. The cached current user is shared state: setCurrentUserId
 * stores a server id and drops or refreshes the cache, getCurrentUser reloads it lazily, and the
 * trade and instant-prize queries filter on its db id.
 */
package ch.miveno.dao;

import ch.miveno.entities.Address;
import ch.miveno.entities.Card;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Category;
import ch.miveno.entities.Credit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.DealLike;
import ch.miveno.entities.DealOption;
import ch.miveno.entities.Image;
import ch.miveno.entities.InstantPrize;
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

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import net.vplay.util.ThrowingConsumer;
import net.vplay.util.ThrowingFunction;
import net.vplay.util.Utils;
import net.vplay.util.dao.BaseDao;
import net.vplay.util.dao.entity.BaseEntity;
import net.vplay.util.dao.entity.ServerEntity;

/**
 * Extends BaseDao with the application's entity queries and keeps track of which user is the
 * current one.
 */
public class MivenoDao extends BaseDao
{
    private final Logger logger = Logger.getLogger("MivenoDao");

    /**
     * Server id of the current user. getDealLike and isLikedByCurrentUserId treat 0 as "no current
     * user" and skip the query.
     */
    private long currentUserId;
    /**
     * Cache for the user matching currentUserId. It is null until getCurrentUser loads it, and
     * refreshCurrentUser nulls it when the id no longer matches.
     */
    private User currentUser;

    public MivenoDao(ConnectionSource connectionSource, Executor mainThreadExecutor,
        ExecutorService backgroundExecutor)
    {
        super(connectionSource, mainThreadExecutor, backgroundExecutor);
    }

    /**
     * Matches the like rows for one deal and one user, using the server-id columns. hasLike counts
     * these rows and getDealLike returns the first one.
     */
    private Where<DealLike, Long> likeWhere(long dealId, long userId, Dao<DealLike, Long> dao)
        throws SQLException
    {
        return dao.queryBuilder().where().eq("deal_server_id", dealId).and()
            .eq("user_server_id", userId);
    }

    /**
     * The subquery selects friend_id from the friendship rows whose user_id is the given db id.
     * The outer query keeps users whose id is in that set, sorted by user_name ignoring case
     * through SQLite's NOCASE collation. The returned Where holds exactly one clause, which
     * searchFriends relies on when it calls and(2).
     */
    private Where<User, Long> friendWhere(long userId, Dao<User, Long> dao) throws SQLException
    {
        QueryBuilder<UserFriendship, Long> builder =
            getDao(UserFriendship.class).queryBuilder()
            .selectColumns("friend_id");
        builder.where().eq("user_id", userId);
        return dao.queryBuilder()
            .orderByRaw("user_name COLLATE NOCASE ASC").where().in("id", builder);
    }

    /**
     * Adds three LIKE clauses with the same pattern and merges them with or(3), so a user matches
     * when the first, last or user name fits. The result is one combined clause appended to the
     * given Where.
     */
    private Where<User, Long> filterByName(CharSequence query, Where<User, Long> where)
        throws SQLException
    {
        query = Utils.toLikePattern(query);
        return where.like("first_name", query).like("last_name", query).like("user_name", query)
            .or(3);
    }

    /**
     * Wraps a single state and the given user columns for queryTrades. getSuggestedTrades uses it
     * to match either side of a trade.
     */
    private Collection<? extends Trade> tradesForStateAndColumn(final Trade.State state,
        final String... columns)
    {
        return queryTrades(new Trade.State[]{state}, columns);
    }

    /**
     * Wraps a single user column and the given states for queryTrades. The incoming and outgoing
     * lists use it.
     */
    private Collection<? extends Trade> tradesForColumnAndStates(final String column,
        final Trade.State... states)
    {
        return queryTrades(states, new String[]{column});
    }


    /**
     * Builds a trade filter from two optional groups, user columns and states, with newest
     * time_updated first. Each group is OR-ed inside itself and counted once in num. When both
     * groups are present, and(2) joins them. Example: states {SUGGESTED} and columns {to_user_id,
     * from_user_id} become (to_user_id = me OR from_user_id = me) AND state = SUGGESTED.
     */
    private Collection<? extends Trade> queryTrades(final Trade.State[] states,
        final String[] columns)
    {
        return callWithDao(Trade.class,
            new ThrowingFunction<Collection<? extends Trade>, Dao<Trade, Long>, SQLException>()
        {
            @Override
            public Collection<? extends Trade> apply(final Dao<Trade, Long> dao)
                throws SQLException
            {
                final Where<Trade, Long> where =
                    dao.queryBuilder().orderBy("time_updated", false).where();
                int num = 0;

                if (columns != null && columns.length > 0)
                {
                    // Every column is compared with the current user's db id, so a current user
                    // must be loadable whenever columns are passed.
                    for (final String column : columns) where.eq(column, getCurrentUser().getDbId());
                    // A single clause needs no OR. Calling or(1) is skipped so that the group
                    // still counts as one clause.
                    if (columns.length > 1) where.or(columns.length);
                    num++;
                }

                if (states != null && states.length > 0)
                {
                    for (final Trade.State state : states) where.eq("state", state);
                    if (states.length > 1) where.or(states.length);
                    num++;
                }

                // When only one group was added, it is already the whole condition, so and(2) runs
                // only when both groups exist.
                if (num == 2) where.and(2);

                return where.query();
            }
        });
    }

    /**
     * Returns deals ordered by number whose server id is in the liked-deal subquery, or not in it
     * when isLiked is false. When a card subquery is given, a second IN clause also requires the
     * deal to be among those the user holds cards for.
     */
    private List<Deal> queryDeals(final Dao<Deal, Long> dao,
        final QueryBuilder<DealLike, Long> likedDealIdQuery,
        final QueryBuilder<Card, Long> cardDealIdQuery, final boolean isLiked)
        throws SQLException
    {
        final Where<Deal, Long> where =
            dao.queryBuilder().orderBy("number", true).where();
        // not() negates the next clause only, which here is the IN on liked ids. The optional card
        // condition stays positive.
        if (!isLiked) where.not();
        where.in("server_id", likedDealIdQuery);
        if (cardDealIdQuery != null) where.and().in("server_id", cardDealIdQuery);
        return where.query();
    }

    /**
     * Subquery of distinct deal ids for which the user holds at least one card, meaning a quantity
     * of 1 or more.
     */
    private QueryBuilder<Card, Long> cardDealIdQuery(final long userId)
        throws SQLException
    {
        final QueryBuilder<Card, Long> cardDealIdQuery =
            getDao(Card.class).queryBuilder().distinct()
                .selectColumns("deal_id");
        cardDealIdQuery.where().ge("quantity", 1).and().eq("user_id", userId);
        return cardDealIdQuery;
    }

    /**
     * Subquery of distinct deal server ids that the user has liked.
     */
    private QueryBuilder<DealLike, Long> likedDealIdQuery(final long userId)
        throws SQLException
    {
        final QueryBuilder<DealLike, Long> likedDealIdQuery =
            getDao(DealLike.class).queryBuilder().distinct()
                .selectColumns("deal_server_id");
        likedDealIdQuery.where().eq("user_server_id", userId);
        return likedDealIdQuery;
    }

    /**
     * Looks up the single card row that matches the unit's deal, the unit's number and the user,
     * and returns its quantity. It returns 0 when no such row exists.
     */
    public int getCardQuantity(final CardUnit cardUnit, final long userId)
    {
        return Utils.toInt(callWithDao(Card.class,
            new ThrowingFunction<Integer, Dao<Card, Long>, SQLException>()
        {
            @Override
            public Integer apply(final Dao<Card, Long> dao)
                throws SQLException
            {
                final Card card =
                    dao.queryBuilder().where()
                        .eq("deal_id", cardUnit.getDealServerId()).and()
                        .eq("number", cardUnit.getNumber()).and()
                        .eq("user_id", userId).queryForFirst();
                return card == null ? 0 : card.getQuantity();
            }
        }));
    }

    /**
     * Counts notifications whose code is one of the given codes and that are not yet consumed.
     */
    public int countUnconsumedNotifications(final Notification.MessageCode... codes)
    {
        return Utils.toInt(callWithDao(Notification.class,
            new ThrowingFunction<Integer, Dao<Notification, Long>, SQLException>()
        {
            @Override
            public Integer apply(final Dao<Notification, Long> dao)
                throws SQLException
            {
                // The cast passes the enum array itself as the varargs value list of in().
                return (int) dao.queryBuilder().where().in("code", (Object[]) codes)
                    .and().eq("is_consumed", false).countOf();
            }
        }));
    }

    public Deal getDeal(final long id)
    {
        return findById(Deal.class, id);
    }

    /**
     * Looks up the card's unit by number and deal. When no unit matches, it falls back to
     * Image.EMPTY instead of null.
     */
    public Image getCardImage(final Card card)
    {
        final CardUnit cardUnit = findCardUnit(card);
        return cardUnit != null ? cardUnit.getImage() : Image.EMPTY;
    }

    /**
     * Finds the first product of the deal. When minAge is given, the product's min_age must also
     * be strictly below it or unset.
     */
    public Product findProduct(final long dealId, final Integer minAge)
    {
        return callWithDao(Product.class,
            new ThrowingFunction<Product, Dao<Product, Long>, SQLException>()
        {
            @Override
            public Product apply(final Dao<Product, Long> dao) throws SQLException
            {
                Where<Product, Long> where = dao.queryBuilder().where();
                // Produces (min_age < minAge OR min_age IS NULL) AND the deal clause that follows.
                // Example: minAge 18 accepts products with min_age 16 or null and rejects one with
                // min_age 18.
                if (minAge != null) where.lt("min_age", minAge).isNull("min_age").or(2).and();
                return where.eq("deal_id", dealId).queryForFirst();
            }
        });
    }

    /**
     * Finds a product that carries every given option value. For each value it adds an IN clause
     * over the product ids linked to that value, then and(size) requires all of them. Example: two
     * values produce id IN (ids for value A) AND id IN (ids for value B).
     */
    public Product findProductByOptions(final Collection<DealOption.Value> options)
    {
        return callWithDao(Product.class,
            new ThrowingFunction<Product, Dao<Product, Long>, SQLException>()
        {
            @Override
            public Product apply(final Dao<Product, Long> dao) throws SQLException
            {
                final Where<Product, Long> where = dao.queryBuilder().where();
                for (final DealOption.Value option : options)
                {
                    final QueryBuilder<Product.ConfigValue, Long> productIdQuery =
                        getDao(Product.ConfigValue.class).queryBuilder();
                    productIdQuery.selectColumns("product_id").where()
                        .eq("value_id", option.getDbId());
                    where.in("id", productIdQuery);
                }
                return where.and(options.size()).queryForFirst();
            }
        });
    }

    /**
     * Filters the user's friends, looked up by db id, by name. friendWhere leaves one clause and
     * filterByName adds one OR-ed clause, so and(2) joins them into friend AND name-match. The
     * result keeps friendWhere's case-insensitive user_name order.
     */
    public Collection<? extends User> searchFriends(final long userId, final CharSequence query)
    {
        return callWithDao(User.class,
            new ThrowingFunction<Collection<? extends User>, Dao<User, Long>, SQLException>()
        {
            @Override
            public Collection<? extends User> apply(final Dao<User, Long> dao) throws SQLException
            {
                return filterByName(query, friendWhere(userId, dao)).and(2).query();
            }
        });
    }

    /**
     * Uses the user's db id, because the friendship table is queried on user_id and friend_id.
     */
    public Collection<User> getFriends(final User user)
    {
        return getFriendsOf(user.getDbId());
    }

    public List<Deal> getAllDeals()
    {
        return queryAllOrderedBy(Deal.class, "number");
    }

    /**
     * Lists the deals of a category, matched by the category's server id. Featured deals come
     * first (is_featured descending), and ties are broken by ascending number.
     */
    public List<Deal> getDealsByCategory(final Category category)
    {
        return callWithDao(Deal.class,
            new ThrowingFunction<List<Deal>, Dao<Deal, Long>, SQLException>()
        {
            @Override
            public List<Deal> apply(final Dao<Deal, Long> dao) throws SQLException
            {
                return dao.queryBuilder().orderBy("is_featured", false)
                    .orderBy("number", true).where()
                    .eq("category_id", category.getServerId()).query();
            }
        });
    }

    /**
     * Lists the card units of a deal, matched on the deal's server id and ordered by unit number.
     */
    public List<CardUnit> getCardUnits(final Deal deal)
    {
        return callWithDao(CardUnit.class,
            new ThrowingFunction<List<CardUnit>, Dao<CardUnit, Long>, SQLException>()
        {
            @Override
            public List<CardUnit> apply(final Dao<CardUnit, Long> dao) throws SQLException
            {
                return dao.queryBuilder().orderBy("number", true).where()
                    .eq("deal_server_id", deal.getServerId()).query();
            }
        });
    }

    /**
     * Each non-null argument adds one equality clause and is counted in num. A null argument means
     * no filter on that field. Results are ordered with the newest first. Example: code X, isSeen
     * false and isConsumed null give two clauses, which and(2) joins.
     */
    public List<Notification> getNotifications(final Notification.MessageCode code,
        final Boolean isSeen, final Boolean isConsumed)
    {
        return callWithDao(Notification.class,
            new ThrowingFunction<List<Notification>, Dao<Notification, Long>, SQLException>()
        {
            @Override
            public List<Notification> apply(final Dao<Notification, Long> dao)
                throws SQLException
            {
                int num = 0;

                final Where<Notification, Long> where =
                    dao.queryBuilder().orderBy("time_created", false).where();

                if (code != null)
                {
                    where.eq("code", code);
                    num++;
                }

                if (isSeen != null)
                {
                    where.eq("is_seen", isSeen);
                    num++;
                }

                if (isConsumed != null)
                {
                    where.eq("is_consumed", isConsumed);
                    num++;
                }

                // With no filters, the Where above holds no clauses, so a fresh builder without a
                // where clause is queried instead.
                if (num == 0) return dao.queryBuilder().orderBy("time_created", false).query();
                // A single clause is used as it is, because and(n) is needed only to merge two or
                // three clauses.
                if (num > 1) where.and(num);

                return where.query();
            }
        });
    }

    /**
     * Matches deals by name using Utils.toLikePattern. When the query is numeric, a deal whose
     * number equals the query also matches. Example: "42" finds deals whose name fits the pattern
     * or whose number is 42.
     */
    public List<Deal> searchDeals(final CharSequence query)
    {
        return callWithDao(Deal.class,
            new ThrowingFunction<List<Deal>, Dao<Deal, Long>, SQLException>()
        {
            @Override
            public List<Deal> apply(final Dao<Deal, Long> dao) throws SQLException
            {
                final Where<Deal, Long> where = dao.queryBuilder().where()
                    .like("name", Utils.toLikePattern(query));

                if (Utils.isNumeric(query))
                {
                    where.or().eq("number", query);
                }

                return where.query();
            }
        });
    }

    /**
     * Returns only deals for which the user holds at least one card, split into the liked ones
     * (isLiked true) or the ones not liked.
     */
    public List<Deal> getUserDeals(final boolean isLiked, final long userId)
    {
        return callWithDao(Deal.class,
            new ThrowingFunction<List<Deal>, Dao<Deal, Long>, SQLException>()
        {
            @Override
            public List<Deal> apply(final Dao<Deal, Long> dao) throws SQLException
            {
                return queryDeals(dao, likedDealIdQuery(userId), cardDealIdQuery(userId), isLiked);
            }
        });
    }

    /**
     * Returns the first row of the given entity type whose server_id equals the id, or no row when
     * none matches.
     */
    public <T extends BaseEntity> T getByServerId(final Class<T> entityType,
        final long serverId)
    {
        return callWithDao(entityType,
            new ThrowingFunction<T, Dao<T, Long>, SQLException>()
        {
            @Override
            public T apply(final Dao<T, Long> dao) throws SQLException
            {
                return dao.queryBuilder().where()
                    .eq("server_id", serverId).queryForFirst();
            }
        });
    }

    /**
     * Applies delta to num_likes in SQL instead of loading the deal, and matches the deal on its
     * id column.
     */
    public void updateLikeCount(final long dealId, final int delta)
    {
        runWithDao(Deal.class, new ThrowingConsumer<Dao<Deal, Long>, SQLException>()
        {
            @Override
            public void accept(final Dao<Deal, Long> dao) throws SQLException
            {
                final UpdateBuilder<Deal, Long> builder = dao.updateBuilder();
                // MAX(..., 0) keeps the like count from dropping below zero
                builder.updateColumnExpression("num_likes",
                    String.format("MAX(%s %+d, 0)",
                        "num_likes", delta));
                builder.where().eq("id", dealId);
                builder.update();
            }
        });
    }

    /**
     * Passes the option and option-value DAOs and the product's deal to the product so it can
     * build its configuration. Unlike most methods here, it lets SQLException reach the caller.
     */
    public void initProductConfiguration(final Product product)
        throws SQLException
    {
        product.initConfiguration(getDao(DealOption.class),
            getDao(DealOption.Value.class), product.getDeal());
    }

    /**
     * Turns the entities into their server ids and hands them to deleteStale. Rows whose server id
     * is not among the given entities, and that match the optional column values, are removed.
     */
    public <T extends ServerEntity> void deleteMissing(final Class<T> entityType,
        final Collection<? extends T> entities, final String[] columns,
        final Object[] values)
    {
        deleteStale(entityType, Utils.map(entities,
            new Utils.Mapper<T, Long>()
        {
            @Override
            public Long apply(final T item)
            {
                return item.getServerId();
            }
        }), columns, values);
    }

    /**
     * Registers the caller's classes first, then the fixed set of entity classes used by this DAO,
     * including the nested Value, ConfigValue, RedemptionInfo, Payment and Trade.Card types.
     */
    @Override
    public void registerEntityClasses(final Class<?>... entityTypes)
    {
        super.registerEntityClasses(entityTypes);
        super.registerEntityClasses(Image.class, User.class, Address.class, UserSettings.class,
            UserFriendship.class, UserFriendRequest.class, DealLike.class, Deal.class,
            DealOption.class, DealOption.Value.class, Category.class, Credit.class,
            CardUnit.class, Card.class, InstantPrizeCard.class,
            InstantPrizeCard.RedemptionInfo.class, InstantPrize.class, Product.class,
            Product.ConfigValue.class, Order.class, Order.Payment.class, PaymentMean.class,
            Trade.class, Trade.Card.class, Notification.class);
    }

    /**
     * True when at least one like row exists for the deal server id and the user id.
     */
    public boolean hasLike(final long dealId, final long userId)
    {
        return Utils.toBoolean(callWithDao(DealLike.class,
            new ThrowingFunction<Boolean, Dao<DealLike, Long>, SQLException>()
        {
            @Override
            public Boolean apply(final Dao<DealLike, Long> dao) throws SQLException
            {
                return likeWhere(dealId, userId, dao).countOf() > 0;
            }
        }));
    }

    public boolean isDealLiked(final Deal deal, final long userId)
    {
        return hasLike(deal.getServerId(), userId);
    }

    /**
     * Checks only the direction from user to friend, using server-id columns. A friendship stored
     * only from friend to user is not found here.
     */
    public boolean areFriends(final User user, final User friend)
    {
        return Utils.toBoolean(callWithDao(UserFriendship.class,
            new ThrowingFunction<Boolean, Dao<UserFriendship, Long>, SQLException>()
        {
            @Override
            public Boolean apply(final Dao<UserFriendship, Long> dao) throws SQLException
            {
                return dao.queryBuilder().where()
                    .eq("user_server_id", user.getServerId()).and()
                    .eq("friend_server_id", friend.getServerId()).countOf() > 0;
            }
        }));
    }

    /**
     * Matches a card to its unit by card number within the same deal server id and returns the
     * first match.
     */
    public CardUnit findCardUnit(final Card card)
    {
        return callWithDao(CardUnit.class,
            new ThrowingFunction<CardUnit, Dao<CardUnit, Long>, SQLException>()
        {
            @Override
            public CardUnit apply(final Dao<CardUnit, Long> dao) throws SQLException
            {
                return dao.queryBuilder().where().eq("number", card.getNumber()).and()
                    .eq("deal_server_id", card.getDealServerId()).queryForFirst();
            }
        });
    }

    public Deal getDealById(final long serverId)
    {
        return getByServerId(Deal.class, serverId);
    }

    /**
     * Returns users whose db id appears as requester_id in friend requests addressed to the given
     * user's db id.
     */
    public Collection<User> getFriendRequesters(final User user)
    {
        return callWithDao(User.class,
            new ThrowingFunction<Collection<User>, Dao<User, Long>, SQLException>()
        {
            @Override
            public Collection<User> apply(final Dao<User, Long> dao) throws SQLException
            {
                final QueryBuilder<UserFriendRequest, Long> requesterIdQuery =
                    getDao(UserFriendRequest.class).queryBuilder()
                        .selectColumns("requester_id");
                requesterIdQuery.where().eq("addressee_id", user.getDbId());
                return dao.queryBuilder().where().in("id", requesterIdQuery).query();
            }
        });
    }

    public List<Order> getOrders()
    {
        return queryAllOrderedBy(Order.class, "status");
    }

    /**
     * Like getUserDeals but without the card filter. It returns every liked deal, or every deal
     * the user has not liked.
     */
    public List<Deal> getLikedDeals(final boolean isLiked, final long userId)
    {
        return callWithDao(Deal.class,
            new ThrowingFunction<List<Deal>, Dao<Deal, Long>, SQLException>()
        {
            @Override
            public List<Deal> apply(final Dao<Deal, Long> dao) throws SQLException
            {
                return queryDeals(dao, likedDealIdQuery(userId), null, isLiked);
            }
        });
    }

    /**
     * Deletes rows of the entity type whose server_id is not among serverIds, further restricted
     * by column equality when columns and values are given with equal lengths. When the lengths
     * differ, the column restriction is ignored. Example: ids {5, 7} plus a column condition
     * delete only the matching rows whose server_id is neither 5 nor 7.
     */
    public <T extends ServerEntity> void deleteStale(final Class<T> entityType,
        final Collection<Long> serverIds, final String[] columns, final Object[] values)
    {
        runWithDao(entityType, new ThrowingConsumer<Dao<T, Long>, SQLException>()
        {
            @Override
            public void accept(final Dao<T, Long> dao) throws SQLException
            {
                int num = 0;
                final boolean hasAttributes =
                    columns != null && columns.length > 0 && values != null &&
                    values.length == columns.length;
                final DeleteBuilder<T, Long> builder = dao.deleteBuilder();
                // With an empty id collection and no usable attributes no Where is created, so the
                // delete that follows runs without any condition.
                final Where<T, Long> where =
                    serverIds.size() > 0 || hasAttributes ? builder.where() : null;

                if (serverIds.size() > 0)
                {
                    where.not().in("server_id", serverIds);
                    num++;
                }

                if (hasAttributes)
                {
                    // The code counts the equality conditions as one clause, so that and(2) can
                    // join them with the server-id clause.
                    addEqualsConditions(where, columns, values);
                    num++;
                }

                if (num == 2) where.and(2);

                builder.delete();
            }
        });
    }

    public boolean isLikedByCurrentUser(final Deal deal)
    {
        return isLikedByCurrentUserId(deal.getServerId());
    }

    /**
     * A pending request in either direction counts, so the order of the two arguments does not
     * matter.
     */
    public boolean hasPendingRequest(final User user1, final User user2)
    {
        return hasFriendRequest(user1, user2) || hasFriendRequest(user2, user1);
    }

    public Category getCategory(final long id)
    {
        return getByServerId(Category.class, id);
    }

    public List<PaymentMean> getPaymentMeans()
    {
        return queryAllOrderedBy(PaymentMean.class, "alias");
    }

    /**
     * Counts the current user's card rows for the deal that have a quantity of at least 1. The
     * deal counts as complete only when exactly 4 such rows exist, so 3 rows or 5 rows both give
     * false.
     */
    public boolean isDealComplete(final Deal deal)
    {
        return Utils.toBoolean(callWithDao(Card.class,
            new ThrowingFunction<Boolean, Dao<Card, Long>, SQLException>()
        {
            @Override
            public Boolean apply(final Dao<Card, Long> dao) throws SQLException
            {
                return dao.queryBuilder().where().eq("user_id", getCurrentUserId()).and()
                    .eq("deal_id", deal.getServerId()).and().ge("quantity", 1).countOf() == 4;
            }
        }));
    }

    /**
     * Checks a request in one direction only, from requester to addressee, on server-id columns.
     * hasPendingRequest checks both directions.
     */
    public boolean hasFriendRequest(final User requester, final User addressee)
    {
        return Utils.toBoolean(callWithDao(UserFriendRequest.class,
            new ThrowingFunction<Boolean, Dao<UserFriendRequest, Long>, SQLException>()
        {
            @Override
            public Boolean apply(final Dao<UserFriendRequest, Long> dao)
                throws SQLException
            {
                return dao.queryBuilder().where()
                    .eq("requester_server_id", requester.getServerId()).and()
                    .eq("addressee_server_id", addressee.getServerId()).countOf() > 0;
            }
        }));
    }

    public List<InstantPrizeCard> getInstantPrizeCards()
    {
        return callWithDao(InstantPrizeCard.class,
            new ThrowingFunction<List<InstantPrizeCard>, Dao<InstantPrizeCard, Long>, SQLException>()
        {
            @Override
            public List<InstantPrizeCard> apply(final Dao<InstantPrizeCard, Long> dao)
                throws SQLException
            {
                // Needs a loaded current user, and filters by its db id rather than currentUserId.
                return dao.queryBuilder().where().eq("user_id", getCurrentUser().getDbId()).query();
            }
        });
    }

    /**
     * Joins the user's card-holding deals with the liked ones first and then the unliked ones,
     * each part ordered by number. A null part is skipped instead of added.
     */
    public List<Deal> getAllUserDeals(final long userId)
    {
        final List<Deal> likedDeals = getUserDeals(true, userId);
        final List<Deal> otherDeals = getUserDeals(false, userId);

        final List<Deal> allDeals = likedDeals == null ? new ArrayList<Deal>() :
            new ArrayList<Deal>(likedDeals);
        if (otherDeals != null) allDeals.addAll(otherDeals);

        return allDeals;
    }

    public Credit getCredit(final long userId)
    {
        return callWithDao(Credit.class,
            new ThrowingFunction<Credit, Dao<Credit, Long>, SQLException>()
        {
            @Override
            public Credit apply(final Dao<Credit, Long> dao) throws SQLException
            {
                return dao.queryBuilder().where().eq("user_server_id", userId).queryForFirst();
            }
        });
    }

    public List<Notification> getAllNotifications()
    {
        return callWithDao(Notification.class,
            new ThrowingFunction<List<Notification>, Dao<Notification, Long>, SQLException>()
        {
            @Override
            public List<Notification> apply(final Dao<Notification, Long> dao) throws SQLException
            {
                return dao.queryBuilder().orderBy("time_created", false).query();
            }
        });
    }

    public List<Category> getCategories()
    {
        return queryAll(Category.class);
    }

    /**
     * Like countCredits, but stops at whether any credit row exists for the user server id.
     */
    public boolean hasCredit(final long userId)
    {
        return Utils.toBoolean(callWithDao(Credit.class,
            new ThrowingFunction<Boolean, Dao<Credit, Long>, SQLException>()
        {
            @Override
            public Boolean apply(final Dao<Credit, Long> dao) throws SQLException
            {
                return dao.queryBuilder().where().eq("user_server_id", userId).countOf() > 0;
            }
        }));
    }

    public long countCredits(final long userId)
    {
        return Utils.toLong(callWithDao(Credit.class,
            new ThrowingFunction<Long, Dao<Credit, Long>, SQLException>()
        {
            @Override
            public Long apply(final Dao<Credit, Long> dao) throws SQLException
            {
                return dao.queryBuilder().where().eq("user_server_id", userId).countOf();
            }
        }));
    }

    /**
     * At most 10 deals, with the lowest rank value first.
     */
    public List<Deal> getTopDeals()
    {
        return callWithDao(Deal.class,
            new ThrowingFunction<List<Deal>, Dao<Deal, Long>, SQLException>()
        {
            @Override
            public List<Deal> apply(final Dao<Deal, Long> dao) throws SQLException
            {
                return dao.queryBuilder().orderBy("rank", true).limit(10L).query();
            }
        });
    }

    /**
     * Returns the value with the lowest server_id among those belonging to the option.
     */
    public DealOption.Value getOptionValue(final long optionId)
    {
        return callWithDao(DealOption.Value.class,
            new ThrowingFunction<DealOption.Value, Dao<DealOption.Value, Long>, SQLException>()
        {
            @Override
            public DealOption.Value apply(final Dao<DealOption.Value, Long> dao)
                throws SQLException
            {
                return dao
                    .queryBuilder().orderBy("server_id", true).where()
                    .eq("option_id", optionId).queryForFirst();
            }
        });
    }

    /**
     * Returns null rather than an empty collection when no current user can be loaded. The same
     * holds for getCurrentUserFriendRequests.
     */
    public Collection<? extends User> getCurrentUserFriends()
    {
        final User currentUser = getCurrentUser();
        return currentUser == null ? null : getFriends(currentUser);
    }

    public Collection<? extends User> getCurrentUserFriendRequests()
    {
        final User currentUser = getCurrentUser();
        return currentUser == null ? null : getFriendRequesters(currentUser);
    }

    public Collection<User> getFriendsOf(final long userId)
    {
        return callWithDao(User.class,
            new ThrowingFunction<Collection<User>, Dao<User, Long>, SQLException>()
        {
            @Override
            public Collection<User> apply(final Dao<User, Long> dao) throws SQLException
            {
                return friendWhere(userId, dao).query();
            }
        });
    }

    /**
     * Loads the user lazily by the current server id and caches it. When no user matches, the
     * cache stays null, so every later call queries again until one is found.
     */
    public User getCurrentUser()
    {
        if (currentUser == null)
        {
            currentUser = getByServerId(User.class, currentUserId);
            if (currentUser != null)
            {
                // Logs the user and the size of its friends collection each time the cache is
                // filled.
                logger.info("current user: " + currentUser.getName() + " (" + currentUser.getServerId() + "/" + currentUser.getDbId() + "), friends.size() = " + currentUser.getFriends().size());
            }
        }
        return currentUser;
    }

    /**
     * The new id must be stored before refreshCurrentUser runs, because that method compares it
     * with the cached user's server id to decide whether to drop the cache or reload it.
     */
    public void setCurrentUserId(final long currentUserId)
    {
        this.currentUserId = currentUserId;
        refreshCurrentUser();
    }

    public long getCurrentUserId()
    {
        return currentUserId;
    }

    /**
     * Returns the current user's like for the deal server id. It returns null right away when the
     * current user id is 0.
     */
    public DealLike getDealLike(final long dealId)
    {
        return getCurrentUserId() == 0 ? null : callWithDao(DealLike.class,
            new ThrowingFunction<DealLike, Dao<DealLike, Long>, SQLException>()
        {
            @Override
            public DealLike apply(final Dao<DealLike, Long> dao) throws SQLException
            {
                return likeWhere(dealId, getCurrentUserId(), dao).queryForFirst();
            }
        });
    }

    /**
     * Drops the cache when it is empty or holds a different user, so the next getCurrentUser call
     * reloads it. Otherwise it refreshes the same cached object from the database.
     */
    public void refreshCurrentUser()
    {
        if (currentUser == null || currentUser.getServerId() != currentUserId)
        {
            currentUser = null;
        }
        else
        {
            refresh(currentUser);
        }
    }

    /**
     * With an id of 0, the short-circuit skips the like query and returns false.
     */
    public boolean isLikedByCurrentUserId(final long dealId)
    {
        return getCurrentUserId() != 0 && hasLike(dealId, getCurrentUserId());
    }

    public int countUnseenNotifications()
    {
        return Utils.toInt(callWithDao(Notification.class,
            new ThrowingFunction<Integer, Dao<Notification, Long>, SQLException>()
        {
            @Override
            public Integer apply(final Dao<Notification, Long> dao)
                throws SQLException
            {
                return (int) dao.queryBuilder().where().eq("is_seen", false).countOf();
            }
        }));
    }

    /**
     * Trades sent to the current user, where SENT trades come first and are followed by ACCEPTED
     * or CANCELLED ones. Because the two parts are queried separately, the time_updated order
     * holds only inside each part.
     */
    public Collection<? extends Trade> getIncomingTrades()
    {
        final List<Trade> incoming =
            new ArrayList<Trade>(tradesForColumnAndStates("to_user_id", Trade.State.SENT));

        incoming.addAll(tradesForColumnAndStates("to_user_id", Trade.State.ACCEPTED,
            Trade.State.CANCELLED));

        return incoming;
    }

    /**
     * Suggested trades in which the current user is on either side.
     */
    public Collection<? extends Trade> getSuggestedTrades()
    {
        return tradesForStateAndColumn(Trade.State.SUGGESTED, "to_user_id", "from_user_id");
    }

    /**
     * Trades from the current user. The SENT trades come first, followed by ACCEPTED or DECLINED
     * ones, each part newest first.
     */
    public Collection<? extends Trade> getOutgoingTrades()
    {
        final List<Trade> outgoing =
            new ArrayList<Trade>(tradesForColumnAndStates("from_user_id", Trade.State.SENT));

        outgoing.addAll(tradesForColumnAndStates("from_user_id", Trade.State.ACCEPTED,
            Trade.State.DECLINED));

        return outgoing;
    }

    /**
     * No ordering is applied, so the row returned is whichever the database yields first.
     */
    public PaymentMean getFirstPaymentMean()
    {
        return callWithDao(PaymentMean.class,
            new ThrowingFunction<PaymentMean, Dao<PaymentMean, Long>, SQLException>()
        {
            @Override
            public PaymentMean apply(final Dao<PaymentMean, Long> dao) throws SQLException
            {
                return dao.queryBuilder().queryForFirst();
            }
        });
    }
}
