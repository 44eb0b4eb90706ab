package tr.com.taltaria.cubora.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tr.com.taltaria.cubora.client.phone.PhoneScreen;

/**
 * Fiziksel olarak basılı tutulan ve {@link PhoneScreen#forwardsMovement} olan
 * bindingler için {@code isDown()} her zaman true döner.
 */
@Mixin(KeyMapping.class)
public abstract class KeyMappingDownMixin {

	@Shadow
	private boolean isDown;

	/**
	 * Runs at RETURN so the vanilla result is checked first; a true result is never changed, only
	 * a false one may become true.
	 */
	@Inject(method = "isDown()Z",
			at = @At("RETURN"),
			cancellable = true)
	private void cubora$keepWalkingWithPhone(CallbackInfoReturnable<Boolean> cir) {
		// This cast is valid because KeyMappingAccessor is also mixed into KeyMapping.
		InputConstants.Key key = ((KeyMappingAccessor) this).cubora$getKey();
		if (!InputConstants.isKeyDown(key.getValue())) return; // fiziksel olarak basılı değilse hayır
		if (cir.getReturnValueZ()) return; // zaten true dönmüşse hayır

		// The (Object) step is required because the compiler types this as the mixin class, not
		// KeyMapping.
		if (PhoneScreen.forwardsMovement((KeyMapping) (Object) this)) cir.setReturnValue(true);
	}
}
