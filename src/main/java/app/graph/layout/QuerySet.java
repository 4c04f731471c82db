/*
 * Groups an array of queries with one main query that must be one of its elements, and records the
 * main query's position. The constructor check and indexOfQuery both compare by reference, not
 * equals, so an equal but distinct query object is not found. When the main query occurs more than
 * once, mainIndex is its first position.
 */
package app.graph.layout;

import app.query.Query;

public final class QuerySet {
    public final Query mainQuery;
    public final Query[] queries;
    public final int mainIndex;

    public QuerySet(Query[] queries, Query mainQuery) {
        if (queries == null || mainQuery == null) {
            // A null array or null main query is rejected here, so every instance holds both.
            throw new RuntimeException(new StringBuffer(256)
                    .append("bug: qa=").append(queries)
                    .append(", mainq=").append(mainQuery)
                    .toString());
        }
        boolean qaContainsMainq = false;
        int testIndex = -1;
        for (int i = 0; i < queries.length; i++) {
            if (queries[i] == mainQuery) {
                qaContainsMainq = true;
                testIndex = i;
                break;
            }
        }
        if (!qaContainsMainq) {
            throw new RuntimeException(new StringBuffer(256)
                    .append("bug: qaContainsMainq=").append(qaContainsMainq)
                    .toString());
        }
        this.mainQuery = mainQuery;
        this.queries = queries;
        this.mainIndex = testIndex;
    }

    public final int indexOfQuery(Query q) {
        if (queries == null) {
            return -1;
        }
        for (int i = 0; i < queries.length; i++) {
            if (queries[i] == q) {
                return i;
            }
        }
        return -1;
    }
}
