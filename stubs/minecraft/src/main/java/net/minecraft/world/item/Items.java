// Stand-in for Minecraft's Items.
package net.minecraft.world.item;

public class Items {
    public static final Item PAINTING = new Item();
    public static final Item SPYGLASS = new Item();
    public static final Item PLAYER_HEAD = new Item();
    public static final Item BELL = new Item();
    public static final Item COMPASS = new Item();
    public static final Item ITEM_FRAME = new Item();
}
