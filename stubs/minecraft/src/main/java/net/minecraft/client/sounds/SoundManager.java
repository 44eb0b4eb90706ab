// Stand-in for Minecraft's SoundManager: a played sound is a line on standard output.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {
        System.out.println("[sound] " + sound.sound().location() + " " + sound.pitch());
    }
}
