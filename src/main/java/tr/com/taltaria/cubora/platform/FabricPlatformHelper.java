/*
 * Answers the platform questions through FabricLoader; Services keeps this helper only when its
 * isModLoaded finds this mod, and a LinkageError, meaning Fabric's classes are absent, rules it
 * out.
 */
package tr.com.taltaria.cubora.platform;

import net.fabricmc.loader.api.FabricLoader;

import tr.com.taltaria.cubora.platform.services.IPlatformHelper;

public class FabricPlatformHelper implements IPlatformHelper {

	@Override
	public String getPlatformName() {
		return "Fabric";
	}

	@Override
	public boolean isModLoaded(String modId) {
		return FabricLoader.getInstance().isModLoaded(modId);
	}

	@Override
	public boolean isDevelopmentEnvironment() {
		return FabricLoader.getInstance().isDevelopmentEnvironment();
	}
}
