/*
 * Draws a phone overlay in the lower-right corner while the game keeps running, and routes mouse,
 * scroll and key input to a launcher grid or to one open app. Each frame, layout() rebuilds the
 * phone rectangle from the window size and the slide animation. The screen and content helpers
 * derive the glass and content bounds from that rectangle, and both rendering and hit testing use
 * them. activeApp picks between the launcher and an app view. closingAt makes closing two-phase:
 * onClose only stamps a time, the slide-out plays, and tick removes the screen once CLOSE_MS has
 * passed. While the search box is not focused, movement keys are set down and up here so the
 * player keeps walking.
 */
package tr.com.taltaria.cubora.client.phone;

import com.mojang.blaze3d.platform.InputConstants;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tr.com.taltaria.cubora.client.CuboraClient;
import tr.com.taltaria.cubora.client.camera.CameraMode;
import tr.com.taltaria.cubora.client.net.CuboraApi;
import tr.com.taltaria.cubora.mixin.KeyMappingAccessor;

/**
 * A phone that slides up in the corner of the view. The world keeps rendering
 * around it; {@link #isPauseScreen()} returns false, and forwarded movement
 * keys keep the player walking underneath.
 *
 * <p>Navigation is either the launcher grid or one open app.
 */
public class PhoneScreen extends Screen {
    /**
     * Slide-in and slide-out lengths in milliseconds; tick also waits CLOSE_MS before it actually
     * removes the screen.
     */
    private static final long OPEN_MS = 180;
    private static final long CLOSE_MS = 140;

    private static final int MARGIN = 10;
    /**
     * Caps the phone height; the width is always half the height, so the phone is at most 115 px
     * wide.
     */
    private static final int MAX_HEIGHT = 230;
    private static final int BEZEL = 4;
    private static final int STATUS_BAR = 12;
    /**
     * Tile side in pixels; a 16 px item drawn at +5 leaves 5 px on each side, which centers it.
     */
    private static final int TILE = 26;
    /**
     * Scale shared by the clock, tile labels and badge text; the badge width calculation must use
     * the same factor.
     */
    private static final float LABEL_SCALE = 0.75F;

    private static final int COLOR_BODY = 0xFF14141A;
    private static final int COLOR_SCREEN_TOP = 0xFF1F2B47;
    private static final int COLOR_SCREEN_BOTTOM = 0xFF0B0E17;
    private static final int COLOR_NOTCH = 0xFF000000;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFF9EA3B0;
    private static final int COLOR_BADGE = 0xFFE5394B;

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Height of the app header strip, and also the width of the back and refresh hit squares in
     * mouseClicked.
     */
    private static final int HEADER = 16;

    /**
     * List order fixes grid placement: index i sits in column i % 2, row i / 2, so these six apps
     * fill three rows.
     */
    private final List<PhoneApp> apps = List.of(
            new PhoneApp("feed", new ItemStack(Items.PAINTING), 0xFF3B6FD8),
            new PhoneApp("camera", new ItemStack(Items.SPYGLASS), 0xFF2E2E36),
            new PhoneApp("profile", new ItemStack(Items.PLAYER_HEAD), 0xFF3AA66A),
            new PhoneApp("notifications", new ItemStack(Items.BELL), 0xFFD9822B),
            new PhoneApp("search", new ItemStack(Items.COMPASS), 0xFF7A4FD0),
            new PhoneApp("gallery", new ItemStack(Items.ITEM_FRAME), 0xFFB0498A)
    );

    /**
     * Views receive navigate so they can switch to another app themselves.
     */
    private final FeedView feedView = new FeedView(this::navigate);
    private final ProfileView profileView = new ProfileView();
    private final NotificationsView notificationsView = new NotificationsView(this::navigate);
    private final SearchView searchView = new SearchView(this::navigate);
    /**
     * Created in init, so it is still null when the appId constructor calls navigate; navigate
     * checks for this.
     */
    private EditBox searchBox;
    /**
     * Strip reserved at the bottom of the glass for the gesture pill; content ends above it and
     * taps inside it go home.
     */
    private static final int HOME_INDICATOR = 8;

