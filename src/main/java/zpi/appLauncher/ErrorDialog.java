/*
 * Reports an error to the server and then shows it in a window, with the message in bold above a
 * scrollable stack trace of the exception. The static show first passes the title, message and
 * exception to ServerInformer, then builds an instance that holds those three values and opens its
 * frame. Closing the window ends the whole application.
 */
package zpi.appLauncher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import zpi.res.ImgHelper;

public class ErrorDialog {

	private final String title;
	private final String message;
	private final Exception ex;

	/**
	 * Odosle informaciu o chybe na server a zobrazi okno so spravou a
	 * vypisom vynimky
	 * 
	 * @param title
	 * @param message
	 * @param ex
	 */
	public static void show(String title, String message, Exception ex) {
		// The report is sent on the calling thread before the window is built. ServerInformer
		// returns at once when no servlet URL is set, and it catches its own send failures, so the
		// window still opens.
		ServerInformer.sendInfoToServer(title, message, ex);
			ErrorDialog dialog = new ErrorDialog(title, message, ex);
			dialog.show();
	}

	private ErrorDialog(String title, String message, Exception ex) {
		this.title = title;
		this.message = message;
		this.ex = ex;
	}

	private void show() {
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		BufferedImage frameIcon = ImgHelper.getFrameIcon();
		if (frameIcon != null)
			frame.setIconImage(frameIcon);

		frame.getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		frame.getContentPane().add(createMessageLabel(), BorderLayout.NORTH);
		// With a null exception only the message label is added, so no empty trace area is shown.
		if (ex != null) {
			frame.getContentPane().add(createExceptionLabel(), BorderLayout.CENTER);
		}

		// The frame is packed before its size is read, so the centring below uses the packed size.
		frame.pack();

		// position the frame at the middle of screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = frame.getSize();
		// Example: on a 1920x1080 screen, a 600x400 frame is placed at (660, 340).
		frame.setLocation(screenSize.width / 2 - dialogSize.width / 2, screenSize.height / 2 - dialogSize.height / 2);

		frame.setVisible(true);
	}

	private JComponent createMessageLabel() {
		JLabel msg = new JLabel(message);
		Font font = msg.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize() + 2);
		msg.setFont(font);
		msg.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		return msg;
	}

	private JComponent createExceptionLabel() {
		return new JScrollPane(new JTextArea(createStackTraceString(ex)));
	}

	/**
	 * Returns null when the exception is null or when writing the trace fails.
	 */
	private static String createStackTraceString(Exception ex) {
		if (ex == null) {
			return null;
		}

		String trace = null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);

			trace = sw.toString();

			pw.close();
			sw.close();
			pw = null;
			sw = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return trace;
	}
}
