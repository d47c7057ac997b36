/*
 * Keeps one representation's segment index together with an offset that maps the index's own
 * segment numbers into a numbering carried across periods. updateToPeriod builds a replacement
 * holder for a new period, keeping the format and data source and recomputing the offset so
 * numbers continue. The accessors subtract the offset before asking the index for times and
 * durations.
 */
package app.media;

import chunk.ChunkExtractor;

import manifest.BaseAddress;
import manifest.TrackRepresentation;

import source.BehindWindowException;

public final class RepresentationHolder {
	public final long startTimeUs;
	public final ChunkExtractor dataSource;
	public final TrackRepresentation period;
	public final BaseAddress format;
	public final SegmentIndex segmentIndex;
	/**
	 * It is summed with segment numbers, so it counts segments rather than time.
	 */
	public final long periodOffsetUs;

	public RepresentationHolder(long startTimeUs, TrackRepresentation period, BaseAddress format, ChunkExtractor dataSource, long periodOffsetUs, SegmentIndex segmentIndex) {
		this.startTimeUs = startTimeUs;
		this.period = period;
		this.format = format;
		this.periodOffsetUs = periodOffsetUs;
		this.dataSource = dataSource;
		this.segmentIndex = segmentIndex;
	}

	public final RepresentationHolder updateToPeriod(long startTimeUs, TrackRepresentation period) throws BehindWindowException {
		SegmentIndex oldIndex = this.period.getIndex();
		SegmentIndex newSegmentIndex = period.getIndex();
		// With no index on either side there is nothing to align, so the offset carries over
		// unchanged.
		if (oldIndex == null || newSegmentIndex == null) {
			ChunkExtractor dataSource = this.dataSource;
			long periodOffsetUs = this.periodOffsetUs;
			return new RepresentationHolder(startTimeUs, period, this.format, dataSource, periodOffsetUs, newSegmentIndex);
		}
		// Alignment is tried only when the old index is explicit and both indexes have segments at
		// startTimeUs; otherwise the offset is kept as is.
		if (!oldIndex.isExplicit() || oldIndex.segmentCount(startTimeUs) == 0L || newSegmentIndex.segmentCount(startTimeUs) == 0L) {
			ChunkExtractor dataSource = this.dataSource;
			long periodOffsetUs = this.periodOffsetUs;
			return new RepresentationHolder(startTimeUs, period, this.format, dataSource, periodOffsetUs, newSegmentIndex);
		}
		long oldFirstSegment = oldIndex.segmentCount(startTimeUs);
		long oldCount = oldIndex.firstSegmentNum();
		long oldTimeUs = oldIndex.timeOf(oldCount);
		long oldNextSegment = oldFirstSegment + oldCount;
		long oldLastSegment = oldNextSegment - 1;
		long oldLastTimeUs = oldIndex.timeOf(oldLastSegment);
		long oldEndTimeUs = oldLastTimeUs + oldIndex.durationOf(oldLastSegment, startTimeUs);
		long newCount = newSegmentIndex.firstSegmentNum();
		long newTimeUs = newSegmentIndex.timeOf(newCount);
		long periodOffsetUs = this.periodOffsetUs;
		// Example: old first number 0 and count 10 give next number 10; if the new index, first
		// number 0, starts exactly at the old end time, the offset grows by 10, so new segment 0
		// is numbered 10.
		if (oldEndTimeUs == newTimeUs) {
			long newFirstSegment = oldNextSegment - newCount;
			periodOffsetUs = newFirstSegment + periodOffsetUs;
		} else {
			// The new index starts after the old one ended
			if (oldEndTimeUs < newTimeUs) {
				throw new BehindWindowException();
			}
			// The indexes overlap: the offset moves by the position of one index's start inside
			// the other, counted from that index's first number.
			if (newTimeUs < oldTimeUs) {
				periodOffsetUs -= newSegmentIndex.segmentNumAt(oldTimeUs, startTimeUs) - oldCount;
			} else {
				long offsetDelta = oldIndex.segmentNumAt(newTimeUs, startTimeUs) - newCount;
				periodOffsetUs += offsetDelta;
			}
		}
		ChunkExtractor dataSource = this.dataSource;
		return new RepresentationHolder(startTimeUs, period, this.format, dataSource, periodOffsetUs, newSegmentIndex);
	}

	public final long getSegmentEndTimeUs(long segmentIndex) {
		SegmentIndex index = this.segmentIndex;
		// getClass() here and in the methods below throws NullPointerException when the holder has
		// no index.
		index.getClass();
		long startUs = this.startTimeUs;
		long segmentCount = index.firstAvailableSegmentNum(startUs, segmentIndex);
		long periodOffsetUs = segmentCount + this.periodOffsetUs;
		index.getClass();
		long segmentDurationUs = index.availableSegmentCount(startUs, segmentIndex);
		// Sums the first available number, the offset and the available count, minus one; first 5,
		// offset 0 and count 3 give 7.
		long segmentEndTimeUs = (periodOffsetUs + segmentDurationUs) - 1;
		return segmentEndTimeUs;
	}

	public final long getFirstSegmentNum() {
		this.segmentIndex.getClass();
		// Shifts the index's first number into the holder's numbering.
		return this.segmentIndex.firstSegmentNum() + this.periodOffsetUs;
	}

	public final long getSegmentStartTimeUs(long segmentIndex) {
		long segmentNum = getSegmentNum(segmentIndex);
		SegmentIndex index = this.segmentIndex;
		index.getClass();
		long offsetUs = this.periodOffsetUs;
		long relativeTimeUs = segmentIndex - offsetUs;
		long startOffset = index.durationOf(relativeTimeUs, this.startTimeUs);
		long segmentStartTimeUs = segmentNum + startOffset;
		return segmentStartTimeUs;
	}

	public final long getSegmentNum(long segmentIndex) {
		SegmentIndex index = this.segmentIndex;
		index.getClass();
		// Removes the offset to get the number the index itself uses.
		long periodRelativeTimeUs = segmentIndex - this.periodOffsetUs;
		return index.timeOf(periodRelativeTimeUs);
	}

	public final boolean isSegmentAvailable(long segmentNum, long segmentIndex) {
		SegmentIndex index = this.segmentIndex;
		index.getClass();
		// -9223372036854775807L marks an unset time
		return index.isExplicit() || segmentIndex == -9223372036854775807L || getSegmentStartTimeUs(segmentNum) <= segmentIndex;
	}
}
