package tr.com.taltaria.cubora.client.compat;

import net.minecraft.util.Util;

/**
 * Mouse-click payload: position and button; also tracks double-clicks in one place.
 */
public record MouseButtonEvent(double x, double y, int button) {
    private static final long DOUBLE_CLICK_MS = 250L;

    private static long lastClickAt;
    /**
     * Shared across all instances; -1 matches no button, so the first click never counts.
     */
    private static int lastButton = -1;

    /**
     * Records this click and reports whether it's the <em>second</em> click of a double-click.
     */
    public boolean registerClick() {
        long now = Util.getMillis();
        boolean doubleClick = button == lastButton && now - lastClickAt < DOUBLE_CLICK_MS;
        // Updated on every click, so a quick third click counts again.
        lastClickAt = now;
        lastButton = button;
        return doubleClick;
    }
}
