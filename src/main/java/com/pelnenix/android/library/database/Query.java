/*
 * Immutable set of query criteria (id, id list, state values, limit) copied from a fluent
 * QueryBuilder. The builder's self-type parameter lets subclass builders chain their own methods.
 * build returns a base Query, so a subclass builder needs its own build to produce a subtype.
 */
package com.pelnenix.android.library.database;

import java.util.List;

public class Query {

    // query by ID
    private final long id;

    // query by IDs
    private final List<Long> ids;

    // query by state
    private final int[] state;

    private final int limit;

    public long byId() {
        return id;
    }

    public List<Long> byIds() {
        return ids;
    }

    public int[] forState() {
        return state;
    }

    public int limit() {
        return limit;
    }

    protected Query(QueryBuilder builder) {
        this.id = builder.id;
        this.ids = builder.ids;
        this.state = builder.state;
        this.limit = builder.limit;
    }

    public static class QueryBuilder<T extends QueryBuilder> {

        /**
         * id and limit start at 0, and ids and state start null. The constructor hands the list
         * and array to the Query without copying them.
         */
        private long id = 0;
        private List<Long> ids;
        private int[] state;
        private int limit = 0;

        public QueryBuilder() {}

        public T byId(long id) {
            this.id = id;
            // Unchecked cast that holds only when T is the builder's own concrete class.
            return (T) this;
        }

        public T byIds(List<Long> ids) {
            this.ids = ids;
            return (T) this;
        }

        public T forState(int... state) {
            this.state = state;
            return (T) this;
        }

        public T limit(int limit) {
            this.limit = limit;
            return (T) this;
        }

        public Query build() {
            return new Query(this);
        }
    }
}
