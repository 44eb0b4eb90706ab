package tr.com.taltaria.cubora.platform.services;

/**
 * Abstracts platform-specific queries so shared code can call them without depending on a
 * particular loader.
 */
public interface IPlatformHelper {

	/**
	 * Oyunun hangi platform üzerinde çalıştığını döndürür.
	 *
	 * @return The name of the current platform.
	 */
	String getPlatformName();

	/**
	 * Belirtilen mod yüklü mü?
	 *
	 * @param modId verilecek modId
	 * @return true yüklü ise, false değilse
	 */
	boolean isModLoaded(String modId);

	/**
	 * Oyun İDE te ya da paket haliyle mi çalışıyor?
	 *
	 * @return True dev ortamı için, false jar için
	 */
	boolean isDevelopmentEnvironment();
}
