// Stand-in for Minecraft's SoundEvents.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class SoundEvents {
    public static final SoundEvent SPYGLASS_USE = event("item.spyglass.use");
    public static final SoundEvent UI_BUTTON_CLICK = event("ui.button.click");
    /**
     * This is an unregistered Holder.direct, unlike Minecraft's registered reference holder.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = Holder.direct(event("block.note_block.hat"));
    public static final SoundEvent UI_CARTOGRAPHY_TABLE_TAKE_RESULT = event("ui.cartography_table.take_result");

    private static SoundEvent event(String path) {
        return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
