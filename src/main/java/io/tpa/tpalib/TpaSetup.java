/*
 * Static entry points that hand initialization and logging to the TpaManager singleton; init
 * simply passes a null config to initWithConfig.
 */
package io.tpa.tpalib;

import android.content.Context;

public final class TpaSetup {

	/**
	 * Looks up TpaManager.getInstance on every log call rather than once.
	 */
	public static final LogSink logger = new LogSink() {
		@Override
		public void log(final String level, final String message, final Object... args) {
			TpaManager.getInstance().log(level, message, args);
		}
	};
	
	public interface LogSink {
		void log(String string, String string2, Object... object);
	}
	
	public static void init(final Context context) {
		initWithConfig(context, null);
	}

	public static void initWithConfig(final Context context,
			final Config config) {
		TpaManager.getInstance().init(context, config);
	}
}
