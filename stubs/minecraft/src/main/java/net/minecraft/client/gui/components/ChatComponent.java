// Stand-in for Minecraft's ChatComponent: messages print a [chat] line and show on the HUD for 10 seconds.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public class ChatComponent {
    private static final long SHOWN_MS = 10_000;
    private static final int MAX_SHOWN = 10;

    private final List<Message> messages = new ArrayList<>();

    public void addClientSystemMessage(Component message) {
        String text = message.getString();
        System.out.println("[chat] " + text);
        // The list is never trimmed here, unlike Minecraft, which keeps at most 100 messages in
        // chat history.
        messages.addFirst(new Message(text, Util.getMillis()));
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, int bottom) {
        long now = Util.getMillis();
        for (int i = 0; i < Math.min(MAX_SHOWN, messages.size()) && now - messages.get(i).at() < SHOWN_MS; i++) {
            int y = bottom - (i + 1) * 9;
            graphics.fill(2, y, 322, y + 9, 0x80000000);
            graphics.text(font, messages.get(i).text(), 4, y + 1, 0xFFFFFFFF);
        }
    }

    private record Message(String text, long at) {
    }
}
