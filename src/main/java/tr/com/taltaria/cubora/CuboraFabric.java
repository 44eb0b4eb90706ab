/*
 * Fabric client entry point that hands setup to CuboraClient: it initializes it, registers its key
 * mappings, and forwards the start and end of each client tick to its handlers.
 */
package tr.com.taltaria.cubora;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;

import tr.com.taltaria.cubora.client.CuboraClient;

public class CuboraFabric implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		CuboraClient.init();
		// The category is registered before the mappings are built because createKeyMappings takes
		// it as its argument.
		var category = KeyMapping.Category.register(CuboraClient.KEY_CATEGORY_ID);
		KeyMappingHelper.registerKeyMapping(CuboraClient.createKeyMappings(category));
		ClientTickEvents.START_CLIENT_TICK.register(CuboraClient::onClientTickStart);
		ClientTickEvents.END_CLIENT_TICK.register(CuboraClient::onClientTick);
	}
}
