/*
 * Runs the viewfinder as static state driven by client ticks. enter saves the camera perspective
 * and HUD visibility, and exit restores them. onStartTick turns attack, use and pick-item clicks
 * into shutter, selfie and timer actions, stepping a capture machine from IDLE through an optional
 * COUNTDOWN to WAITING_FOR_CLEAN_FRAME, GRABBING and PROCESSING. onHudExtracted either draws the
 * overlay or counts overlay-free frames, and the grab starts only after two such frames.
 * PhotoProcessor's result returns on the client thread, which resets state, lowers the viewfinder
 * and shows a preview or an error.
 */
package tr.com.taltaria.cubora.client.camera;

import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;

import tr.com.taltaria.cubora.Constants;
import tr.com.taltaria.cubora.client.phone.GalleryScreen;

/**
 * Viewfinder mode: frames the world in first person with smoothed zoom,
 * optionally switches into selfie view, counts down for delayed captures,
 * waits two clean HUD frames, takes Minecraft's own screenshot, then hands
 * the image to {@link PhotoProcessor}. Ticks before Minecraft samples
 * attack/use input.
 */
public final class CameraMode {
    private enum Capture {
        IDLE,
        COUNTDOWN,
        WAITING_FOR_CLEAN_FRAME,
        GRABBING,
        PROCESSING
    }
    /**
     * timerIndex walks these seconds; 0 means the shutter starts the grab on the same tick.
     */
    private static final int[] TIMERS = {0, 3, 10};
    /** Two completed HUD passes ensures no phone/camera frame reaches the grab. */
    private static final int CLEAN_FRAMES_BEFORE_GRAB = 2;

    private static boolean active;
    private static boolean selfie;
    private static CameraType previousCameraType = CameraType.FIRST_PERSON;
    private static boolean hudWasHidden;
    private static Capture capture = Capture.IDLE;
    private static int cleanFrames;

    private static final float MAX_ZOOM = 6.0F;
    private static final float ZOOM_STEP = 1.25F;
    /** Fraction of the remaining distance closed per frame. */
    private static final float ZOOM_SMOOTHING = 0.3F;

    private static float targetZoom = 1.0F;
    private static float zoom = 1.0F;
    /**
     * Millisecond time of the last currentZoom call; it starts at 0, so the first elapsed value is
     * huge and gets capped at 10 frames.
     */
    private static long lastZoomUpdate;

    private static int timerIndex;
    private static long shootAt;
    private static int lastBeep;

    private CameraMode() {}

    public static boolean isActive() {
        return active;
    }

    public static boolean isSelfie() {
        return selfie;
    }

