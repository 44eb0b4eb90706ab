// Stand-in for Minecraft's SystemToast: a titled message at the top right for its display time.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public class SystemToast {
    final SystemToastId id;
    Component title;
    Component message;
    long until;

    private SystemToast(SystemToastId id) {
        this.id = id;
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        System.out.println("[toast] " + title.getString() + ": " + message.getString());
        SystemToast toast = manager.toasts.stream().filter(shown -> shown.id == id).findFirst().orElseGet(() -> {
            SystemToast added = new SystemToast(id);
            manager.toasts.add(added);
            return added;
        });
        toast.title = title;
        toast.message = message;
        toast.until = Util.getMillis() + id.displayTime;
    }

    public static class SystemToastId {
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }
}
