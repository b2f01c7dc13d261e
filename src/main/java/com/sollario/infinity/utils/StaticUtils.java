package com.sollario.infinity.utils;

import java.net.URLDecoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers shared by the screens.
 */
public class StaticUtils {
	/**
	 * The query of url as its decoded names and values, in their order.
	 */
	public static Map<String, String> splitQuery(String url) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		try {
			int start = url.indexOf('?');
			if (start < 0) return result;
			for (String pair : url.substring(start + 1).split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				result.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static boolean isNotEmptyOrNull(String value) {
		return value != null && !value.isEmpty();
	}

	/**
	 * date2 - date1 in the given unit.
	 */
	public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
		return timeUnit.convert(date2.getTime() - date1.getTime(), TimeUnit.MILLISECONDS);
	}
}
