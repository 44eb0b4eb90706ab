/*
 * Client-only mod entry point: initializes CuboraClient, registers its key mappings, and forwards
 * each client tick's start and end to it.
 */
package tr.com.taltaria.cubora;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import tr.com.taltaria.cubora.client.CuboraClient;

@Mod("cubora")
public final class CuboraForge {
    public CuboraForge() {
        // On a dedicated server nothing below is registered.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        CuboraClient.init();
        // Created once and captured by the listener, so all mappings share this category.
        KeyMapping.Category category = KeyMapping.Category.register(CuboraClient.KEY_CATEGORY_ID);
        RegisterKeyMappingsEvent.BUS.addListener(event -> {
            event.register(CuboraClient.createKeyMappings(category));
        });
        // Pre fires before the game's tick work, Post after it.
        TickEvent.ClientTickEvent.Pre.BUS.addListener(event -> {
            CuboraClient.onClientTickStart(Minecraft.getInstance());
        });
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> {
            CuboraClient.onClientTick(Minecraft.getInstance());
        });
    }
}
