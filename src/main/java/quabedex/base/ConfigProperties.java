/*
 * Holds the build target and the licensing mode for a run, as two public mutable enum fields set
 * through the constructor.
 */
package quabedex.base;

public final class ConfigProperties {
	public enum BUILD_TYPE {
		ANDROID, HTML_CAPI, HTML_LOCAL, HTML_SERVLET, JSON_LOCAL, JSON_SERVLET
	}

	public enum BUILD_DEMOMODE {
		FULL_VERSION, LICENSE
	}

	public BUILD_TYPE buildType;
	public BUILD_DEMOMODE demoMode;

	public ConfigProperties(final BUILD_TYPE buildType,
			final BUILD_DEMOMODE demoMode) {
		this.buildType = buildType;
		this.demoMode = demoMode;
	}
}
