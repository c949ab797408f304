/*
 * Turns a creation timestamp in seconds into a relative label in seconds, minutes or hours, or a
 * month-day date once a day has passed; the method is synchronized because the static
 * SimpleDateFormat is shared.
 */
package com.norvelia.edushi.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {
	private static final SimpleDateFormat sdfCreateDate = new SimpleDateFormat("MM月dd日");

	/**
	 * 每一条内容前的发布时间。<br>
	 * 如果小于1分钟，例如“1秒前”。<br>
	 * 如果小于1小时，例如“23分钟前”。<br>
	 * 如果小于1天，例如“2小时前”。<br>
	 * 否则显示日期，例如 记录：2月28日<br>
	 * 
	 * @param createTimeStamp
	 *            秒形 时间戳
	 * @return
	 */
	public static synchronized String processCreateTime(long createTimeStamp) {
		long currentTime = System.currentTimeMillis();// 当前的全球毫秒形 时间戳

		// One second is added to the difference; now 1000500 s and created 1000000 s gives 501,
		// which the minutes branch shows as 501/60+1 = 9.
		long subTime = currentTime / 1000 + 1 - createTimeStamp;
		System.out.println("currentTime: " + currentTime + ", subTime: " + subTime);

		if (subTime < 60 && subTime >= 0) // 小于1分钟，例如“1秒前”
			return subTime + "秒前";
		else if (subTime < 3600) // 小于1小时，例如“23分钟前”
			return (subTime / 60 + 1) + "分钟前";
		else if (subTime < 1 * 24 * 60 * 60) // 小于1天，例如“2小时前”
			return (subTime / 3600 + 1) + "小时前";
		else // 大于1天，例如“2月18日”
			return sdfCreateDate.format(new Date(createTimeStamp * 1000));
	}
}
