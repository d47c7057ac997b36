/*
 * Presents another ImmutableList in reverse order without copying it, mapping each index i to size
 * − 1 − i in the original. Reversing it again hands back the original list.
 */
package collect;

public final class ReverseList extends ImmutableList {
    public final transient ImmutableList original;

    public ReverseList(ImmutableList paramImmutableList)
    {
        this.original = paramImmutableList;
    }

    @Override
    public final boolean contains(Object paramObject)
    {
        return this.original.contains(paramObject);
    }

    @Override
    public final ImmutableList reverse()
    {
        return this.original;
    }

    @Override
    public final ImmutableList subList(int paramInt1, int paramInt2)
    {
        ImmutableList original = this.original;
        base.Preconditions.checkPositionIndexes(paramInt1, paramInt2, original.size());
        // The reversed range [from, to) is the original range [size − to, size − from) read
        // backwards. With size 5, subList(1, 3) becomes original.subList(2, 4) reversed, which
        // gives original elements 3 then 2.
        return original.subList(original.size() - paramInt2, original.size() - paramInt1).reverse();
    }

    @Override
    public final Object get(int paramInt)
    {
        ImmutableList original = this.original;
        base.Preconditions.checkElementIndex(paramInt, original.size());
        return original.get(original.size() - 1 - paramInt);
    }

    @Override
    public final int indexOf(Object paramObject)
    {
        ImmutableList original = this.original;
        // The first match in reversed order is the last match in the original, so lastIndexOf is
        // used and its index mirrored. A result of -1 passes through unchanged.
        int i = original.lastIndexOf(paramObject);
        if (i >= 0)
            return original.size() - 1 - i;
        return -1;
    }

    @Override
    public final int lastIndexOf(Object paramObject)
    {
        ImmutableList original = this.original;
        int i = original.indexOf(paramObject);
        if (i >= 0)
            return original.size() - 1 - i;
        return -1;
    }

    @Override
    public final int size()
    {
        return this.original.size();
    }
}
