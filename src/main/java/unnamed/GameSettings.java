/*
 * Sends one text message through the Wireless Messaging API and reports whether it went out. send
 * builds the sms address and payload from BillingController.itemData for an item, shows this form,
 * starts run on a new thread and polls every 200 ms until run or the back command sets finished.
 * result then reads 1 for sent, 2 for a send failure and 0 when back ended the wait first. The
 * status item gathers progress lines from both threads.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameSettings extends Form implements Runnable, CommandListener {
	private Command sendCommand = new Command("發送", 4, 1);
	private Command backCommand = new Command("返回", 2, 2);
	private String address;
	private String payload;
	private StringItem statusItem;
	private boolean finished;
	private int result;
	public static Hashtable settings;
	private static Display display;

	public GameSettings() {
		super("簡訊發送");
		this.addCommand(this.backCommand);
		this.addCommand(this.sendCommand);
		this.setCommandListener(this);
	}

	public final boolean send(Display d, int itemIdx) {
		display = d;
		Displayable prev = d.getCurrent();
		this.address = "sms://" + BillingController.itemData[itemIdx][0];
		this.payload = BillingController.itemData[itemIdx][1] + NetUtil.padNumber(itemIdx, 3);
		this.statusItem = new StringItem("", "");
		this.append(this.statusItem);
		BillingController.showScreen(this);
		if (this.address.length() < 1) {
			this.appendStatus("讀取傳送資料失敗");
			return false;
		} else {
			this.finished = false;
			this.result = 0;
			// The send thread starts only now, so the flags above cannot overwrite its result.
			(new Thread(this)).start();

			while (!this.finished) {
				NetUtil.sleep(200L);
			}

			// After a failure the form stays up for five seconds with its error line before the
			// previous screen is restored.
			if (this.result == 2) {
				NetUtil.sleep(5000L);
			}

			BillingController.showScreen(prev);
			return this.result == 1;
		}
	}

	/**
	 * Back only ends the wait; send then returns true only if run has already set result to 1.
	 */
	public final void commandAction(Command c, Displayable d) {
		try {
			if (c == this.backCommand) {
				this.finished = true;
			}

		} catch (Exception e) {
			;
		}
	}

	/**
	 * Sends the payload to the same address it connected to and records 1 or 2; the connection is
	 * closed on both paths, and finished is set last so send reads the final result.
	 */
	public final void run() {
		MessageConnection conn = null;

		try {
			conn = (MessageConnection) Connector.open(this.address);
			TextMessage msg = (TextMessage) conn.newMessage("text");
			msg.setAddress(this.address);
			msg.setPayloadText(this.payload);
			this.appendStatus("簡訊發送中...");
			conn.send(msg);
			this.result = 1;
		} catch (Throwable e) {
			this.appendStatus("傳送失敗");
			this.result = 2;
		}

		if (conn != null) {
			try {
				conn.close();
			} catch (IOException e) {
				;
			}
		}

		this.finished = true;
	}

	/**
	 * Adds the text on a new line after the existing status text.
	 */
	private void appendStatus(String text) {
		this.statusItem.setText(this.statusItem.getText() + "\n" + text);
	}
}
