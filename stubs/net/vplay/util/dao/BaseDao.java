/*
 * Stand-in for the maker's library net.vplay.util, which is published nowhere (see README).
 */
package net.vplay.util.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.ParameterizedType;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.vplay.util.ThrowingConsumer;
import net.vplay.util.ThrowingFunction;
import net.vplay.util.dao.entity.BaseEntity;
import net.vplay.util.dao.entity.ServerEntity;

/**
 * ORMLite access for the registered entity classes. Every call runs on the database thread and
 * returns when it is done; a call made from that thread runs at once, so calls may nest. Writes
 * post onDataChanged and onDataUpdated to the main thread. Saving matches a stored row by server
 * id, or else by the table's unique column combination, and stores the entities an entity refers
 * to and the collections it holds.
 */
public class BaseDao {
    private static final Logger LOGGER = Logger.getLogger("BaseDao");

    private final ConnectionSource connectionSource;
    private final Executor mainThreadExecutor;
    private final ExecutorService backgroundExecutor;
    private final List<Class<?>> entityClasses = new ArrayList<>();
    private final ThreadLocal<Boolean> onDatabaseThread = new ThreadLocal<>();
    private final LiveCache cache = new LiveCache();

    public BaseDao(ConnectionSource connectionSource, Executor mainThreadExecutor,
                   ExecutorService backgroundExecutor) {
        this.connectionSource = connectionSource;
        this.mainThreadExecutor = mainThreadExecutor;
        this.backgroundExecutor = backgroundExecutor;
    }

    public void registerEntityClasses(Class<?>... entityTypes) {
        for (Class<?> type : entityTypes) {
            if (!entityClasses.contains(type)) {
                entityClasses.add(type);
            }
        }
    }

