/*
 * Answers the platform questions through NeoForge's ModList and FMLEnvironment; Services keeps it
 * only when ModList reports this mod loaded, and a LinkageError rules it out.
 */
package tr.com.taltaria.cubora.platform;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

import tr.com.taltaria.cubora.platform.services.IPlatformHelper;

public class NeoForgePlatformHelper implements IPlatformHelper {

	@Override
	public String getPlatformName() {
		return "NeoForge";
	}

	@Override
	public boolean isModLoaded(String modId) {
		return ModList.get().isLoaded(modId);
	}

	@Override
	public boolean isDevelopmentEnvironment() {
		// FMLEnvironment.isProduction is true in a packaged game, so its negation marks a
		// development run.
		return !FMLEnvironment.isProduction();
	}
}