    private long openedAt = Util.getMillis();
    /**
     * -1 means the phone is not closing; any value of 0 or more is the time closing started.
     */
    private long closingAt = -1;
    /**
     * null means the launcher grid is showing.
     */
    private PhoneApp activeApp;
    /**
     * Recomputed by layout on every frame; click and scroll handlers reuse the geometry from the
     * last rendered frame.
     */
    private int phoneX;
    private int phoneY;
    private int phoneW;
    private int phoneH;

    public PhoneScreen() {
        super(Component.translatable("screen.cubora.phone"));
        CuboraApi.ensureMe();
    }

    /** Opens directly into one app; the slide-in is skipped so it is seen whole at once. */
    public PhoneScreen(String appId) {
        this();
        // Moving the start time back by OPEN_MS makes elapsed / OPEN_MS reach 1 on the first
        // frame, so slideProgress returns 1 at once.
        openedAt -= OPEN_MS;
        // Runs before init, so focusing the search box is left to the isApp check in init.
        navigate(appId);
    }

    @Override
    protected void init() {
        super.init();
        // Movement keys already held down when the phone opens stay pressed.
        for (KeyMapping movement : movementKeys()) {
            InputConstants.Key key = ((KeyMappingAccessor) movement).cubora$getKey();
            // Only real keyboard keys are polled, because isKeyDown takes a keyboard key code;
            // mouse-bound or unbound movement mappings are skipped.
            if (key.getType() == InputConstants.Type.KEYBOARD && key.getValue() != InputConstants.UNKNOWN.getValue()
                    && InputConstants.isKeyDown(key.getValue())) {
                movement.setDown(true);
            }
        }
        // The position and size are placeholders; extractRenderState sets the real rectangle on
        // every frame.
        searchBox = new EditBox(font, 0, 0, 100, SearchView.BOX_H, Component.translatable("search.cubora.hint"));
        searchBox.setHint(Component.translatable("search.cubora.hint"));
        searchBox.setMaxLength(16);
        // The box starts from SearchView.query(), and every edit is written back through
        // SearchView.setQuery, so the text is held outside this screen.
        searchBox.setValue(SearchView.query());
        searchBox.setResponder(SearchView::setQuery);
        addRenderableWidget(searchBox);
        // Covers a phone opened straight into search, where navigate ran before the box existed.
        if (isApp("search")) {
            setFocused(searchBox);
        }
    }

    /**
     * A null id returns to the launcher. An unknown id leaves activeApp unchanged. Each successful
     * navigation calls the view's onOpen again.
     */
    private void navigate(String appId) {
        if (appId == null) {
            activeApp = null;
            return;
        }
        apps.stream().filter(app -> app.id().equals(appId)).findFirst().ifPresent(app -> {
            activeApp = app;
            switch (app.id()) {
                case "feed" -> feedView.onOpen();
                case "profile" -> profileView.onOpen();
                case "notifications" -> notificationsView.onOpen();
                case "search" -> {
                    if (searchBox != null) setFocused(searchBox);
                }
                default -> {
                }
            }
        });
    }

    private void goBack() {
        // The profile app goes back to whatever ProfileView.returnApp names; if that is null,
        // navigate shows the launcher.
        if (isApp("profile")) {
            navigate(ProfileView.returnApp());
        } else {
            activeApp = null;
        }
    }

