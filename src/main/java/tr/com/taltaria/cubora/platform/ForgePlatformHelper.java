/*
 * Answers the platform questions through Forge's ModList and FMLLoader; Services keeps it only
 * when ModList reports this mod loaded, and a LinkageError rules it out.
 */
package tr.com.taltaria.cubora.platform;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;

import tr.com.taltaria.cubora.platform.services.IPlatformHelper;

public class ForgePlatformHelper implements IPlatformHelper {

	@Override
	public String getPlatformName() {
		return "Forge";
	}

	@Override
	public boolean isModLoaded(String modId) {
		return ModList.get().isLoaded(modId);
	}

	@Override
	public boolean isDevelopmentEnvironment() {
		// FMLLoader.isProduction is true in a packaged game, so its negation marks a development
		// run.
		return !FMLLoader.isProduction();
	}
}
