/*
 * A screen with one text field for the profile bio, plus save and cancel buttons. Typing updates
 * value through the responder. save, triggered by the button or by Enter in the field, sends the
 * stripped text through CuboraApi.updateBio and disables saving until the reply arrives. The reply
 * is handled on the client executor: an error shows a status line, and success updates ProfileView
 * and returns to the phone's profile page.
 */
package tr.com.taltaria.cubora.client.phone;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import tr.com.taltaria.cubora.client.net.CuboraApi;

/** Edits the profile's one-line bio. */
final class BioEditScreen extends Screen {

	private static final int MAX_BIO = 100;
	private static final int FIELD_W = 260;
	private static final int BUTTON_W = 127;

	/**
	 * Kept outside the widget so typed text survives init rebuilding the widgets.
	 */
	private String value;
	private EditBox bioBox;
	private Button saveButton;
	private boolean saving;
	private Component status;

	BioEditScreen(String current) {
		super(Component.translatable("profile.cubora.edit_bio"));
		this.value = current;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	protected void init() {
		int x = (width - FIELD_W) / 2;
		int y = height / 2 - 20;

		bioBox = new EditBox(font, x, y, FIELD_W, 20, title);
		bioBox.setMaxLength(MAX_BIO);
		bioBox.setHint(Component.translatable("profile.cubora.bio_hint"));
		bioBox.setValue(value);
		bioBox.setResponder(text -> value = text);
		addRenderableWidget(bioBox);
		setInitialFocus(bioBox);

		saveButton = addRenderableWidget(Button.builder(Component.translatable("profile.cubora.save"), b -> save())
				.bounds(x, y + 28, BUTTON_W, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
				.bounds(x + FIELD_W - BUTTON_W, y + 28, BUTTON_W, 20).build());

		// If init runs again while a save is pending, the new button stays disabled.
		saveButton.active = !saving;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		graphics.centeredText(font, title, width / 2, height / 2 - 46, FeedView.COLOR_TEXT);

		// Counts code points and right-aligns the counter to the field's right edge, (width +
		// FIELD_W) / 2.
		String counter = value.codePointCount(0, value.length()) + "/" + MAX_BIO;
		graphics.text(font, counter, (width + FIELD_W) / 2 - font.width(counter), height / 2 - 31, FeedView.COLOR_MUTED);

		if (status != null) {
			graphics.centeredText(font, status, width / 2, height / 2 + 36, FeedView.COLOR_ERROR);
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.isConfirmation() && bioBox.isFocused()) {
			save();
			return true;
		}
		return super.keyPressed(event);
	}

	private void save() {
		// Stops a second request while one is still pending.
		if (saving) return;
		saving = true;
		saveButton.active = false;
		status = null;

		CuboraApi.updateBio(value.strip())
				.whenCompleteAsync((bio, error) -> {
					// saveButton is the button from the latest init, so the current widget is the
					// one re-enabled.
					saving = false;
					saveButton.active = true;
					if (error != null) {
						status = FeedView.errorMessage(error);
					} else {
						ProfileView.updateBio(bio);
						// Closes only if this screen is still shown, so a screen the player has
						// moved to is not replaced.
						if (minecraft.gui.screen() == this) onClose();
					}
				}, minecraft);
	}

	@Override
	public void onClose() {
		// Cancel, escape and a successful save all return to the phone's profile page.
		minecraft.gui.setScreen(new PhoneScreen("profile"));
	}
}