    private boolean isApp(String id) {
        return activeApp != null && activeApp.id().equals(id);
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running behind the phone.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Has to run first so every coordinate below reflects this frame's slide position.
        layout();

        // Body, drawn before super.extractRenderState so it sits on top of the 3D world.
        fillRounded(graphics, phoneX, phoneY, phoneX + phoneW, phoneY + phoneH, COLOR_BODY);
        int sx0 = screenX0();
        int sy0 = screenY0();
        int sx1 = screenX1();
        int sy1 = screenY1();
        graphics.fillGradient(sx0, sy0, sx1, sy1, COLOR_SCREEN_TOP, COLOR_SCREEN_BOTTOM);

        // Everything below is clipped to the glass so nothing overflows the frame.
        graphics.enableScissor(sx0, sy0, sx1, sy1);
        extractStatusBar(graphics, sx0, sy0, sx1);

        if (activeApp == null) {
            extractHome(graphics, mouseX, mouseY, sx0, sy0);
        } else {
            extractAppHeader(graphics, sx0, sy0, sx1);
            if (isApp("feed")) {
                feedView.extract(graphics, font, mouseX, mouseY, sx0, contentY0(), sx1, contentY1());
            } else if (isApp("profile")) {
                profileView.extract(graphics, font, sx0, contentY0(), sx1, contentY1());
            } else if (isApp("notifications")) {
                notificationsView.extract(graphics, font, sx0, contentY0(), sx1, contentY1());
            } else if (isApp("search")) {
                searchView.extract(graphics, font, sx0, contentY0(), sx1, contentY1());
            } else {
                // Placeholder for apps that have no view here, which the appId constructor can
                // still open.
                graphics.centeredText(font, Component.translatable("screen.cubora.coming_soon"),
                        (sx0 + sx1) / 2, (sy0 + sy1) / 2, COLOR_MUTED);
            }
        }

        // Home indicator pill, like a modern phone's gesture bar.
        int indicatorW = phoneW / 3;
        int indicatorX = (sx0 + sx1 - indicatorW) / 2;
        // Drawn 3 to 5 px above the glass bottom, inside the HOME_INDICATOR strip.
        graphics.fill(indicatorX, sy1 - 5, indicatorX + indicatorW, sy1 - 3, 0xFFFFFFFF);

        graphics.disableScissor();

        // Sync the real text box above the search graphics after the glass has
        // been painted, so it stays visible and still receives typed keys.
        boolean searching = isApp("search") && closingAt < 0;
        // The box is hidden while closing, and focus is dropped when it is hidden, so
        // searchFocused turns false and keys go back to the toggle and movement handling.
        searchBox.visible = searching;
        if (searching) {
            // Width is the glass width minus 6, placed 3 px inside the left edge and 2 px below
            // the content top.
            searchBox.setRectangle(sx1 - sx0 - 6, SearchView.BOX_H, sx0 + 3, contentY0() + 2);
        } else if (getFocused() == searchBox) {
            setFocused(null);
        }

        // The widgets, including the search box, are drawn here after the glass, which keeps them
        // on top.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void extractStatusBar(GuiGraphicsExtractor graphics, int sx0, int sy0, int sx1) {
        // A dynamic-island style pill standing in for the camera cut-out.
        int notchW = phoneW / 3;
        int notchX = (sx0 + sx1 - notchW) / 2;
        graphics.fill(notchX, sy0 + 2, notchX + notchW, sy0 + 8, COLOR_NOTCH);

        // The clock reads the local system time and is formatted again on every frame.
        drawScaledText(graphics, Component.literal(LocalTime.now().format(CLOCK)),
                sx0 + 5, sy0 + 3, COLOR_TEXT, false);
    }

    private void extractHome(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int sx0, int sy0) {
        graphics.centeredText(font, title, sx0 + (screenX1() - sx0) / 2, sy0 + STATUS_BAR + 6, COLOR_TEXT);

        for (int i = 0; i < apps.size(); i++) {
            PhoneApp app = apps.get(i);
            int x = tileX(i);
            int y = tileY(i);
            // A hovered tile gets its color brightened by 30 per channel.
            boolean hovered = isInside(mouseX, mouseY, x, y, TILE, TILE);
            fillRounded(graphics, x, y, x + TILE, y + TILE, hovered ? brighten(app.color()) : app.color());
            graphics.item(app.icon(), x + 5, y + 5);
            drawScaledText(graphics, app.name(), x + TILE / 2, y + TILE + 3, COLOR_TEXT, true);

            if (app.id().equals("notifications") && NotificationsView.unread() > 0) {
                extractBadge(graphics, x + TILE, y, NotificationsView.unread());
            }
        }
    }