    /** Raises the viewfinder, hiding the HUD until it is lowered. */
    public static void enter(Minecraft client) {
        // Entering again while already up would overwrite the saved perspective and HUD state with
        // the viewfinder's own.
        if (active || client.player == null) return;
        active = true;
        selfie = false;
        capture = Capture.IDLE;
        targetZoom = 1.0F;
        zoom = 1.0F;

        previousCameraType = client.options.getCameraType();
        // Force first person while the viewfinder is up.
        client.options.setCameraType(CameraType.FIRST_PERSON);

        hudWasHidden = client.gui.hud.isHidden();
        if (!hudWasHidden) {
            // Only hides a visible HUD, so exit can tell from hudWasHidden whether to toggle it
            // back.
            client.gui.hud.toggle();
        }
        // Close any open screen.
        client.gui.setScreen(null);

        // Wind-up whirr of the optical lens.
        client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.SPYGLASS_USE, 1.2F));
    }

    /** Lowers the viewfinder. A capture already in flight completes on its own. */
    public static void exit(Minecraft client) {
        if (!active) return;
        active = false;
        targetZoom = 1.0F;
        zoom = 1.0F;
        // A capture already in PROCESSING keeps that state so its async completion still finishes
        // and further shutter presses stay ignored until then; earlier stages revert to IDLE.
        if (capture != Capture.PROCESSING) {
            capture = Capture.IDLE;
        }

        client.options.setCameraType(previousCameraType);
        // Toggles only on a mismatch, so a HUD the player had hidden before entering stays hidden.
        if (client.gui.hud.isHidden() != hudWasHidden) {
            client.gui.hud.toggle();
        }
    }

    /** Consumes capture and camera-mode input before Minecraft samples it. */
    public static void onStartTick(Minecraft client) {
        if (!active) return;

        // Opening any screen or losing the player lowers the viewfinder, and no input is consumed
        // that tick.
        if (client.player == null || client.gui.screen() != null) {
            exit(client);
            return;
        }

        while (client.options.keyAttack.consumeClick()) {
            if (capture == Capture.IDLE) {
                int seconds = TIMERS[timerIndex];
                if (seconds == 0) {
                    startGrab();
                } else {
                    capture = Capture.COUNTDOWN;
                    shootAt = Util.getMillis() + seconds * 1000L;
                    // Starting one above the timer makes the first countdown check beep: with 3 s,
                    // lastBeep is 4, the first check sees 3 < 4, beeps and stores 3.
                    lastBeep = seconds + 1;
                }
            } else if (capture == Capture.COUNTDOWN) {
                // Pressing the shutter again cancels an armed timer.
                capture = Capture.IDLE;
            }
        }
        // Clearing the held state keeps a held button from also counting as an attack for the rest
        // of the tick; use and pick-item below get the same treatment.
        client.options.keyAttack.setDown(false);

        // Front-facing flip.
        while (client.options.keyUse.consumeClick()) {
            toggleSelfie(client);
        }
        client.options.keyUse.setDown(false);

        // Steps the 0 → 3 → 10 second ladder (middle-click by default).
        while (client.options.keyPickItem.consumeClick()) {
            if (capture == Capture.IDLE) {
                // Cycles 0 → 1 → 2 → 0; it only changes while idle, so an armed countdown keeps
                // its length.
                timerIndex = (timerIndex + 1) % TIMERS.length;
                client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.6F));
            }
        }
        client.options.keyPickItem.setDown(false);

        if (capture == Capture.COUNTDOWN) {
            int remaining = countdownSeconds();
            if (remaining <= 0) {
                startGrab();
            } else if (remaining < lastBeep) {
                lastBeep = remaining;
                // Higher pitch for the last three seconds; with the 10 s timer, seconds 9 down to
                // 4 beep lower.
                client.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.NOTE_BLOCK_HAT.value(), remaining <= 3 ? 1.6F : 1.2F));
            }
        }
        // The grab waits for the tick start after the second counted frame, so only frames without
        // the overlay have been rendered.
        if (capture == Capture.WAITING_FOR_CLEAN_FRAME && cleanFrames >= CLEAN_FRAMES_BEFORE_GRAB) {
            grab(client);
        }
    }

    /** Paints the reticle and status readouts on top of the game frame. */
    public static void onHudExtracted(GuiGraphicsExtractor graphics) {
        if (!active) return;
        // Once a grab is pending the overlay is no longer drawn, and each of those overlay-free
        // frames is counted instead.
        if (capture == Capture.IDLE || capture == Capture.COUNTDOWN) {
            CameraOverlay.extract(graphics, selfie);
        } else if (capture == Capture.WAITING_FOR_CLEAN_FRAME) {
            cleanFrames++;
        }
    }

    /** Scroll multiplies the optical zoom. */
    public static void onScroll(double amount) {
        if (amount == 0 || (capture != Capture.IDLE && capture != Capture.COUNTDOWN)) return;
        // Each notch multiplies or divides by 1.25 regardless of scroll magnitude: 1 → 1.25 →
        // 1.5625, clamped to 1–6.
        float factor = (float) Math.pow(ZOOM_STEP, Math.signum(amount));
        targetZoom = Math.clamp(targetZoom * factor, 1.0F, MAX_ZOOM);
    }

    /** Smoothed zoom factor for the current frame. */
    public static float currentZoom() {
        long now = Util.getMillis();
        // Elapsed time expressed in 16 ms frames so smoothing is frame-rate independent: 32 ms
        // gives 2 frames.
        float frames = Math.min(10.0F, (now - lastZoomUpdate) / 16.0F);
        lastZoomUpdate = now;

        float target = active ? targetZoom : 1.0F;
        // Closes 1 − 0.7^frames of the gap: over 2 frames from 1 toward 2 that is 0.51, giving
        // 1.51. When inactive the target is 1, so zoom eases back out.
        zoom += (target - zoom) * (1.0F - (float) Math.pow(1.0 - ZOOM_SMOOTHING, frames));
        // Snaps once within 0.005 so the value settles exactly on the target instead of
        // approaching forever.
        if (Math.abs(target - zoom) < 0.005F) {
            zoom = target;
        }
        return zoom;
    }

    static float targetZoom() {
        return targetZoom;
    }

    static int timerSeconds() {
        return TIMERS[timerIndex];
    }

    static int countdownSeconds() {
        if (capture != Capture.COUNTDOWN) return 0;
        // Rounds up, so 2.1 s left reads 3; it reaches 0 or below once the deadline passes, which
        // triggers the grab.
        return (int) Math.ceil((shootAt - Util.getMillis()) / 1000.0);
    }

    private static void startGrab() {
        capture = Capture.WAITING_FOR_CLEAN_FRAME;
        cleanFrames = 0;
    }

    private static void toggleSelfie(Minecraft client) {
        selfie = !selfie;
        client.options.setCameraType(
                selfie ? CameraType.THIRD_PERSON_FRONT : CameraType.FIRST_PERSON);
        client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.4F));
    }

    private static void grab(Minecraft client) {
        capture = Capture.GRABBING;
        // The callback gets the captured image and marks PROCESSING, which exit preserves.
        Screenshot.takeScreenshot(client.gameRenderer.mainRenderTarget(), pixels -> {
            capture = Capture.PROCESSING;
            client.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.5F));

            Path photosRoot = GalleryScreen.photosRoot(client);
            // Passing client as the executor runs the completion on the client thread, where
            // screens and chat can be touched.
            PhotoProcessor.processAsync(pixels, photosRoot).whenCompleteAsync((photo, error) -> {
                capture = Capture.IDLE;
                // Capture is reset to IDLE first, so exit does not keep PROCESSING; exit does
                // nothing if the viewfinder was already lowered.
                exit(client);
                if (error != null) {
                    Constants.LOG.error("Failed to save photo", error);
                    client.gui.hud.getChat().addClientSystemMessage(
                            Component.translatable("camera.cubora.save_failed"));
                } else {
                    client.gui.setScreen(new PhotoPreviewScreen(photo));
                }
            }, client);
        });
    }
}
