/*
 * Takes over the mouse wheel while CameraMode is active: the vertical offset goes to
 * CameraMode.onScroll and the rest of MouseHandler.onScroll is skipped, so neither the hotbar nor
 * an open screen sees the event.
 */
package tr.com.taltaria.cubora.mixin;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tr.com.taltaria.cubora.client.camera.CameraMode;

/** While the viewfinder is up the wheel zooms instead of scrolling the hotbar. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

	@Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
	private void cubora$zoomCamera(long window, double xOffset, double yOffset, CallbackInfo ci) {
		if (!CameraMode.isActive()) return;

		// Only the vertical offset reaches the camera; a horizontal wheel offset is dropped along
		// with the cancelled call.
		CameraMode.onScroll(yOffset);
		ci.cancel();
	}
}
