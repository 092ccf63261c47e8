/*
 * Stand-in for the MRJAdapter library, which no package registry serves. It holds only the call
 * that CacheCleanerDlgJava makes, and hands the quit request on to the JDK's own quit handler
 * where the platform has an application menu (macOS). Elsewhere there is no such menu.
 */
package net.roydesign.mac;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MRJAdapter {

	public static void addQuitApplicationListener(final ActionListener listener) {
		if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			Desktop.getDesktop().setQuitHandler((e, response) -> {
				// The listener exits by itself when closing is allowed, so the quit is refused here.
				response.cancelQuit();
				listener.actionPerformed(new ActionEvent(MRJAdapter.class, ActionEvent.ACTION_PERFORMED, "quit"));
			});
		}
	}
}
