/*
 * Sells an in-game item. purchase checks the item number and loads the cached item rows from an
 * in-memory record buffer, falling back to the jar settings, then queries a billing server for
 * user and payment options. When the query succeeds, the item row is refreshed from the first
 * payment option and saved, and the user confirms or picks SMS or online payment, with SMS as
 * fallback; when it fails, the cached row drives an SMS-only prompt. Most state is static and
 * shared through INSTANCE, which listens to every form and dialog, while NetUtil's choice and
 * dialogClosed flags carry dialog results back to the waiting purchase thread. The four-argument
 * constructor must run first, since it builds INSTANCE and sizes itemData.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// in-game item purchase over SMS or online payment, with item data cached in a record store
public final class BillingController implements Runnable, CommandListener, ItemStateListener {

	/**
	 * opId and userId come from the user-info reply and are sent with each later item query and
	 * online payment; itemCode is the padded item number set by purchase.
	 */
	private String userId, opId, itemCode; // userid

	/**
	 * One row per item, sized to itemCount + 1 by init; columns 0 and 1 are the two parts of the
	 * item's rate entry, column 2 the rate key and column 3 the text after it, or after an online
	 * refresh the matching fields of payment option 0.
	 */
	public static String itemData[][]; // 品項資料

	/**
	 * Payment options from the item query, six columns each; row 0 is the SMS option with an empty
	 * sixth column, and further rows are online options.
	 */
	private String payTypes[][]; // 付費型態

	/**
	 * Option count from the server; purchase switches on it to pick the SMS-only, two-option or
	 * selection flow.
	 */
	private int payTypeCount; // Payment Type Count

	private String payResult[];

	/**
	 * In-memory record layout: a validity flag followed by four UTF strings per item row, decoded
	 * by syncRecord's read branch.
	 */
	private static byte recordBytes[];

	/**
	 * The read side sees only this many bytes, so the flag plus every row's strings, each with a
	 * two-byte length prefix, must fit.
	 */
	private static int recordLength;

	/**
	 * Taken from the buffer's leading flag on read; false makes syncRecord reload from the jar
	 * settings.
	 */
	private static boolean recordValid;

	/**
	 * Display from the last purchase call, used by every screen change and dialog.
	 */
	private static Display display;

	/**
	 * Sent as the test parameter of the user-info request; the four-argument constructor sets it
	 * to "0".
	 */
	private static String serverTest;

	/**
	 * Row of payTypes that runGprsPay sends; purchase resets it to 0, then sets it to 1 or the
	 * user's choice.
	 */
	private static int selectedPay;

	/**
	 * Rate text sent with the item code in the online payment request; fetchItemInfo fills it, so
	 * runGprsPay must come after it.
	 */
	private static String selectedRate;

	private Form waitForm = new Form("網路連線中");

	private String version = "1.0";

	/**
	 * Indexed by the step passed to showProgress.
	 */
	private static final String initMessage[] = { "初始化中...\n", "使用者資訊讀取中...\n",
			"金流資訊獲取中...\n", "金流資訊傳送中...\n" };

	/**
	 * Prefix and question placed around the price in each purchase prompt.
	 */
	private static final String payTitles[] = { "此商品價格為", "請問是否購買" };

	/**
	 * Prepended to each prompt; kept from the previous purchase when caption is null.
	 */
	private static String statusMessage = "";

	/**
	 * Set when jar item data cannot be parsed; purchase then returns false at once.
	 */
	private static boolean loadFailed = false;

	private static RecordStore recordStore = null;

	/**
	 * Registered as listener on every form and dialog, so commandAction and itemStateChanged run
	 * on this object.
	 */
	private static BillingController INSTANCE;

	/**
	 * When false, showProgress draws nothing; the four-argument constructor clears it on its own
	 * object only, while INSTANCE keeps true.
	 */
	private boolean doDebug = true;

	public BillingController() {
	}

	/**
	 * Ignores its four arguments: it reserves a 150-byte buffer and two item rows (itemCount 1
	 * plus one), marks requests as non-test and turns off progress screens for this object.
	 */
	public BillingController(int screenWidth, int pageRows, boolean wideMode,
			boolean debugMode) {
		init(150, 1);
		serverTest = "0";
		doDebug = false;
	}

	/**
	 * On first run (store with no records) adds a zero-filled record, reads record 1 back, fills
	 * itemData from the jar settings and writes it; with records present it only allocates a
	 * zero-filled buffer. finally closes the store in every case.
	 */
	private static void init(int length, int itemCount) { // 初始化itemData資料
		try {

			BillingController.INSTANCE = new BillingController();
			BillingController.itemData = new String[itemCount + 1][4];

			BillingController.openRecordStore(true);

			BillingController.recordLength = length;
			BillingController.recordBytes = new byte[length];

			int record_length = BillingController.recordStore.getNumRecords();

			if (record_length < 1) { // 沒有紀錄需要寫入
				BillingController.recordStore.addRecord(
						BillingController.recordBytes, 0,
						BillingController.recordLength);
				BillingController.recordBytes = BillingController.recordStore
						.getRecord(1);
				BillingController.recordValid = true;
				for (int loopIndex = 0; loopIndex < BillingController.itemData.length; ++loopIndex) {
					// Entries shaped like "k=RATE,TEXT" give column 2 RATE and column 3 TEXT; then
					// rate-RATE shaped like "a/xCODE,NAME" gives column 0 CODE, starting two
					// characters past the slash, and column 1 NAME.
					final String ItemColister = (String) GameSettings.settings
							.get((Object) ("gameitem" + NetUtil.padNumber(
									loopIndex, 3)));

					final String sTmp = (String) GameSettings.settings
							.get((Object) ("rate-" + ItemColister.substring(
									1 + ItemColister.indexOf("="), ItemColister
											.indexOf(","))));
					BillingController.itemData[loopIndex][0] = sTmp.substring(
							2 + sTmp.indexOf("/"), sTmp.indexOf(","));
					BillingController.itemData[loopIndex][1] = sTmp.substring(
							1 + sTmp.indexOf(","), sTmp.length());
					BillingController.itemData[loopIndex][2] = ItemColister
							.substring(1 + ItemColister.indexOf("="),
									ItemColister.indexOf(","));
					BillingController.itemData[loopIndex][3] = ItemColister
							.substring(1 + ItemColister.indexOf(","),
									ItemColister.length());
				}

				// / 將所有的資料都寫入
				BillingController.syncRecord(true);
				for (int outLoop = 0; outLoop < itemData.length; ++outLoop) {
					for (int inLoop = 0; inLoop < itemData[outLoop].length; ++inLoop) {
						System.out.println(" init  資料初始化 ItemData[" + outLoop + "]"
								+ "[" + inLoop + "]="
								+ itemData[outLoop][inLoop]);
					}
				}

			}

		} catch (final Exception e) {
			System.out.println("init-->" + e.toString());
			BillingController.showAlert("init-->" + e.toString());
		} finally {
			BillingController.closeRecordStore(false);
		}
	}

	// 從jar檔中取得資料
	private static void loadItemsFromJar() {
		// Uses the same entry format as init; a missing entry or an out-of-range substring bound
		// throws, which blanks every row and sets loadFailed.
		BillingController.recordValid = true;
		try {
			for (int loopIndex = 0; loopIndex < BillingController.itemData.length; ++loopIndex) {

				final String ItemColister = (String) GameSettings.settings
						.get((Object) ("gameitem" + NetUtil.padNumber(
								loopIndex, 3)));

				final String sTmp = (String) GameSettings.settings
						.get((Object) ("rate-" + ItemColister.substring(
								1 + ItemColister.indexOf("="), ItemColister
										.indexOf(","))));

				BillingController.itemData[loopIndex][0] = sTmp.substring(
						2 + sTmp.indexOf("/"), sTmp.indexOf(","));
				BillingController.itemData[loopIndex][1] = sTmp.substring(
						1 + sTmp.indexOf(","), sTmp.length());
				BillingController.itemData[loopIndex][2] = ItemColister
						.substring(1 + ItemColister.indexOf("="), ItemColister
								.indexOf(","));
				BillingController.itemData[loopIndex][3] = ItemColister
						.substring(1 + ItemColister.indexOf(","), ItemColister
								.length());
			}
		} catch (Exception e) {
			BillingController.showAlert("can't fined SNS Data in the jar!");
			BillingController.loadFailed = true;
			for (int loopIndex = 0; loopIndex < BillingController.itemData.length; ++loopIndex) {
				BillingController.itemData[loopIndex][0] = "";
				BillingController.itemData[loopIndex][1] = "";
				BillingController.itemData[loopIndex][2] = "";
				BillingController.itemData[loopIndex][3] = "";
			}
		}

	}

	/**
	 * Read mode decodes the flag and four strings per row in the order write mode produces, and
	 * reloads from the jar when the flag is false or decoding fails; a buffer still all zeros
	 * decodes its flag as false. Write mode writes a true flag, then every row, through the stream
	 * RecordStreams.create returns for record 1 of Billing_rms.
	 */
	private static void syncRecord(final boolean writeMode) {
		if (!writeMode) { // 讀取資訊
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new ByteArrayInputStream(
						BillingController.recordBytes, 0,
						BillingController.recordLength));
				BillingController.recordValid = dis.readBoolean();
				for (int loopIndex = 0; loopIndex < BillingController.itemData.length; ++loopIndex) {
					BillingController.itemData[loopIndex][0] = dis.readUTF();
					BillingController.itemData[loopIndex][1] = dis.readUTF();
					BillingController.itemData[loopIndex][2] = dis.readUTF();
					BillingController.itemData[loopIndex][3] = dis.readUTF();
				}
				if (!BillingController.recordValid) {
					BillingController.loadItemsFromJar();
				}
			} catch (Exception e) {
				System.out.println("Load Record Exception->" + e.toString());
				BillingController.loadItemsFromJar();
			} finally {
				try {
					dis.close();
				} catch (Exception e) {
					System.out.println("Load close() Exception->"
							+ e.toString());
				}
			}
		} else { // 寫入資訊
			DataOutputStream dos = null;
			try {
				dos = RecordStreams.create(1, BillingController.recordBytes, 0,
						"Billing_rms");
				dos.writeBoolean(true);
				for (int loopIndex = 0; loopIndex < BillingController.itemData.length; ++loopIndex) {
					dos.writeUTF(BillingController.itemData[loopIndex][0]);
					dos.writeUTF(BillingController.itemData[loopIndex][1]);
					dos.writeUTF(BillingController.itemData[loopIndex][2]);
					dos.writeUTF(BillingController.itemData[loopIndex][3]);
				}

			} catch (Exception e) {
				System.out
						.println(" Store Recore Exception->" + e.toString());
			} finally {
				try {
					dos.close();
				} catch (Exception e) {
					System.out.println("寫入資訊時錯誤 " + e.toString());
				}
			}
		}
	}

	/**
	 * Shows waitForm and lists messages from step i down to 0, so with i = 2 the lines read step
	 * 2, 1, 0; the append before deleteAll is cleared at once.
	 */
	private void showProgress(int i) {
		if (this.doDebug) {
			showScreen(waitForm);
			waitForm.append(initMessage[0]);
			waitForm.deleteAll();
			// 反向列出進度訊息
			for (int loopIndex = i; loopIndex > -1; loopIndex--) {
				waitForm.append(initMessage[loopIndex]);
			}
		}
	}

	/**
	 * User info is fetched only while userId is unset, so later purchases reuse it; the item query
	 * runs even if that lookup returned false, and its result alone is returned.
	 */
	private boolean connectGprs() {
		boolean netEnable = true;
		try {
			showProgress(1);
			
			if (this.userId == null) {
				netEnable = this.fetchUserInfo(); // 取得使用者資料
			}

			showProgress(2);

			netEnable = this.fetchItemInfo();
			
		} catch (Exception e) {
			netEnable = false;
			System.out.println("doGprsMode is Fail");
		}
		return netEnable;
	}

	/**
	 * Shows an exclusive list of each option's column-1 label, then blocks, polling every 200 ms,
	 * until commandAction sets dialogClosed; it returns NetUtil.choice, preset to
	 * DialogHelper.firstValue().
	 */
	private int selectPayType() {
		final Form settings = new Form("資訊");
		// Type 4 is Command.OK; commandAction closes the dialog whichever command fires.
		settings.addCommand(new Command("確認", 4, 1));
		settings.setCommandListener((CommandListener) BillingController.INSTANCE);
		showScreen(settings);
		NetUtil.altChoiceGroup = new ChoiceGroup("請選擇付費方式", 1);
		for (int i = 0; i < this.payTypeCount; ++i) {
			NetUtil.altChoiceGroup.append(this.payTypes[i][1], null);
		}
		settings.append(NetUtil.altChoiceGroup);
		NetUtil.choice = DialogHelper.firstValue();
		while (!NetUtil.dialogClosed) {
			NetUtil.sleep(200L);
		}
		return NetUtil.choice;
	}

	// intentionally empty
	public final void run() {
	}

	/**
	 * Returns true only when an SMS or online payment reports success; a code outside 0 to
	 * itemData.length - 1 alerts and returns false, and failed jar data returns false before any
	 * screen change.
	 */
	public final boolean purchase(final Display display,
			final Canvas returnCanvas, int sCode, String caption) {
		boolean completed = false;
		if (caption != null) {
			statusMessage = caption + "\n";
		}
		selectedPay = 0;
		selectedRate = "";

		BillingController.display = display;

		final Displayable previous = display.getCurrent();

		// The thread runs the empty run method and ends at once.
		new Thread((Runnable) BillingController.INSTANCE).start();
		if ((sCode < BillingController.itemData.length) && (sCode >= 0)) {
			itemCode = NetUtil.padNumber(sCode, 3);
			BillingController.syncRecord(false);
			if (BillingController.loadFailed) {
				return false;
			}
			this.showProgress(0);
			// The online path refreshes this item's row from option 0 and saves it, so a later
			// offline purchase prompts with the server's last price.
			if (this.connectGprs()) {
				this.showProgress(3);
				for (int outLoop = 0; outLoop < itemData.length; ++outLoop) {
					for (int inLoop = 0; inLoop < itemData[outLoop].length; ++inLoop) {
						System.out.println(" 更新 前 ItemData[" + outLoop + "]" + "["
								+ inLoop + "]=" + itemData[outLoop][inLoop]);
					}
				}

				// / 將資料寫入ItemData裡
				itemData[sCode][0] = payTypes[0][3];
				// Keeps all but the last three characters, so "12345" becomes "12"; the value
				// needs at least three characters or substring throws.
				itemData[sCode][1] = payTypes[0][4].substring(0,
						payTypes[0][4].length() - 3); // 去掉最後三個字元
				itemData[sCode][2] = payTypes[0][1];
				itemData[sCode][3] = payTypes[0][2];
				// / 將所有的資料都寫入
				syncRecord(true);
				for (int outLoop = 0; outLoop < itemData.length; ++outLoop) {
					for (int inLoop = 0; inLoop < itemData[outLoop].length; ++inLoop) {
						System.out.println(" 連線後更新ItemData[" + outLoop + "]"
								+ "[" + inLoop + "]=" + itemData[outLoop][inLoop]);
					}
				}
				// 1 means SMS only, 2 prompts with the online option in row 1, and larger counts
				// let the user choose; a count of 0 never gets here, because reading row 0 above
				// throws.
				switch (payTypeCount) {
				case 1: { // sms
					if (confirm(statusMessage + payTitles[0]
							+ this.payTypes[0][2] + ":" + this.payTypes[0][1]
							+ "\n" + payTitles[1], false)) { // 確定要付費
						completed = runSmsPay();
					} else { // 取消付費
						showAlert("扣款失敗,可能是網路不穩定,或取消商品.請再次嘗試購買");
					}
					break;
				}
				case 2: { // Mobile
					boolean confirmed = confirm(statusMessage + payTitles[0]
							+ this.payTypes[1][2] + ":" + this.payTypes[1][1]
							+ "\n" + payTitles[1], false);
					// Makes runGprsPay send row 1, while the SMS fallback below still prompts with
					// row 0's price.
					selectedPay = 1;
					if (confirmed) { // 確定要付費
						if (runGprsPay()) { // 如果有連接到Mobile 則進入商品付費動作
							completed = true;
						} else {
							if (confirm(
									"由於網路連線不正常,因此改用簡訊附費方式\n" + statusMessage
											+ payTitles[0] + this.payTypes[0][2]
											+ ":" + this.payTypes[0][1] + "\n"
											+ payTitles[1], false)) { // 確定要付費
								completed = runSmsPay();
							} else { // 取消付費
								showAlert("扣款失敗,可能是網路不穩定,或取消商品.請再次嘗試購買");
							}
						}
					} else { // 取消付費
						showAlert("扣款失敗,可能是網路不穩定,或取消商品.請再次嘗試購買");
					}
					break;
				}
				default: { // multi
					// Choosing index 0, the SMS row, skips runGprsPay by short-circuit; a failed
					// online choice falls back to SMS without a second prompt.
					if (((selectedPay = selectPayType()) == 0)
							|| (runGprsPay() == false)) {
						completed = runSmsPay();
					} else {
						completed = true;
					}
				}
				} // Switch END
				// /-----------輔助測試訊息

				for (int loopIndex = 0; loopIndex < payTypes.length; ++loopIndex) {
					for (int inLoop = 0; inLoop < payTypes[loopIndex].length; ++inLoop) {
						System.out.println("ItemPayType[" + loopIndex + "]["
								+ inLoop + "]="
								+ this.payTypes[loopIndex][inLoop]);
					}
				}

			} else { // 商品離線購買
				this.showProgress(3);
				// Cached columns 3 and 2 hold option 0's columns 2 and 1 after an online refresh,
				// so this prompt matches the online SMS prompt.
				if (confirm(statusMessage + payTitles[0]
						+ this.itemData[sCode][3] + ":"
						+ this.itemData[sCode][2] + "\n" + payTitles[1], false)) { // 確定要付費
					completed = runSmsPay();
				} else { // 取消付費
					showAlert("扣款失敗,可能是網路不穩定,或取消商品.請再次嘗試購買");
				}
			}
			// Re-arms the flag that commandAction sets, so the next blocking dialog waits again.
			NetUtil.dialogClosed = false;
			showScreen(previous);
		} else { // 錯誤的商品編號
			showAlert("錯誤的商品編號,此商品不存在");
		}
		return completed;
	}

	/**
	 * A reply other than "-1" is split on semicolons, and its third field, shaped like "k=OP,U1",
	 * yields opId "OP" and userId "U1"; any exception returns false.
	 */
	private boolean fetchUserInfo() {
		boolean OPID = false;
		try {
			final String TheData = NetUtil
					.decodeText(
							"http://billing.example/igb/api/?ac=userinfo&ver="
									+ version + "&test=" + serverTest, 0, 0);

			System.out.println("TheData=" + TheData);
			if (!TheData.equals("-1")) {
				OPID = true;
				final String FinalData[] = NetUtil.split(TheData, ';');
				opId = FinalData[2]
						.substring(1 + FinalData[2].indexOf("="),
								FinalData[2].indexOf(","));
				userId = FinalData[2].substring(1
						+ FinalData[2].indexOf(","), FinalData[2].length());
				System.out.println("OPID=" + opId);
				System.out.println("UserID=" + userId);

			}
		} catch (final Exception e) {
			System.out.println("getUid-->" + e.toString());
			return false;
		}
		return OPID;
	}

	/**
	 * The query sends the item's joined rate parts with itemCode; the semicolon reply holds the
	 * option count in field 1, the five-field SMS option in field 2 and one six-field online
	 * option per later field, so a count of 3 fills rows 1 and 2 from fields 3 and 4. An exception
	 * returns false, possibly after payTypeCount and payTypes were replaced.
	 */
	private boolean fetchItemInfo() {

		boolean doGprs = false;
		try {
			String TheData;
			final String ItemColister = (String) GameSettings.settings
					.get((Object) ("gameitem" + itemCode));

			String rateArgument = ItemColister.substring(
					1 + ItemColister.indexOf("="), ItemColister.indexOf(","));
			
			String sTmp = (String) GameSettings.settings
			.get((Object) ("rate-" + rateArgument));

			// "a/xCODE,NAME" gives "CODENAME", the same text as item columns 0 and 1 combined.
			rateArgument = sTmp.substring(2 + sTmp.indexOf("/"), sTmp
							.indexOf(","))
					+ sTmp.substring(1 + sTmp.indexOf(","), sTmp.length());

			selectedRate = rateArgument;
			System.out.println("SelectRate=" + selectedRate);
			TheData = NetUtil
					.decodeText(
							"http://billing.example/igb/api/?do=query&ac=smbody&smbody="
									+ rateArgument + itemCode + "&ver="
									+ version + "&inf=" + opId + "," + userId,
							0, 1);

			System.out.println("TheData=" + TheData);
			if (!TheData.equals("-1")) {
				final String[] TheDataFinal = NetUtil.split(TheData, ';');

				final String[] payData = NetUtil.split(TheDataFinal[2], ',');
				payTypeCount = Integer.parseInt(TheDataFinal[1]);
				payTypes = new String[Integer.parseInt(TheDataFinal[1])][6];
				// Data Setting
				if (payTypeCount > 1) { // Mobile Pay
					for (int loopIndex = 0; loopIndex < Integer
							.parseInt(TheDataFinal[1]); ++loopIndex) {
						if (loopIndex == 0) { // Sms
							this.payTypes[0][0] = payData[0].substring(1 + payData[0].indexOf("="),
											payData[0].length());
							this.payTypes[0][1] = payData[1];
							this.payTypes[0][2] = payData[2];
							this.payTypes[0][3] = payData[3];
							this.payTypes[0][4] = payData[4];
							this.payTypes[0][5] = "";
						} else { // Mobile
							final String[] payMobile = NetUtil.split(
									TheDataFinal[3 + (loopIndex - 1)], ',');
							this.payTypes[1 + (loopIndex - 1)][0] = payMobile[0].substring(1 + payMobile[0].indexOf("=") ,
											payMobile[0].length());
							this.payTypes[1 + (loopIndex - 1)][1] = payMobile[1];
							this.payTypes[1 + (loopIndex - 1)][2] = payMobile[2];
							this.payTypes[1 + (loopIndex - 1)][3] = payMobile[3];
							this.payTypes[1 + (loopIndex - 1)][4] = payMobile[4];
							this.payTypes[1 + (loopIndex - 1)][5] = payMobile[5];
						}
					}
				} else { // Only Sms Pay
					this.payTypes[0][0] = payData[0].substring(
							1 + payData[0].indexOf("="), payData[0].length());
					this.payTypes[0][1] = payData[1];
					this.payTypes[0][2] = payData[2];
					this.payTypes[0][3] = payData[3];
					this.payTypes[0][4] = payData[4];
					this.payTypes[0][5] = "";
				}
				doGprs = true;
			} // TheData End

		} catch (final Exception e) {
			System.out.println("Analyze-->" + e.toString());
		}
		return doGprs;
	}

	private boolean runSmsPay() {
		boolean paidStatus = false;
		// Parses itemCode as an int, so "001" gives 1, and returns GameSettings.send's result.
		paidStatus = (new GameSettings()).send(display, Integer.parseInt(itemCode));
		return paidStatus;
	}

	/**
	 * Sends row selectedPay's six fields, each followed by a comma and encoded as one value, plus
	 * smbody, inf and ver. A comma reply whose third field reads "0" after its first four
	 * characters counts as refusal and alerts the fourth field; any exception, such as too few
	 * fields, returns false.
	 */
	private boolean runGprsPay() {
		boolean doGprs;
		try {
			String TheData = "";
			final String fetchData = NetUtil
					.urlEncode(
							new StringBuffer()
									.append(this.payTypes[selectedPay][0])
									.append(",")
									.append(this.payTypes[selectedPay][1])
									.append(",")
									.append(this.payTypes[selectedPay][2])
									.append(",")
									.append(this.payTypes[selectedPay][3])
									.append(",")
									.append(this.payTypes[selectedPay][4])
									.append(",")
									.append(this.payTypes[selectedPay][5])
									.append(",").toString(), "UTF8").concat(
							"&smbody="
									+ NetUtil.urlEncode(selectedRate
											+ itemCode, "UTF8"));
			String senddata = NetUtil.urlEncode(opId + "," + userId, "UTF8");

			senddata = "&inf=" + senddata;
			senddata = senddata + "&ver="
					+ NetUtil.urlEncode(version, "UTF8");
			TheData = NetUtil
					.decodeText(
							"http://billing.example/igb/api/index.php?do=igb&ac=pay&igb="
									+ fetchData + senddata, 0, 1);

			doGprs = true;

			payResult = NetUtil.split(TheData, ',');
			if (payResult[2].substring(4).equals("0")) {
				doGprs = false;
				BillingController.showAlert("無法正確取得使用者資料\n" + payResult[3]);
			}
		} catch (final Exception e) {
			System.out.println("billing_Mode error -->" + e.toString());
			doGprs = false;
		}
		return doGprs;
	}

	public final void itemStateChanged(final Item item) {
		// confirm reads its result from NetUtil.choice, so this keeps it in step with
		// NetUtil.choiceGroup.
		NetUtil.choice = NetUtil.choiceGroup.getSelectedIndex();
	}

	/**
	 * Polls every 100 ms until the display reports the screen as current, because setCurrent may
	 * take effect later; callers continue only after the switch.
	 */
	public static void showScreen(final Displayable displayable) {
		BillingController.display.setCurrent(displayable);
		while (BillingController.display.getCurrent() != displayable) {
			NetUtil.sleep(100L);
		}
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// Any command ends the wait in selectPayType, whichever command or screen it came from.
		NetUtil.dialogClosed = true;
	}

	private static void showAlert(final String s) {
		NetUtil.showMessageDialog("訊息", s, "確定", null, BillingController.display,
				(CommandListener) BillingController.INSTANCE);
	}

	/**
	 * Cancel is the first button and confirm the second; only a choice equal to
	 * DialogHelper.secondValue() returns true, and any other value returns false.
	 */
	private static boolean confirm(final String question, final boolean defaultValue) {
		DialogHelper.setDefault(0);
		DialogHelper.setMode(1);
		NetUtil.showChoiceDialog("訊息", question, "取消", "確定", null,
				BillingController.display,
				(CommandListener) BillingController.INSTANCE);
		if (NetUtil.choice == DialogHelper.firstValue()) {
			return false;
		}
		if (NetUtil.choice == DialogHelper.secondValue()) {
			return true;
		}
		return false;
	}

	private static void openRecordStore(final boolean create)
			throws RecordStoreException {
		// Reuses an open handle, so repeated calls do not open the store again.
		if (BillingController.recordStore == null) {
			BillingController.recordStore = RecordStore.openRecordStore(
					"Billing_rms", create);
		}
	}

	/**
	 * RMS counts opens and closes a store only when each open is matched, so closing repeats until
	 * the store throws as not open; clearing the handle makes the next open start fresh.
	 */
	private static void closeRecordStore(final boolean forDelete) {
		try {
			BillingController.openRecordStore(false);
			// close until the store reports it is no longer open
			try {
				while (true) {
					BillingController.recordStore.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
		} catch (RecordStoreException e2) {
		}
		BillingController.recordStore = null;
	}
}
