// Stand-in for Forge's TickEvent: the client tick events, each with its own bus.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public class TickEvent {
    public static class ClientTickEvent extends TickEvent {
        public static final class Pre extends ClientTickEvent {
            public static final EventBus<Pre> BUS = new EventBus<>();
        }

        public static final class Post extends ClientTickEvent {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }
}
