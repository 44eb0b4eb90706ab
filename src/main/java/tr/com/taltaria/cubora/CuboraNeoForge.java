/*
 * Client-only NeoForge entry point that connects the shared client logic to loader events. The
 * constructor runs the one-time init, adds the key-mapping registration listener on the mod bus,
 * and hooks the start and end of every client tick on the game bus.
 */
package tr.com.taltaria.cubora;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import tr.com.taltaria.cubora.client.CuboraClient;

@Mod(value = Constants.MOD_ID, dist = Dist.CLIENT)
public class CuboraNeoForge {

    public CuboraNeoForge(IEventBus modBus) {
        CuboraClient.init();
        modBus.addListener(CuboraNeoForge::registerKeyMappings);
        // The Pre hook must stay at tick start so the camera can consume shutter clicks before the
        // game acts on them as attacks.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) -> CuboraClient.onClientTickStart(Minecraft.getInstance()));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> CuboraClient.onClientTick(Minecraft.getInstance()));
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // The category is registered before the key that refers to it.
        KeyMapping.Category category = new KeyMapping.Category(CuboraClient.KEY_CATEGORY_ID);
        event.registerCategory(category);
        event.register(CuboraClient.createKeyMappings(category));
    }
}