    private void extractBadge(GuiGraphicsExtractor graphics, int rightX, int topY, int count) {
        // Counts above 9 collapse to "9+" so the badge stays small.
        Component label = Component.literal(count > 9 ? "9+" : String.valueOf(count));
        // The width is at least 9 px; otherwise it is the scaled text width plus 4, so a 10 px
        // label gives (int) 7.5 + 4 = 11.
        int w = Math.max(9, (int) (font.width(label) * LABEL_SCALE) + 4);
        // The badge hangs 3 px past the tile's right edge and 3 px above its top.
        int x0 = rightX - w + 3;
        int y0 = topY - 3;
        fillRounded(graphics, x0, y0, x0 + w, y0 + 9, COLOR_BADGE);
        drawScaledText(graphics, label, x0 + w / 2, y0 + 2, COLOR_TEXT, true);
    }

    private void extractAppHeader(GuiGraphicsExtractor graphics, int sx0, int sy0, int sx1) {
        int headerY = sy0 + STATUS_BAR + 4;
        graphics.text(font, "<", sx0 + 5, headerY, COLOR_TEXT);
        // Another player's profile is not an app and has no launcher tile, so
        // the header names the player instead of showing the generic app title.
        Component title = isApp("profile") && ProfileView.title() != null
                ? ProfileView.title() : activeApp.name();
        graphics.centeredText(font, title, (sx0 + sx1) / 2, headerY, COLOR_TEXT);
        if (hasRefresh()) {
            // The refresh glyph is right-aligned 5 px from the glass edge, inside the HEADER-wide
            // hit square that mouseClicked tests.
            graphics.text(font, "\u21bb", sx1 - 5 - font.width("\u21bb"), headerY, COLOR_TEXT);
        }
    }

    /** Apps whose data can go stale and so get a refresh button. */
    private boolean hasRefresh() {
        return isApp("feed") || isApp("profile") || isApp("notifications");
    }

