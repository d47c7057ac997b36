package app.media;

import chunk.IndexIterator;

public final class RepresentationChunkIterator extends IndexIterator {
	public final RepresentationHolder holder;

	public RepresentationChunkIterator(RepresentationHolder holder, long startTimeUs, long endTimeUs) {
		super(startTimeUs, endTimeUs);
		this.holder = holder;
	}

	/**
	 * Both accessors call checkInBounds before reading currentIndex. The end time comes from
	 * getSegmentNum.
	 */
	@Override
	public final long getStartTimeUs() {
		checkInBounds();
		long position = currentIndex;
		return this.holder.getSegmentStartTimeUs(position);
	}

	@Override
	public final long getEndTimeUs() {
		checkInBounds();
		long position = currentIndex;
		return this.holder.getSegmentNum(position);
	}
}
