/*
 * Divides the field of view that GameRenderer.getFov returns by CameraMode.currentZoom(), so a
 * zoom of 2 turns 70 degrees into 35 and a zoom of 1 leaves the angle as it was.
 */
package tr.com.taltaria.cubora.mixin;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tr.com.taltaria.cubora.client.camera.CameraMode;

/** The field of view follows the camera's smoothed zoom. */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

	/**
	 * Injecting at RETURN keeps vanilla's own adjustments to the angle, and cancellable is what
	 * lets setReturnValue replace the result.
	 */
	@Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
	private void cubora$applyZoom(float partialTick, CallbackInfoReturnable<Float> cir) {
		cir.setReturnValue(cir.getReturnValueF() / CameraMode.currentZoom());
	}
}
