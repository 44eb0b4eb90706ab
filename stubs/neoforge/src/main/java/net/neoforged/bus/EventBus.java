// Stand-in for NeoForge's EventBus: each posted event goes to the listeners that take its type.
package net.neoforged.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public final class EventBus implements IEventBus {
    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Event>) listener);
    }

    @Override
    public void post(Event event) {
        for (Consumer<Event> listener : listeners) {
            try {
                listener.accept(event);
            } catch (ClassCastException e) {
                // A listener's event type lives only in its lambda, whose cast fails right here (lambda frames are
                // hidden): that means "not this listener's event". An empty trace is the JVM's reused fast throw of it.
                StackTraceElement[] trace = e.getStackTrace();
                if (trace.length > 0 && !(trace[0].getClassName().equals(EventBus.class.getName())
                        && trace[0].getMethodName().equals("post"))) {
                    throw e;
                }
            }
        }
    }
}
