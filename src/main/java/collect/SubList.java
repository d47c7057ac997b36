/*
 * Exposes a window of length elements that starts at offset in a parent list, translating each
 * index by adding offset. The constructor checks neither value.
 */
package collect;

public final class SubList extends ImmutableList {
    public final transient int length;
    public final transient int offset;
    public final ImmutableList parent;

    public SubList(ImmutableList paramImmutableList, int paramInt1, int paramInt2)
    {
        this.parent = paramImmutableList;
        this.offset = paramInt1;
        this.length = paramInt2;
    }

    @Override
    public final Object[] internalArray()
    {
        return this.parent.internalArray();
    }

    @Override
    public final int internalOffset()
    {
        return this.parent.internalOffset() + this.offset;
    }

    @Override
    public final int internalEnd()
    {
        // With a parent internal offset of 0, an offset of 2 and a length of 4, the internal range
        // runs from 2 to 6.
        return this.parent.internalOffset() + this.offset + this.length;
    }

    @Override
    public final ImmutableList subList(int paramInt1, int paramInt2)
    {
        base.Preconditions.checkPositionIndexes(paramInt1, paramInt2, this.length);
        int offset = this.offset;
        // Bounds are shifted into the parent and the parent builds the result, so no view wraps
        // this one. With offset 2, subList(1, 3) asks the parent for 3 to 5.
        return this.parent.subList(offset + paramInt1, offset + paramInt2);
    }

    @Override
    public final Object get(int paramInt)
    {
        base.Preconditions.checkElementIndex(paramInt, this.length);
        return this.parent.get(paramInt + this.offset);
    }

    @Override
    public final int size()
    {
        return this.length;
    }
}
