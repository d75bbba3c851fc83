/*
 * Models a closed span between two Dates, accurate to the millisecond, with intersection, union,
 * containment and overlap tests in which ranges that merely touch count as overlapping. Ranges
 * sort by end time, then by start time. mergeOf uses that order to collapse a list of ranges into
 * non-overlapping ones by repeated passes.
 */
package com.bm.framework.util.time;

import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 时间区间，区间内所有时间为连续时间点集(严格说不是连续的，最小时间粒度为毫秒)
 * 
 * <br>区间由两端组成.
 * 
 * <br><b>注意：不考虑区间的开闭时间(点集一定是闭区间)</b>
 *
 */
public class TimeRange implements Comparable<TimeRange> {
	
	private Date start;
	
	private Date end;
	
	/**
	 * @param start 起始时间。 不能为null且不能晚于结束时间 
	 * @param end 结束时间。 不能为null且不能早于起始时间
	 */
	public TimeRange(Date start, Date end) {
		Preconditions.checkNotNull(start);
		Preconditions.checkNotNull(end);
		// A range with start equal to end is a single instant, e.g. where two ranges touch.
		Preconditions.checkArgument(!start.after(end), "start must not after end");
		this.start = start;
		this.end = end;
	}
	
	public static TimeRange of(Date start, Date end) {
		return new TimeRange(start, end);
	}
	
	/** 
	 * @param other
	 * @return
	 */
	public TimeRange and(TimeRange other) {
		if(null == other || !isOverlap(other)) {
			return null;
		}
		// Intersection takes the later start and the earlier end, so touching ranges such as
		// 10:00–12:00 and 12:00–14:00 give the single instant 12:00–12:00; null or disjoint input
		// returns null.
		return TimeRange.of(max(this.start , other.getStart()), min(this.end, other.getEnd()));
	}
	
	/** 
	 * @param other
	 * @return
	 */
	public TimeRange or(TimeRange other) {
		if(null == other || !isOverlap(other)) {
			return null;
		}
		// A union is only formed for overlapping or touching ranges, since one range cannot cover
		// a gap between them; otherwise null is returned.
		return TimeRange.of(min(this.start , other.getStart()), max(this.end, other.getEnd()));
	}

	/** 
	 * 包含边界：边界相接（开始=结束||结束=开始）的两段区间也视为重合
	 * @param other
	 * @return
	 */
	public boolean isOverlap(TimeRange other){
		if(null == other) {
			return false;
		}
		// Disjoint only when other begins after this ends or ends before this starts, so equal
		// boundaries still overlap.
		return !(other.getStart().after(this.end) || other.getEnd().before(this.start));
	}

	/**
	 * 当 and等于other 时返回true 
	 * 
	 * @param other
	 * @return
	 */
	public boolean contains(TimeRange other) {
		if(null == other) {
			return false;
		}
		return beforeOrEqualTo(this.start , other.getStart()) && afterOrEqualTo(this.end , other.getEnd()) ;
	}
	
	/**
	 * 当 and等于this 时返回true
	 *  
	 * @param other
	 * @return
	 */
	public boolean in(TimeRange other) {
		if(null == other) {
			return false;
		}
		return afterOrEqualTo(this.start , other.getStart()) && beforeOrEqualTo(this.end, other.getEnd()); 
	}
	
	/**
	 * 时间区间是否包含指定时间（到毫秒）
	 * @param date
	 * @return
	 */
	public boolean contains(Date date) {
		if(null == date) {
			return false;
		}
		return !(date.before(this.start) || date.after(this.end));
	}
	
	/**
	 * 合并有重叠部分的时间区间
	 * 
	 * @param ranges
	 * @return
	 */
	public static List<TimeRange> mergeOf(List<TimeRange> ranges){
		// Null or empty input returns null, not an empty list; the sort below reorders the
		// caller's list, which is also returned as is when it holds one range.
		if(CollectionUtils.isEmpty(ranges)) {
			return null;
		}
		// 按结束时间（相同时按起始时间）排序
		Collections.sort(ranges);
		if(ranges.size() == 1) {
			return ranges;
		}
		
		// 逐轮合并相邻且重叠的区间，直到某一轮没有合并或只剩一个区间
		boolean merged;
		// Worked case from main: a long range X and two short ranges Y and Z inside it sort as Y,
		// Z, X. The first pass keeps Y, then joins Z into X, giving [Y, X]; the second pass joins
		// Y into X, giving [X].
		do {
			merged = false;
			List<TimeRange> result = new ArrayList<>(ranges.size());
			TimeRange last = null, item = null;
			for (int i = 0; i < ranges.size(); i++) {
				item = ranges.get(i);
				boolean isFirstRange = 0 == i;
				if(isFirstRange) {
					last = item;
					continue;
				}
				if(last.isOverlap(item)) {
					last = last.or(item);
					merged = true;
				}else {
					result.add(last);
					last = item;
				}
				// The open group in last is only flushed when the final element is reached, after
				// it has absorbed or replaced that element.
				boolean isLastRange = ranges.size()-1 == i;
				if(isLastRange) {
					result.add(last);
				}
			}
			// ranges now refers to the new list; the loop repeats while a pass merged something
			// and more than one range remains.
			ranges = result;
		}while(merged && ranges.size() != 1);
		
		return ranges;
	}
	
	private static boolean beforeOrEqualTo(Date left, Date right) {
		return !left.after(right);
	}
	
	private static boolean afterOrEqualTo(Date left, Date right) {
		return !left.before(right);
	}
	
	private static Date max(Date left, Date right) {
		return left.before(right) ? right : left;
	}
	
	private static Date min(Date left, Date right) {
		return left.before(right) ? left : right;
	}
	
	//==============================getter/setter----------------------
	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	@Override
	public String toString() {
		return "TimeRange [start=" + start + ", end=" + end + "]";
	}

	@Override
	public int compareTo(TimeRange o) {
		if(null == o) {
			return 1;
		}
		// Ordered by end, then by start on a tie; a null argument sorts before this.
		int endResult = this.end.compareTo(o.getEnd());
		if(0 == endResult) {
			return this.start.compareTo(o.getStart());
		}
		return endResult;
	}
	
	
	/**
	 * Prints 1, because the long first range covers the other two and all three merge.
	 */
	public static void main(String[] args) throws ParseException {
		List<TimeRange> list = new ArrayList<>(2);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		list.add(TimeRange.of(formatter.parse("2017-11-13 00:00:00"), formatter.parse("2018-11-30 23:59:59")));
		list.add(TimeRange.of(formatter.parse("2018-04-02 15:30:00"), formatter.parse("2018-04-02 17:30:00")));
		list.add(TimeRange.of(formatter.parse("2018-04-03 15:30:00"), formatter.parse("2018-04-03 17:30:00")));
		System.out.println(mergeOf(list).size());
	}
}
