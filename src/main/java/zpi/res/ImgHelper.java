package zpi.res;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import zpi.appLauncher.ErrorDialog;

/**
 * Pomocna trieda pre nacitanie ikon z resourcov.
 */
public class ImgHelper {

	/**
	 * Ziskaj ikonu do ramu aplikacie
	 * @return Ikona do ramu
	 */
	public static BufferedImage getFrameIcon() {
		return getIcon("ZP.png");
	}
	
	/**
	 * Ziskaj logo skupiny
	 * @return Logo skupiny
	 */
	public static BufferedImage getLogoIcon() {
		return getIcon("LogoZPI_group.png");
	}
	
	/**
	 * Ziskaj ikonu nazvanu danym resourcom (z JARu)
	 * @param iconName nazov resourcu v JARe
	 * @return Ikona, alebo null ak resource neexistuje alebo sa nepodarilo nacitat
	 */
	public static BufferedImage getIcon(String iconName) {
		try {
			// A name without a leading slash resolves relative to the zpi/res package.
			URL res = ImgHelper.class.getResource(iconName);
			// A missing resource returns null silently, with no dialog.
			if(res==null) return null; // resource s danym nazvom neexistuje
			// ImageIO.read can also return null when no reader decodes the file, so callers must
			// always handle null.
			return ImageIO.read(res);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorDialog.show("Chyba", "Nepodarilo sa z\u00edska\u0165 ikonu " + iconName, e);
			return null;
		}
	}
}
