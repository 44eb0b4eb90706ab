// Stand-in for Minecraft's Font: a Java2D font with Minecraft's metrics (9 px lines, baseline 7 px below the top).
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    static final int BASELINE = 7;
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    public int width(String text) {
        return (int) Math.ceil(AWT.getStringBounds(text, CONTEXT).getWidth());
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line = joined;
                } else {
                    if (!line.isEmpty()) lines.add(FormattedCharSequence.forward(line));
                    line = word;
                    while (line.length() > 1 && width(line) > maxWidth) {
                        String head = plainSubstrByWidth(line, maxWidth);
                        if (head.isEmpty()) head = line.substring(0, 1);
                        lines.add(FormattedCharSequence.forward(head));
                        line = line.substring(head.length());
                    }
                }
            }
            lines.add(FormattedCharSequence.forward(line));
        }
        return lines;
    }
}
