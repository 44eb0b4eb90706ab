package tr.com.taltaria.cubora.platform;

import java.util.ServiceLoader;

import tr.com.taltaria.cubora.Constants;
import tr.com.taltaria.cubora.platform.services.IPlatformHelper;

/** Loader-specific services, picked from META-INF/services at class load. */
public final class Services {

	public static final IPlatformHelper PLATFORM = loadPlatform();

	private Services() {}

	/** The helper whose loader has this mod loaded: one jar carries all three. */
	private static IPlatformHelper loadPlatform() {
		return ServiceLoader.load(IPlatformHelper.class).stream()
				.map(ServiceLoader.Provider::get)
				.filter(helper -> {
					try {
						return helper.isModLoaded(Constants.MOD_ID);
					} catch (LinkageError absentLoader) {
						return false; // that loader's classes are not in this game
					}
				})
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("No loader has " + Constants.MOD_ID + " loaded"));
	}
}
