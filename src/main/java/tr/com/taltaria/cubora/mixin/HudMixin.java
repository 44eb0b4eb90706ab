package tr.com.taltaria.cubora.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tr.com.taltaria.cubora.client.camera.CameraMode;

/** Draws the viewfinder and counts clean frames on every HUD pass, hidden or not. */
@Mixin(Hud.class)
public abstract class HudMixin {

	@Inject(method = "extractRenderState", at = @At("TAIL"))
	private void cubora$extractViewfinder(GuiGraphicsExtractor graphics, float partialTick, CallbackInfo ci) {
		CameraMode.onHudExtracted(graphics);
	}
}