    private void refreshActiveApp() {
        // Profile is refreshed through a static ProfileView call, unlike the other two, which use
        // their instances.
        if (isApp("feed")) feedView.refresh();
        else if (isApp("profile")) ProfileView.refresh();
        else if (isApp("notifications")) notificationsView.refresh();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Scrolling reaches a view only while an app is open and the pointer is over the content
        // area between the header and the home strip.
        if (activeApp != null && isInside(x, y, screenX0(), contentY0(), screenX1() - screenX0(), contentY1() - contentY0())) {
            if (isApp("feed")) return feedView.mouseScrolled(scrollY);
            if (isApp("profile")) return profileView.mouseScrolled(scrollY);
            if (isApp("notifications")) return notificationsView.mouseScrolled(scrollY);
            if (isApp("search")) return searchView.mouseScrolled(scrollY);
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks are ignored while sliding out, and only the left button is handled; both cases
        // return false.
        if (closingAt >= 0 || event.button() != 0) {
            return false;
        }
        double x = event.x();
        double y = event.y();

        // The bounds are inclusive. On the launcher, setting activeApp to null changes nothing but
        // still consumes the click.
        if (y >= contentY1() && y <= screenY1() && x >= screenX0() && x <= screenX1()) {
            // Tapping the home indicator strip returns to the launcher.
            activeApp = null;
            return true;
        }

        if (activeApp == null) {
            for (int i = 0; i < apps.size(); i++) {
                if (isInside(x, y, tileX(i), tileY(i), TILE, TILE)) {
                    PhoneApp app = apps.get(i);
                    // Camera and gallery leave the phone instead of navigating, so activeApp stays
                    // as it was.
                    if (app.id().equals("camera")) {
                        CameraMode.enter(minecraft);
                        return true;
                    } else if (app.id().equals("gallery")) {
                        minecraft.gui.setScreen(new GalleryScreen());
                        return true;
                    } else if (app.id().equals("profile")) {
                        // Opening the launcher tile always means your own profile.
                        ProfileView.showMe();
                    }
                    navigate(app.id());
                    return true;
                }
            }
        } else {
            // The back hit area is HEADER by 14 px at the left end of the header row; the refresh
            // area is the same size at the right end.
            if (isInside(x, y, screenX0(), screenY0() + STATUS_BAR, HEADER, 14)) {
                goBack();
                return true;
            }
            if (hasRefresh() && isInside(x, y, screenX1() - HEADER, screenY0() + STATUS_BAR, HEADER, 14)) {
                refreshActiveApp();
                return true;
            }
            // Views receive raw screen coordinates and report whether they consumed the click.
            if (isApp("feed") && feedView.mouseClicked(x, y)) return true;
            if (isApp("profile") && profileView.mouseClicked(x, y)) return true;
            if (isApp("notifications") && notificationsView.mouseClicked(x, y)) return true;
            if (isApp("search") && searchView.mouseClicked(x, y)) return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The phone key is a toggle too.
        KeyMapping openKey = CuboraClient.openPhoneKey();
        // The toggle is skipped while typing, so the letter bound to it can still go into the
        // search box.
        if (openKey != null && openKey.matches(event) && !searchFocused()) {
            onClose();
            return true;
        }
        // Escape is checked before search focus, so it always backs out of an app first and only
        // closes the phone from the launcher.
        if (event.isEscape()) {
            if (activeApp != null) {
                goBack();
            } else {
                onClose();
            }
            return true;
        }
        // Keystrokes belong to the search box while it is focused, so typing a
        // letter must not also walk the player around.
        if (searchFocused()) {
            return super.keyPressed(event);
        }
        // Walking keys keep driving the player while the phone is up.
        for (KeyMapping movement : movementKeys()) {
            // The movement key is set down and consumed so super does not also handle it.
            if (movement.matches(event)) {
                movement.setDown(true);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // There is no early return, so every mapping bound to the released key is let go, even
        // while the search box has focus.
        for (KeyMapping movement : movementKeys()) {
            if (movement.matches(event)) {
                movement.setDown(false);
            }
        }
        return super.keyReleased(event);
    }

    @Override
    public void onClose() {
        // Repeated calls keep the first timestamp, so the slide-out does not restart.
        if (closingAt < 0) {
            closingAt = Util.getMillis();
        }
    }

    @Override
    public void tick() {
        searchView.tick();
        // Removal happens on the next tick after CLOSE_MS has elapsed.
        if (closingAt >= 0 && Util.getMillis() - closingAt >= CLOSE_MS) {
            minecraft.gui.setScreen(null);
        }
    }

    /** Whether the open phone screen forwards this key to the player. */
    public static boolean forwardsMovement(KeyMapping key) {
        Minecraft minecraft = Minecraft.getInstance();
        // Keystrokes belong to the search box while it is focused (see keyPressed).
        if (!(minecraft.gui.screen() instanceof PhoneScreen phone) || phone.searchFocused()) {
            return false;
        }
        for (KeyMapping movement : movementKeys(minecraft.options)) {
            if (movement == key) {
                return true;
            }
        }
        return false;
    }

    private boolean searchFocused() {
        // Both conditions must hold, so a box that is hidden but still focused does not capture
        // keys.
        return searchBox.visible && getFocused() == searchBox;
    }

    private KeyMapping[] movementKeys() {
        return movementKeys(minecraft.options);
    }

    private static KeyMapping[] movementKeys(Options options) {
        return new KeyMapping[]{options.keyUp, options.keyDown, options.keyLeft,
                options.keyRight, options.keyJump, options.keyShift, options.keySprint};
    }

    private void layout() {
        // Capped so it never eats a huge share of a tall window.
        phoneH = Math.min(MAX_HEIGHT, height - MARGIN * 2);
        phoneW = Math.round(phoneH * 0.5F);
        phoneX = width - MARGIN - phoneW;
        int restingY = height - MARGIN - phoneH;
        // Slides up from the bottom edge: until the animation finishes it is
        // translated below its resting position.
        int hiddenY = height;
        float progress = slideProgress();
        // Progress 0 puts the top edge at the window bottom, just off-screen; 1 puts it at rest.
        // With height 300, rest 60 and progress 0.5, phoneY = 60 + round(240 * 0.5) = 180.
        phoneY = restingY + Math.round((hiddenY - restingY) * (1.0F - progress));
    }

    /** 0 at the very start of opening, 1 fully open, falling back to 0 once closed. */
    private float slideProgress() {
        long now = Util.getMillis();
        // Once closing, the closing timer alone drives the slide, starting from 1 -
        // easeOutCubic(0) = 1, which is fully open.
        if (closingAt >= 0) {
            long elapsed = now - closingAt;
            return 1.0F - easeOutCubic(Math.min(1.0F, elapsed / (float) CLOSE_MS));
        }
        long elapsed = now - openedAt;
        return easeOutCubic(Math.min(1.0F, elapsed / (float) OPEN_MS));
    }

    private int screenX0() {
        return phoneX + BEZEL;
    }

    private int screenY0() {
        return phoneY + BEZEL;
    }

    private int screenX1() {
        return phoneX + phoneW - BEZEL;
    }

    private int screenY1() {
        return phoneY + phoneH - BEZEL;
    }

    private int contentY0() {
        // The content area starts below the status bar and the app header.
        return screenY0() + STATUS_BAR + HEADER;
    }

    private int contentY1() {
        return screenY1() - HOME_INDICATOR;
    }

    private int tileX(int index) {
        // Two columns, each half the glass width; for a 107 px glass, cellW is 53 and each tile is
        // inset (53 - 26) / 2 = 13 px within its cell.
        int cellW = (screenX1() - screenX0()) / 2;
        return screenX0() + (index % 2) * cellW + (cellW - TILE) / 2;
    }

    private int tileY(int index) {
        // Rows start 22 px below the status bar and are 42 px apart, which leaves room for the
        // label drawn at y + TILE + 3.
        return screenY0() + STATUS_BAR + 22 + (index / 2) * 42;
    }

    private void drawScaledText(GuiGraphicsExtractor graphics, Component text, int x, int y, int color, boolean centered) {
        graphics.pose().pushMatrix();
        // Translating before scaling keeps (x, y) as the anchor, so only the glyphs shrink; a
        // centered label centers on x.
        graphics.pose().translate(x, y);
        graphics.pose().scale(LABEL_SCALE, LABEL_SCALE);
        if (centered) {
            graphics.centeredText(font, text, 0, 0, color);
        } else {
            graphics.text(font, text, 0, 0, color);
        }
        graphics.pose().popMatrix();
    }

    /** A filled rectangle with its corners clipped off, to soften the frame. */
    private static void fillRounded(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        // The middle band is inset 2 px on each side, then 1 px columns fill in step by step, so
        // each corner loses a small stair of pixels.
        graphics.fill(x0 + 2, y0, x1 - 2, y1, color);
        graphics.fill(x0 + 1, y0 + 1, x0 + 2, y1 - 1, color);
        graphics.fill(x1 - 2, y0 + 1, x1 - 1, y1 - 1, color);
        graphics.fill(x0, y0 + 2, x0 + 1, y1 - 2, color);
        graphics.fill(x1 - 1, y0 + 2, x1, y1 - 2, color);
    }

    private static boolean isInside(double px, double py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    private static int brighten(int argb) {
        // Adds 30 to each channel, capped at 255, and keeps alpha; 0xFF3B6FD8 becomes 0xFF598DF6.
        int r = Math.min(0xFF, ((argb >> 16) & 0xFF) + 30);
        int g = Math.min(0xFF, ((argb >> 8) & 0xFF) + 30);
        int b = Math.min(0xFF, (argb & 0xFF) + 30);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private static float easeOutCubic(float t) {
        float inv = 1.0F - t;
        // Computes 1 - (1 - t)^3, so t = 0.5 gives 0.875: fast at first, then settling.
        return 1.0F - inv * inv * inv;
    }

    private record PhoneApp(String id, ItemStack icon, int color) {
        Component name() {
            // The display name is the translation key "app.cubora." followed by the id.
            return Component.translatable("app.cubora." + id);
        }
    }
}