    /** Registers the entity classes and creates their missing tables. */
    public void init() throws SQLException {
        registerEntityClasses();
        run(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (Class<?> type : entityClasses) {
                    TableUtils.createTableIfNotExists(connectionSource, type);
                }
                return null;
            }
        });
    }

    /** The DAO of the type; it hands out one instance per stored row, kept up to date by writes. */
    public <T> Dao<T, Long> getDao(Class<T> type) throws SQLException {
        Dao<T, Long> dao = DaoManager.createDao(connectionSource, type);
        if (dao.getObjectCache() != cache) {
            dao.setObjectCache(cache);
        }
        return dao;
    }

    protected void onDataChanged(Class<? extends BaseEntity> type, boolean wasModified, boolean threadMatches) {
    }

    protected void onDataUpdated(Class<? extends BaseEntity> type, boolean wasModified, boolean threadMatches) {
    }

    /** Returns the function's result, or null when it fails. */
    public <T, R> R callWithDao(final Class<T> type, final ThrowingFunction<R, Dao<T, Long>, SQLException> function) {
        try {
            return run(new Callable<R>() {
                @Override
                public R call() throws Exception {
                    return function.apply(getDao(type));
                }
            });
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "query on " + type.getSimpleName() + " failed", e);
            return null;
        }
    }

    /** Runs the consumer as one write; the instances handed out for the type are read again after it. */
    public <T> void runWithDao(final Class<T> type, final ThrowingConsumer<Dao<T, Long>, SQLException> consumer) {
        write(type, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Dao<T, Long> dao = getDao(type);
                consumer.accept(dao);
                for (T live : cache.instances(type)) {
                    reload(dao, live);
                }
                return 1;
            }
        });
    }

    public <T> T findById(final Class<T> type, final long id) {
        return callWithDao(type, new ThrowingFunction<T, Dao<T, Long>, SQLException>() {
            @Override
            public T apply(Dao<T, Long> dao) throws SQLException {
                return dao.queryForId(id);
            }
        });
    }

    public <T> List<T> queryAll(Class<T> type) {
        return queryAllOrderedBy(type, null);
    }

    public <T> List<T> queryAllOrderedBy(final Class<T> type, final String column) {
        return callWithDao(type, new ThrowingFunction<List<T>, Dao<T, Long>, SQLException>() {
            @Override
            public List<T> apply(Dao<T, Long> dao) throws SQLException {
                QueryBuilder<T, Long> builder = dao.queryBuilder();
                return (column == null ? builder : builder.orderBy(column, true)).query();
            }
        });
    }

    /** Reloads the entity's fields and collections from its stored row. */
    @SuppressWarnings("unchecked")
    public <T> void refresh(final T entity) {
        callWithDao((Class<T>) entity.getClass(), new ThrowingFunction<Integer, Dao<T, Long>, SQLException>() {
            @Override
            public Integer apply(Dao<T, Long> dao) throws SQLException {
                reload(dao, entity);
                return 1;
            }
        });
    }

    /**
     * Reads the row into the given instance, which stays the one handed out for it. The cached
     * instance is set aside first, as the DAO would otherwise read the row into itself.
     */
    @SuppressWarnings("unchecked")
    private <T> void reload(Dao<T, Long> dao, T entity) throws SQLException {
        Class<T> type = (Class<T>) entity.getClass();
        long id = ((BaseEntity) entity).getDbId();
        dao.getObjectCache().remove(type, id);
        dao.refresh(entity);
        dao.getObjectCache().put(type, id, entity);
    }

    /**
     * Leaves one clause: column = value for each pair, all of them and-ed. An array value matches
     * any of its elements.
     */
    public <T> void addEqualsConditions(Where<T, Long> where, String[] columns, Object[] values) throws SQLException {
        for (int i = 0; i < columns.length; i++) {
            if (values[i] instanceof Object[]) {
                where.in(columns[i], (Object[]) values[i]);
            } else {
                where.eq(columns[i], values[i]);
            }
        }
        if (columns.length > 1) {
            where.and(columns.length);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void save(final T entity) {
        write(entity.getClass(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return store((Class<T>) entity.getClass(), entity);
            }
        });
    }

    public <T> void saveAll(final Class<T> type, final Collection<? extends T> entities) {
        write(type, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int count = 0;
                for (T entity : entities) {
                    count += store(type, entity);
                }
                return count;
            }
        });
    }

    /** Updates the stored row of the entity; an entity that has none is left alone. */
    @SuppressWarnings("unchecked")
    public <T> void update(final T entity) {
        write(entity.getClass(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Dao<T, Long> dao = getDao((Class<T>) entity.getClass());
                return matchStoredRow(dao, entity) ? dao.update(entity) : 0;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <T> void delete(final T entity) {
        write(entity.getClass(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Dao<T, Long> dao = getDao((Class<T>) entity.getClass());
                return matchStoredRow(dao, entity) ? dao.delete(entity) : 0;
            }
        });
    }

    public <T> void deleteByField(Class<T> type, String column, Object value) {
        deleteMatching(type, new String[]{column}, new Object[]{value});
    }

    public <T> void deleteMatching(final Class<T> type, final String[] columns, final Object[] values) {
        write(type, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                DeleteBuilder<T, Long> builder = getDao(type).deleteBuilder();
                addEqualsConditions(builder.where(), columns, values);
                return builder.delete();
            }
        });
    }

    public <T> void clearTable(final Class<T> type) {
        write(type, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return getDao(type).deleteBuilder().delete();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void write(final Class<?> type, Callable<Integer> operation) {
        final Class<? extends BaseEntity> entityType = (Class<? extends BaseEntity>) type;
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onDataChanged(entityType, true, true);
            }
        });
        try {
            run(operation);
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "writing " + type.getSimpleName() + " failed", e);
        } finally {
            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    onDataUpdated(entityType, true, true);
                }
            });
        }
    }

    private <R> R run(Callable<R> task) throws SQLException {
        if (Boolean.TRUE.equals(onDatabaseThread.get())) {
            return invoke(task);
        }
        final Callable<R> inner = task;
        try {
            return backgroundExecutor.submit(new Callable<R>() {
                @Override
                public R call() throws Exception {
                    onDatabaseThread.set(true);
                    try {
                        return invoke(inner);
                    } finally {
                        onDatabaseThread.remove();
                    }
                }
            }).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof SQLException ? (SQLException) e.getCause() : new SQLException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException(e);
        }
    }

    private static <R> R invoke(Callable<R> task) throws SQLException {
        try {
            return task.call();
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /** Stores the entity, the entities it refers to first and the collections it holds after it. */
    private <T> int store(Class<T> type, T entity) throws SQLException {
        BaseDaoImpl<T, Long> dao = (BaseDaoImpl<T, Long>) getDao(type);
        for (FieldType field : dao.getTableInfo().getFieldTypes()) {
            Object referred = field.isForeign() ? field.extractRawJavaFieldValue(entity) : null;
            if (referred instanceof BaseEntity && ((BaseEntity) referred).getDbId() == 0) {
                storeReferred(referred);
            }
        }
        matchStoredRow(dao, entity);
        int count = dao.createOrUpdate(entity).getNumLinesChanged();
        for (FieldType field : dao.getTableInfo().getForeignCollections()) {
            Object children = field.extractRawJavaFieldValue(entity);
            if (children instanceof Collection && !(children instanceof ForeignCollection)) {
                count += storeChildren(type, entity, field, (Collection<?>) children);
            }
        }
        T live = dao.getObjectCache().get(type, ((BaseEntity) entity).getDbId());
        if (live != null) {
            reload(dao, live);
        }
        return count;
    }

    /** A referred server entity that is stored already is only linked, not overwritten. */
    @SuppressWarnings("unchecked")
    private <T> void storeReferred(T referred) throws SQLException {
        Dao<T, Long> dao = getDao((Class<T>) referred.getClass());
        if (!(referred instanceof ServerEntity) || !matchStoredRow(dao, referred)) {
            store((Class<T>) referred.getClass(), referred);
        }
    }

    @SuppressWarnings("unchecked")
    private <T, C> int storeChildren(Class<T> type, T parent, FieldType field, Collection<?> children)
            throws SQLException {
        Class<C> childType = (Class<C>) ((ParameterizedType) field.getField().getGenericType())
                .getActualTypeArguments()[0];
        String backField = field.getField().getAnnotation(ForeignCollectionField.class).foreignFieldName();
        FieldType back = null;
        for (FieldType candidate : ((BaseDaoImpl<C, Long>) getDao(childType)).getTableInfo().getFieldTypes()) {
            if (candidate.isForeign() && (backField.isEmpty() ? candidate.getType().isAssignableFrom(type)
                    : backField.equals(candidate.getFieldName()))) {
                back = candidate;
            }
        }
        int count = 0;
        for (Object child : children) {
            back.assignField(child, parent, true, null);
            count += store(childType, (C) child);
        }
        return count;
    }

    /**
     * Gives an entity without a row id the id of the stored row that is the same entity. True when
     * the entity has a stored row.
     */
    private <T> boolean matchStoredRow(Dao<T, Long> dao, T entity) throws SQLException {
        BaseEntity base = (BaseEntity) entity;
        if (base.getDbId() == 0) {
            Where<T, Long> where = dao.queryBuilder().where();
            int clauses = 0;
            if (entity instanceof ServerEntity && ((ServerEntity) entity).getServerId() != 0) {
                where.eq("server_id", ((ServerEntity) entity).getServerId());
                clauses++;
            } else {
                for (FieldType field : ((BaseDaoImpl<T, Long>) dao).getTableInfo().getFieldTypes()) {
                    if (field.isUnique() || field.isUniqueCombo()) {
                        Object value = field.extractJavaFieldValue(entity);
                        if (value == null) {
                            return false;
                        }
                        where.eq(field.getColumnName(), value);
                        clauses++;
                    }
                }
            }
            if (clauses == 0) {
                return false;
            }
            if (clauses > 1) {
                where.and(clauses);
            }
            T stored = where.queryForFirst();
            if (stored == null) {
                return false;
            }
            base.setDbId(((BaseEntity) stored).getDbId());
        }
        return true;
    }

    /** The instances handed out, one per row, held weakly. */
    private static class LiveCache implements ObjectCache {
        private final Map<Class<?>, Map<Object, WeakReference<Object>>> instances = new HashMap<>();

        private synchronized Map<Object, WeakReference<Object>> of(Class<?> type) {
            Map<Object, WeakReference<Object>> map = instances.get(type);
            if (map == null) {
                map = new HashMap<>();
                instances.put(type, map);
            }
            return map;
        }

        <T> List<T> instances(Class<T> type) {
            List<T> result = new ArrayList<>();
            synchronized (this) {
                for (WeakReference<Object> reference : of(type).values()) {
                    if (reference.get() != null) {
                        result.add(type.cast(reference.get()));
                    }
                }
            }
            return result;
        }

        @Override
        public <T> void registerClass(Class<T> type) {
            of(type);
        }

        @Override
        public synchronized <T, ID> T get(Class<T> type, ID id) {
            WeakReference<Object> reference = of(type).get(id);
            return reference == null ? null : type.cast(reference.get());
        }

        @Override
        public synchronized <T, ID> void put(Class<T> type, ID id, T data) {
            of(type).put(id, new WeakReference<Object>(data));
        }

        @Override
        public synchronized <T, ID> void remove(Class<T> type, ID id) {
            of(type).remove(id);
        }

        @Override
        public synchronized <T, ID> T updateId(Class<T> type, ID oldId, ID newId) {
            WeakReference<Object> reference = of(type).remove(oldId);
            if (reference == null) {
                return null;
            }
            of(type).put(newId, reference);
            return type.cast(reference.get());
        }

        @Override
        public synchronized <T> void clear(Class<T> type) {
            of(type).clear();
        }

        @Override
        public synchronized void clearAll() {
            instances.clear();
        }

        @Override
        public synchronized <T> int size(Class<T> type) {
            return of(type).size();
        }

        @Override
        public synchronized int sizeAll() {
            int size = 0;
            for (Map<Object, WeakReference<Object>> map : instances.values()) {
                size += map.size();
            }
            return size;
        }
    }
}
