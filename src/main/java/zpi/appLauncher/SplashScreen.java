/*
 * Shows a centred window with a logo, or the title text if there is no logo, above a progress bar
 * while files are updated. The constructor builds and lays out the frame but does not show it.
 * show makes it visible, setProgressMessage switches the bar from indeterminate to a percentage,
 * and close hides and disposes the frame, either at once or after a delay on the timer's thread.
 */
package zpi.appLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import zpi.res.ImgHelper;

/** Zobrazi informacne okno s priebehom aktualizacie suborov
 * 
 *
 */
public class SplashScreen {
	
	private static final String TITLE = "Aktualizuj\u00fa sa s\u00fabory...";
	
	private final JFrame frame;
	private JProgressBar progressBar;
	
	/**
	 * Its thread starts when the splash screen is created. It is cancelled in close so that the
	 * thread can end.
	 */
	private final Timer timer = new Timer("CloseSplashScreenTimer");
	
	public SplashScreen() throws Exception{
		frame = new JFrame(TITLE);
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setBackground(Color.white);
		frame.getRootPane().setBackground(Color.white);
		frame.getContentPane().setBackground(Color.white);

		
		BufferedImage frameIcon = ImgHelper.getFrameIcon();
		if (frameIcon != null)
			frame.setIconImage(frameIcon);
		frame.getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		frame.getContentPane().add(createLogo(), BorderLayout.NORTH);
		frame.getContentPane().add(createProgressBar(), BorderLayout.SOUTH);
		
		frame.pack();

		// position the frame at the middle of screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = frame.getSize();
		frame.setLocation(screenSize.width / 2 - frameSize.width / 2, screenSize.height / 2 - frameSize.height / 2);
	}
	
	public void show(){
		frame.setVisible(true);
	}
	
	/**
	 * @param splashScreenCloseDelay cas v milisekundach, ak nie je vacsi ako 0, tak okamzite zavrie
	 */
	public void close(int splashScreenCloseDelay){
		// A zero or negative delay closes the frame at once on the calling thread.
		if(splashScreenCloseDelay > 0){
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					SplashScreen.this.close();
				}
			}, splashScreenCloseDelay);
		}
		else{
			close();
		}
	}

	private void close(){
		// The timer is cancelled before the visibility check, so it stops even when the frame is
		// already hidden. A repeated close then returns early.
		timer.cancel();
		if(!frame.isVisible())
			return;
		
		frame.setVisible(false);
		frame.dispose();
	}

	public void setProgressMessage(int fileIndex, int noOfFiles) {
		// fileIndex is zero-based, so with 4 files, index 0 gives 25 and index 3 gives 100.
		// noOfFiles must be positive.
		int value = (++fileIndex * 100) / noOfFiles;
		progressBar.setIndeterminate(false);
		progressBar.setValue(value);
	}

	private JLabel createLogo() {
		BufferedImage image = ImgHelper.getLogoIcon();
		if(image != null) {
			return new JLabel(new ImageIcon(image));
		}
		
		return new JLabel(TITLE);
	}
	
	private JProgressBar createProgressBar(){
		// The field is set here, and setProgressMessage depends on the constructor having called
		// this method.
		progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressBar.setBackground(Color.white);
		progressBar.setBorder(new EmptyBorder(5, 0, 0 , 0));
		
		return progressBar;
	}
}
