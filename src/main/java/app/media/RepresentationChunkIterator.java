package app.media;

import chunk.IndexIterator;

public final class RepresentationChunkIterator extends IndexIterator {
	public final RepresentationHolder holder;

	public RepresentationChunkIterator(RepresentationHolder holder, long startTimeUs, long endTimeUs) {
		super(startTimeUs, endTimeUs);
		this.holder = holder;
	}

	/**
	 * Both accessors call checkInBounds before reading currentIndex. The holder's getSegmentNum
	 * gives a segment's start time and getSegmentStartTimeUs its start plus duration, the end.
	 */
	@Override
	public final long getStartTimeUs() {
		checkInBounds();
		long position = currentIndex;
		return this.holder.getSegmentNum(position);
	}

	@Override
	public final long getEndTimeUs() {
		checkInBounds();
		long position = currentIndex;
		return this.holder.getSegmentStartTimeUs(position);
	}
}
