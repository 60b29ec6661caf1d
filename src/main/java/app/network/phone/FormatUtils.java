/*
 * Converts and formats network speed values.
 */
package app.network.phone;

import android.annotation.SuppressLint;

import java.util.Locale;

public class FormatUtils {
	public static double toKilo(double bps) {
		return bps * 1000;
	}

	// Bytes transferred over milliseconds, as megabits per second.
	@SuppressLint("DefaultLocale")
	public static float calcMbps(long byteSize, long millis) {
		// Example: 1,250,000 bytes over 2000 ms is 10 megabits over 2 s, giving 5.0, rounded to
		// four decimals via a Locale.US string.
		return Float
				.valueOf(String.format(Locale.US, "%.4f", byteSize * 8 / 1000.0F
						/ (float) 1000 / ((float) millis / (float) 1000)));
	}

	@SuppressLint("DefaultLocale")
	public static String formatTwoDecimals(float num) {
		return String.format("%.2f", num);
	}
}
