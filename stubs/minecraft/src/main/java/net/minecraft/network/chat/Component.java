// Stand-in for Minecraft's Component: text that resolves to English when shown.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    ComponentContents getContents();

    default String getString() {
        return getContents().resolve();
    }

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString());
    }

    static Component literal(String text) {
        ComponentContents contents = () -> text;
        return () -> contents;
    }

    static Component empty() {
        return literal("");
    }

    static Component translatable(String key, Object... args) {
        ComponentContents contents = new TranslatableContents(key, args);
        return () -> contents;
    }
}
