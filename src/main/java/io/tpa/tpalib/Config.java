/*
 * Holds settings that can only be created through ConfigBuilder: the builder collects an API key
 * and secret plus optional logging, crash, tracing and metrics options with defaults, and build
 * copies the builder's values into a new Config whose getters expose them.
 */
package io.tpa.tpalib;

public class Config {

	public boolean isEnabled() {
		return enabled;
	}

	private String apiKey;
	private String apiSecret;
	private LogOutput logOutput;
	private LogLevel consoleLevel;
	private LogLevel fileLevel;
	private CrashReporting.Mode crashMode;
	private boolean enabled;
	private boolean verbose;
	private CrashReporting.Reporter reporter;
	private RemoteLogMode remoteMode;
	private boolean traceEnabled;
	private boolean metricsEnabled;
	private Thread.UncaughtExceptionHandler exceptionHandler;
	private boolean autoRecover;
	
	/**
	 * The only change possible after construction; afterwards getExceptionHandler returns null.
	 */
	void clearExceptionHandler() {
		this.exceptionHandler = null;
	}
	
	public RemoteLogMode getRemoteMode() {
		return remoteMode;
	}
	
	public CrashReporting.Mode getCrashMode() {
		return crashMode;
	}
	
	public LogOutput getLogOutput() {
		return logOutput;
	}

	public LogLevel getConsoleLevel() {
		return consoleLevel;
	}

	public LogLevel getFileLevel() {
		return fileLevel;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	public CrashReporting.Reporter getReporter() {
		return reporter;
	}

	public Thread.UncaughtExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	public boolean isMetricsEnabled() {
		return metricsEnabled;
	}

	public boolean isAutoRecover() {
		return autoRecover;
	}

	public boolean isTraceEnabled() {
		return traceEnabled;
	}

	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * Private, so a Config can only be made by ConfigBuilder.build, which passes itself here.
	 */
	private Config(ConfigBuilder builder) {
		apiKey = builder.apiKey;
		apiSecret = builder.apiSecret;
		logOutput = builder.logOutput;
		consoleLevel = builder.consoleLevel;
		fileLevel = builder.fileLevel;
		crashMode = builder.crashMode;
		enabled = builder.enabled;
		verbose = builder.verbose;
		reporter = builder.reporter;
		remoteMode = builder.remoteMode;
		traceEnabled = builder.traceEnabled;
		metricsEnabled = builder.metricsEnabled;
		exceptionHandler = builder.exceptionHandler;
		autoRecover = builder.autoRecover;
	}
	
	public static class ConfigBuilder {
		//required
		private String apiKey;
		private String apiSecret;
		
		
		private boolean traceEnabled = false;
		private LogOutput logOutput = LogOutput.CONSOLE;
		private LogLevel consoleLevel = LogLevel.DEBUG;
		/**
		 * Copied from consoleLevel when the builder is constructed, so it starts as DEBUG and does
		 * not follow later changes to consoleLevel.
		 */
		private LogLevel fileLevel = consoleLevel;
		private CrashReporting.Mode crashMode = CrashReporting.Mode.DISABLED;
		/**
		 * Defaults to false, so isEnabled on the built Config is false unless this field is
		 * changed.
		 */
		private boolean enabled = false;
		private CrashReporting.Reporter reporter = null;
		private boolean verbose = false;

		private boolean metricsEnabled = false;
		private RemoteLogMode remoteMode = RemoteLogMode.DISABLED;
		private boolean strictMode = false;
		private Thread.UncaughtExceptionHandler exceptionHandler;
		
		private boolean autoRecover = false;

		/**
		 * Main constructor. Requires API key and secret as parameters.
		 */
		public ConfigBuilder(String apiKey, String apiSecret) {
			// Neither value is checked here; a null passes through unchanged to the Config
			// getters.
			this.apiSecret = apiSecret;
			this.apiKey = apiKey;
		}
		
		/**
		 * Returns a newly created Config instance.
		 */
		public Config build() {
			// Values are read at call time, so setters called after build do not alter an already
			// built Config, and each call yields a new instance.
			return new Config(this);
		}

		/**
		 * Enables tracing.
		 */
		public ConfigBuilder setTraceEnabled(boolean traceEnabled) {
			this.traceEnabled = traceEnabled;
			// Each setter returns the builder so calls can be chained before build.
			return this;
		}
		
		/**
		 * How remote logging is handled.
		 */
		public ConfigBuilder setRemoteMode(RemoteLogMode mode) {
			remoteMode = mode;
			return this;
		}

		/**
		 * How crashes are handled.
		 */
		public ConfigBuilder setCrashMode(CrashReporting.Mode mode) {
			crashMode = mode;
			return this;
		}
		
		public ConfigBuilder setLogOutput(LogOutput output) {
			this.logOutput = output;
			return this;
		}
		
	}
}
