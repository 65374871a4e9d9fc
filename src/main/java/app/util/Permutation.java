/*
 * Keeps a list untouched and tracks a reordering of it through two inverse index arrays: order
 * maps a position in the reordering to an index in the list, and rank maps back. sort fills both
 * from the element values, reset restores the identity, and shiftTo moves one element while
 * keeping the arrays inverse. state and dirty let sort skip work: after a sort with no shiftTo
 * since, a request for the other direction only reverses the arrays. The iterator, getOrderedItems
 * and toString read the list through order.
 */
package app.util;

import androidx.annotation.NonNull;

import app.core.AppGlobals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class Permutation<T extends Comparable<T>> implements Iterable<T>
{
    private final List<T> items;
    private final int     size;
    private final int[]   rank; // original index -> permuted index
    private final int[]   order;  // permuted index -> original index
    private int     state; // 0: unsorted, 1: ascending, 2: descending
    private boolean dirty;

    public Permutation( List<T> elements )
    {
        items = elements;
        size  = elements.size();
        rank  = new int[size];
        order = new int[size];
        reset();
    }

    public List<T> getOrderedItems()
    {
        final int      l = items.size();
        List<T>        r = new ArrayList<>( l );
        for ( int i : order )
            r.add( items.get( i ) );
        return r;
    }

    @SuppressWarnings("WeakerAccess")
    public int count()
    {
        return size;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public Permutation<T> shiftTo( final int from, final int to )
    {
        // This steps from to toward from, swapping neighbours so the element at to moves to from
        // and the ones between shift by one place: callers pass the target rank first.
        int add = from < to ? -1 : 1;
        // Each swap also rewrites rank for the two elements, so rank stays the inverse of order.
        // Worked: from 1, to 3 swaps positions 3 and 2, then 2 and 1, taking the element at 3 to 1
        // and moving those at 1 and 2 down to 2 and 3.
        for ( int i = to; i != from; i += add )
        {
            rank[order[i+add]] =  i;
            rank[order[i]]     =  i+add;
            int tmp            =  order[i];
            order[i]           =  order[i+add];
            order[i+add]       =  tmp;
        }
        // Set even when from equals to, so the next sort always does a full sort.
        dirty = true;
        return this;
    }

    public int getOrder( final int index )
    {
        return order[index];
    }

    public Permutation<T> sort( final boolean descending )
    {
        // state 0, set by reset, matches neither direction here, so it falls through to the full
        // sort.
        if ( !dirty )
        {
            // an already sorted permutation only needs to be reversed
            boolean doReverse = state == 1;
            if ( doReverse )
            {
                if ( !descending )
                    return this;
                state = 2;
            }
            else if ( state == 2 )
            {
                doReverse = true;
                if ( descending )
                    return this;
                state = 1;
            }
            // Reversal works because a full descending sort is exactly the reverse of the
            // ascending one, equal values included. Worked for four items: order [2,0,3,1] with
            // rank [1,3,0,2] becomes order [1,3,0,2] with rank [2,0,3,1].
            if ( doReverse )
            {
                final int l  = items.size();
                final int lm = l - 1;
                for ( int i=0; i < l; i++ )
                    rank[i] = lm - rank[i];
                int h = l / 2;
                for ( int i=0; i < h; i++ )
                {
                    int tmp = order[i];
                    order[i] = order[lm - i];
                    order[lm - i] = tmp;
                }
                return this;
            }
        }
        class Entry implements Comparable<Entry>
        {
            private final T   value;
            private final int position;

            Entry( T value, int index )
            {
                this.value    = value;
                this.position = index;
            }

            @Override
            public int compareTo( @NonNull Entry that )
            {
                return this.value.compareTo( that.value );
            }
        }

        final int l = items.size();
        List<Entry> sorted = new ArrayList<>( l );
        for ( T item : items )
        {
            int idx = sorted.size();
            sorted.add( new Entry( item, idx  ) );
        }
        // Collections.sort is stable, so equal values keep their list order when ascending, and
        // filling from the end reverses that when descending. Worked: [b, a, b] gives order [1, 0,
        // 2] ascending and [2, 0, 1] descending.
        Collections.sort( sorted );
        if ( descending )
        {
            int i = l;
            for ( Entry entry : sorted )
            {
                order[--i] = entry.position;
                rank[entry.position] = i;
            }
        }
        else
        {
            int i = 0;
            for ( Entry entry : sorted )
            {
                order[i] = entry.position;
                rank[entry.position] = i++;
            }
        }
        state = descending ? 2 : 1;
        dirty = false;
        return this;
    }

    public int getRank( final int index )
    {
        return rank[index];
    }

    public Permutation<T> reset()
    {
        final int l = order.length;
        for (int i = 0; i < l; i++ )
            order[i] = rank[i] = i;
        state = 0;
        dirty = false;
        return this;
    }

    @Override
    @NonNull
    public Iterator<T> iterator()
    {
        // Reads through order, so items come in the permuted order; remove() isn't overridden and
        // keeps Iterator's default, which throws UnsupportedOperationException.
        return new Iterator<T>()
        {
            private int cursor;

            @Override
            public T next()
            {
                return items.get( order[cursor++] );
            }

            @Override
            public boolean hasNext()
            {
                return cursor < order.length;
            }
        };
    }

    @NonNull
    @Override
    public String toString()
    {
        return "\norg:" + items + String.format( AppGlobals.LOCALE, "(%d)\n", size ) +
               "o2s:" + Arrays.toString( rank ) + "\ns2o:" + Arrays.toString( order ) +
               "\nsrt:" + getOrderedItems();
    }
}
