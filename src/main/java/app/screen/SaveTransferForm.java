/*
 * Scene that lets the player upload save records to a server or download one back: mode 0 shows a
 * selectable list, mode 1 shows send progress and mode 2 shows receive progress. update builds the
 * list and a timestamp, execute reads keys and dialog results, switches mode and starts a worker
 * thread, and run performs the HTTP requests in pieces of at most 51200 bytes. The worker and the
 * frame loop share mode, chunks, chunkTotal, payload and succeeded. run sets worker back to null
 * when it ends, and execute takes a null worker as the cue to read succeeded and either finish or
 * offer a retry. A piece leaves chunks only after its request returns, so a retry resumes from the
 * first unfinished piece.
 */
package app.screen;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import app.Game;
import app.viewer.InputHandler;
import ralrarex.android.platform.AppInfo;
import ralrarex.android.platform.ByteBuilder;
import ralrarex.android.platform.TaggedException;
import ralrarex.android.data.PaletteFactory;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.UiException;
import ralrarex.android.util.Message;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextTable;
import ralrarex.urls.UrlConfig;

public final class SaveTransferForm extends BaseScene implements Runnable {

	// mode
	//   0 - 通信メニュー
	//   1 - データ送信中
	//   2 - データ受信中
	private int mode;
	// レコードラジオボタンの選択値
	private int selected;
	/**
	 * One row per mode, holding two indices into Game.labels that setMode passes to show; rows
	 * exist only for modes 0 to 2.
	 */
	private final static int[][] slotPairs = {{ 0, 3 }, { 0, 0 }, { 0, 0 }};
	// 選択リスト
	private Vector entries;

	/**
	 * Pending work items. In send mode each is an Object triple of bytes, file name and piece
	 * number; in receive mode each is an int pair of offset and length.
	 */
	private Vector chunks;
	/**
	 * Receive buffer sized from the length the server reports, filled in place piece by piece.
	 */
	private byte[] payload;
	/**
	 * List position fixed when a transfer starts; prepareChunks reads the entry code from it.
	 */
	private int currentIndex;
	/**
	 * Item count when chunks was built, used as the denominator of the progress percentage.
	 */
	private int chunkTotal;
	/**
	 * Non-null while a transfer thread runs.
	 */
	private Thread worker;
	private boolean succeeded;
	/**
	 * Frame counter that drives the animated dots on the progress screens.
	 */
	private int tick;
	private String stamp;
	/**
	 * Diagnostic text shown by the -3 list entry; null when no exception was given.
	 */
	private String errorText;

	public SaveTransferForm() {
		super(3);
	}

	/**
	 * Builds errorText as the jar base name and app version on the first line, then the exception
	 * text.
	 */
	public SaveTransferForm(Throwable exception) {
		super(3);
		errorText = null;
		// 例外が渡された場合はエラー情報をセットしておく
		if (exception != null) {
			errorText = "";
			if (AppInfo.getJarPath() != null) {
				// jar名のみ取り出す
				String s = AppInfo.getJarPath();
				// Keeps only the part between the last '/' and the last '.', e.g. a jar path
				// ending in "/game.jar" gives "game".
				int n = s.lastIndexOf('/');
				if (n != -1) {
					s = s.substring(n + 1);
				}
				n = s.lastIndexOf('.');
				if (n != -1) {
					s = s.substring(0, n);
				}
				errorText += s + "," + AppInfo.getVersion() + "\n";
			}
			// 例外名とメッセージ
			String s = "" + exception;
			String name = exception.getClass().getName();
			int n = name.lastIndexOf('.');
			if (n != -1) {
				name = name.substring(n + 1);
			}
			// Drops any package prefix, so "java.io.IOException: x" becomes "IOException: x".
			n = s.indexOf(name);
			if (n != -1) {
				s = s.substring(n);
			}
			if (exception instanceof TaggedException) {
				// タグ値を付加する
				s += "," + TaggedException.getTag();
			}
			if (exception instanceof UiException) {
				// タグ値を付加する
				s += "," + UiException.getTag();
			}
			errorText += s;
		}
	}

	/**
	 * Stores the mode and shows the two labels that slotPairs gives for it.
	 */
	private void setMode(int mode) {
		this.mode = mode;
		// 初期化する
		final int[] p = slotPairs[this.mode];
		if (p != null) {
			show(Game.labels[p[0]], Game.labels[p[1]]);
		}
	}

	// 選択リストに追加する
	private void addEntry(int code, String desc) {
		// Codes 0 and 1 are manual slots and 10 and 11 are auto slots, so index is the slot number
		// 0 or 1 inside each group.
		if (0 <= code) {
			final boolean autoSave = (code / 10 == 1);
			final int index = code % 10;
			final String position = gameData.saveData.strings[(autoSave ? 6 : 2) + index];
			final String date = gameData.saveData.strings[(autoSave ? 8 : 4) + index];
			final int level = gameData.saveData.ints[(autoSave ? 8 : 6) + index];
			// A -1 value marks an empty slot; its entry keeps only code and text, so render greys
			// it out and execute ignores it.
			if (level == -1) {
				entries.addElement(new String[] { String.valueOf(code), desc });
			} else {
				// セーブサイズを得る
				int size = 0;
				PaletteFactory saveManager = null;
				try {
					saveManager = PaletteFactory.openStore(0);
					// Store records 1 and 2 hold the manual slots and 3 and 4 the auto slots; if
					// reading fails, size stays 0.
					size = saveManager.recordSize(1 + index + (autoSave ? 2 : 0));
				} catch (Exception e) {
				} finally {
					try {
						if (saveManager != null) {
							PaletteFactory.closeStore();
						}
					} catch (Exception e) {
					}
				}
				// Field order is code, text, size, the position string, the packed int that render
				// decodes as year/month/week, and the string that render formats as an amount.
				entries.addElement(new String[] { String.valueOf(code), desc, String.valueOf(size), position, String.valueOf(level), date });
			}
		} else if (code == -1) {
			// The "all data" entry shows the summed size of every record in store 0.
			int size = 0;
			{
				PaletteFactory saveManager = null;
				try {
					saveManager = PaletteFactory.openStore(0);
					final int count = saveManager.count();
					for (int i = 0; i < count; i++) {
						final int recordSize = saveManager.recordSize(i);
						size += recordSize;
					}
				} catch (Exception e) {
				} finally {
					try {
						if (saveManager != null) {
							PaletteFactory.closeStore();
						}
					} catch (Exception e) {
					}
				}
			}
			entries.addElement(new String[] { String.valueOf(code), desc, String.valueOf(size) });
		} else if (code == -2) {
			// Codes -2 and below get a size field too, so render and execute treat them as
			// selectable; a size of -1 hides the size label.
			entries.addElement(new String[] { String.valueOf(code), desc, String.valueOf(0) });
		} else {
			entries.addElement(new String[] { String.valueOf(code), desc, String.valueOf(-1) });
		}
	}

	private void prepareChunks() throws IOException {
		// Builds the upload list: a text descriptor first, then the binary content split into
		// pieces.
		int code = Integer.parseInt(((String[]) entries.elementAt(currentIndex))[0]);
		String descriptor = "";
		descriptor += "dev=" + gameData.deviceId + "\n";
		descriptor += "ver104\n";
		// Sends the saved error text along; execute clears strings[10] only after a successful
		// send.
		descriptor += "err=" + gameData.saveData.strings[10] + "\n";
		if (code == -1) {
			descriptor += "system";
		} else if (code == -2) {
			descriptor += "all";
		} else if (code / 10 == 1) {
			descriptor += "auto" + (code % 10 + 1);
		} else {
			descriptor += "save" + (code % 10 + 1);
		}
		ByteBuilder content = new ByteBuilder();
		// Header is the five bytes "save0" followed by format byte 2, which the receive path
		// checks.
		content.write('s');
		content.write('a');
		content.write('v');
		content.write('e');
		content.write('0');
		content.write(2);
		// For a slot, the content is the code byte and one length-prefixed record.
		if (0 <= code) {
			final boolean autoSave = (code / 10 == 1);
			final int index = 1 + code % 10 + (autoSave ? 2 : 0);
			// セーブデータを取得する
			try {
				final byte[] record = PaletteFactory.loadBytes(0, index);
				content.write((byte) code);
				StreamUtil.writeBytes(content, record, true);
			} catch (Exception e) {
				final String predic = e.toString();
				descriptor += "\nfailed-read[" + predic + "]";
				// レコードが空
				code = -1;
			}
		}
		// The full-store form is the byte -1 followed by every record of store 0, each
		// length-prefixed.
		if (code == -1) {
			content.write((byte) code);
			PaletteFactory saveManager = null;
			try {
				// セーブデータを取得する
				saveManager = PaletteFactory.openStore(0);
				final int count = saveManager.count();
				for (int i = 0; i < count; i++) {
					final byte[] record = saveManager.readRecord(i);
					StreamUtil.writeBytes(content, record, true);
				}
			} finally {
				if (saveManager != null) {
					PaletteFactory.closeStore();
				}
			}
		}
		if (code == -2) {
			content.write((byte) code);
			// The -2 form carries two empty length-prefixed blocks, which the receive path reads
			// and discards.
			StreamUtil.writeBytes(content, (byte[]) null, true);
			StreamUtil.writeBytes(content, (byte[]) null, true);
		}
		// 分割する
		chunks = new Vector();
		// Item 0 is always the descriptor sent as file "info"; content pieces follow as file
		// "save" numbered from 0. For example, 120000 bytes give pieces of 51200, 51200 and 17600,
		// so chunkTotal is 4.
		chunks.add(new Object[] { descriptor.getBytes(), "info", "0" });
		int offset = 0, number = 0;
		while (offset < content.size()) {
			int length = content.size() - offset;
			if (length > 51200) {
				length = 51200;
			}
			final byte[] part = content.slice(offset, length);
			chunks.add(new Object[] { part, "save", String.valueOf(number) });
			offset += 51200;
			number += 1;
		}
		chunkTotal = chunks.size();
	}

	private void showMessage(String title, String opts) {
		// With an icon sheet the question goes to another scene; otherwise a modal dialog is shown
		// here and its answer is stored in pendingRequest for execute.
		if (gameData.iconSheet != null) {
			startSceneWith(getLabel(title), getLabel(opts));
		} else {
			final int type;
			// A tab in opts marks a two-choice question and selects dialog type 3; dialog result 4
			// maps to lastResult 0, which execute treats as confirmation.
			if (opts.indexOf(9) != -1) {
				type = 3;
			} else {
				type = 0;
			}
			MessageDialog messageDlg = new MessageDialog(type, "メッセージ");
			messageDlg.addText(title);
			final int result = messageDlg.showModal();
			switch (type) {
				case 3:
					pendingRequest = new MenuScreen(1);
					if (result == 4) {
						pendingRequest.lastResult = 0;
					} else {
						pendingRequest.lastResult = 1;
					}
					break;
			}
		}
	}

	@Override
	public final int readSetting(int type, int index) {
		// Type 0x20000 is the tag render attaches to each list row, so it reports the highlighted
		// row; other types go to the base class.
		switch (type & 0xffff0000) {
			case 0x20000:
				return selected;
		}
		return super.readSetting(type & 0xffff0000, index);
	}

	@Override
	public final void render(Graphics dst) {
		super.render(dst);
		final int iconSize = 16;
		// Centers a 240 by 240 layout on the screen.
		final int px = (spriteLoader.getWidth() - 240) / 2;
		final int py = (spriteLoader.getHeight() - 240) / 2;
		dst.translate(px + 0, py + 0);
		try {
			if (!Game.isActive(this)) {
				return;
			}
			// 外枠のサイズを計算しておく
			final int areaHeight;
			// Box height is 48 plus 35 per slot row and 19 per other row, e.g. four slots and one
			// system row give 48 + 140 + 19 = 207.
			int total = 48;
			for (int i = 0; i < entries.size(); i++) {
				total += Integer.parseInt(((String[]) entries.elementAt(i))[0]) >= 0 ? 19 + 16 : 19;
			}
			areaHeight = total;
			// 外枠を描画する
			int[] windowRm1;
			try {
				windowRm1 = drawPanel(dst, 220, areaHeight, getLabel("セーブデータの送信"), 6, 6, 21, 80);
			} catch (Exception e) {
				// If drawPanel fails, this builds the same rectangle array by hand: [9] and [7]
				// are the inner left and right edges, [6] and [8] the inner top and bottom.
				windowRm1 = new int[12];
				windowRm1[0] = 120 - areaHeight / 2 + 15;
				windowRm1[3] = 10;
				windowRm1[1] = windowRm1[3] + 220;
				windowRm1[2] = windowRm1[0] + areaHeight - 15;
				windowRm1[9] = windowRm1[3] + 6;
				windowRm1[7] = windowRm1[1] - 6;
				windowRm1[6] = windowRm1[0] + 6;
				windowRm1[8] = windowRm1[2] - 21;
			}
			final int textLeft = windowRm1[9] + 10;
			int textTop = windowRm1[6] + 6;
			if (mode == 0) {
				// レコードリストを描画する
				for (int i = 0; i < entries.size(); i++) {
					final String[] entry = (String[]) entries.elementAt(i);
					final boolean hasDetails = (entry.length > 2);
					final int code = Integer.parseInt(entry[0]);
					final String desc = entry[1];
					final int itemLeft = windowRm1[9] + 10;
					final int itemWidth = windowRm1[7] - windowRm1[9] - 20;
					// Slot rows are one icon height taller than other rows, so the highlight
					// covers both lines.
					final int itemHeight = code >= 0 ? iconSize : 0;
					if (selected == i) {
						dst.setColor(200, 200, 255);
						dst.fillRect(itemLeft - 6, textTop - 2, itemWidth + 12, 16 + itemHeight);
					}
					// Registers a touch region tagged 0x20000 plus the row number; applySetting
					// uses that tag to move the selection.
					InputHandler.addRegion(dst, 3, itemLeft - 6, textTop - 2, itemWidth + 12, 16, 0x20000 | i,
							RegionStyle.create().margins(0, 0, 10, itemHeight + 10));
					// 項目を描画する
					if (hasDetails) {
						dst.setColor(30, 30, 30);
					} else {
						dst.setColor(128, 128, 128);
					}
					if (code >= 0) {
						// An empty slot has no second line, so its name is moved down 10 pixels to
						// sit in the middle.
						dst.drawString(desc, textLeft + 20, textTop + (hasDetails ? 0 : 10));
					} else {
						dst.drawString(desc, textLeft, textTop);
					}
					if (hasDetails) {
						if (Integer.parseInt(entry[2]) != -1) {
							// Sizes are shown in kilobytes rounded up, e.g. 1500 bytes gives "2k"
							// and 0 gives "0k".
							dst.drawString((Integer.parseInt(entry[2]) + 1023) / 1024 + "k",
									windowRm1[7] - 10, textTop, 4);
						}
					}
					final String str;
					if (code >= 0) {
						final int x1 = itemLeft + 20 + 60;
						final int x2 = windowRm1[7] - 10 - 24;
						str = hasDetails ? entry[3] : "";
						dst.drawString(str, x1 + (x2 - x1) / 2, textTop, 2);
					}
					int cursorY = textTop - 2;
					if (code >= 0) {
						cursorY += 8;
					}
					if (code >= 0) {
						textTop += iconSize;
						try {
							// Frame code/10 picks the icon, 0 for manual slots and 1 for auto
							// slots.
							gameData.iconSheet.draw(dst, textLeft - 1, textTop - 8, 41, code / 10);
						} catch (Exception e) {
						}
						if (hasDetails) {
							// The packed value is year*10000 + month*100 + week, stored 0-based;
							// e.g. 20315 is shown as year 3, month 4, week 16.
							final int dateCode = Integer.parseInt(entry[4]);
							final int year = dateCode / 10000;
							final int month = dateCode % 10000 / 100;
							final int week = dateCode % 100;
							dst.setColor(Graphics.rgb(30, 30, 30));
							String text2 = formatLabelPadded("<0>年<1>月<2>週",
									StringUtil.padLeft(String.valueOf(year + 1), ' ') + "\t" + StringUtil.padLeftToWidth(String.valueOf(month + 1), 2, ' ') + "\t" + String.valueOf(week + 1));
							dst.drawString(Font.of("10,,+2"), text2,
									textLeft + 24 + 66 - 72, textTop);
							final String amountText = formatUnitAmount("万円", Long.parseLong(entry[5]));
							dst.drawString(amountText,
									windowRm1[7] - 10, textTop, 4);
						}
					}
					// カーソルを描画する
					if (selected == i && canProceed()) {
						try {
							gameData.iconSheet.animations[4].draw(dst, itemLeft - 8, cursorY + 9, gameData.iconSheet.images);
						} catch (Exception e) {
						}
						try {
							gameData.iconSheet.animations[4].advance();
						} catch (Exception e) {
						}
					}
					// Separators go between rows, not after the last one; each adds 3 pixels.
					if (i < entries.size() - 1) {
						dst.setColor(Graphics.rgb(206, 187, 153));
						dst.drawLine(windowRm1[9] + 2, textTop + 15, windowRm1[7] - 3, textTop + 15);
						textTop += 3;
					}
					// 行を進める
					textTop += 16;
				}
				// 操作説明を描画する
				int vRtn = windowRm1[8] + 4;
				dst.setColor(60, 100, 200);
				dst.drawString(getLabel("送る内容を選んでください"), 240f / 2f, vRtn, 2);
			} else if (mode == 1) {
				// 進捗状況を描画する
				final int h = windowRm1[6] + (windowRm1[8] - windowRm1[6] - 28) / 2;
				final Font font = dst.getFont();
				final int h2 = h;
				dst.setColor(30, 30, 30);
				String x = "";
				final String statusText = TextTable.get("データの送信中");
				// Gives 0 to 3 dots in a 16-frame cycle: tick%16 of 0-4 gives none, 5-8 one, 9-12
				// two and 13-15 three.
				for (int i = 4; i < tick % 16; i += 4) {
					x += ".";
				}
				// Share of items already sent, e.g. 4 items with 1 left gives 75%.
				int percent = (chunkTotal != 0) ? (chunkTotal - (chunks == null ? 0 : chunks.size())) * 100 / chunkTotal : 0;
				dst.drawString(statusText + x, 105f - font.stringWidth(statusText) / 2f, h2);
				final String percentText = percent + "%";
				dst.drawString(percentText, 105f + font.stringWidth(statusText) / 2f + 19f, h2);
				dst.drawString(getLabel("電源キーを押さないでください。"), 240f / 2f, h2 + 16, 2);
			} else if (mode == 2) {
				// 進捗状況を描画する
				final int h = windowRm1[6] + (windowRm1[8] - windowRm1[6] - 28) / 2;
				final Font font = dst.getFont();
				final int h2 = h;
				dst.setColor(30, 30, 30);
				String x = "";
				final String statusText = "データの受信中";
				for (int i = 4; i < tick % 16; i += 4) {
					x += ".";
				}
				int percent = (chunkTotal != 0) ? (chunkTotal - (chunks == null ? 0 : chunks.size())) * 100 / chunkTotal : 0;
				dst.drawString(statusText + x, 105f - font.stringWidth(statusText) / 2f, h2);
				final String percentText = percent + "%";
				dst.drawString(percentText, 105f + font.stringWidth(statusText) / 2f + 19f, h2);
				dst.drawString("電源キーを押さないでください。", 240f / 2f, h2 + 16, 2);
			}
		} finally {
			dst.translate(0, 0);
		}
	}

	@Override
	public final boolean update() throws IOException {
		// Each call resets the scene to the list and rebuilds every entry from the current save
		// summaries.
		super.update();
		setMode(0);
		entries = new Vector();
		addEntry(10, formatLabelPadded("中断ﾃﾞｰﾀ<0>", "1"));
		addEntry(0, formatLabelPadded("ｾｰﾌﾞﾃﾞｰﾀ<0>", "1"));
		addEntry(11, formatLabelPadded("中断ﾃﾞｰﾀ<0>", "2"));
		addEntry(1, formatLabelPadded("ｾｰﾌﾞﾃﾞｰﾀ<0>", "2"));
		addEntry(-1, getLabel("全てのﾃﾞｰﾀを送信"));
		// The error entry appears only when the scene was built with an exception.
		if (errorText != null) {
			addEntry(-3, "エラー内容を表示する");
		}
		// タイムスタンプを生成しておく
		final Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(System.currentTimeMillis()));
		String y = "" + cal.get(Calendar.YEAR);
		String m = "" + (cal.get(Calendar.MONTH) + 1);
		if (m.length() == 1) {
			m = "0" + m;
		}
		String day = "" + cal.get(Calendar.DATE);
		if (day.length() == 1) {
			day = "0" + day;
		}
		String h = "" + cal.get(Calendar.HOUR_OF_DAY);
		if (h.length() == 1) {
			h = "0" + h;
		}
		String min = "" + cal.get(Calendar.MINUTE);
		if (min.length() == 1) {
			min = "0" + min;
		}
		String sec = "" + cal.get(Calendar.SECOND);
		if (sec.length() == 1) {
			sec = "0" + sec;
		}
		// Timestamp in year.month.day_hour.minute.second form with two-digit fields, sent as the
		// date parameter of every upload piece.
		stamp = y + "." + m + "." + day + "_" + h + "." + min + "." + sec;
		return true;
	}

	// -------------------------------------------------------------------------
	// ◇キー入力
	// -------------------------------------------------------------------------

	@Override
	public final void applySetting(int type, int index) {
		// Row regions report type 0x20000, which sets the selection; other types go to the base
		// class.
		switch (type & 0xffff0000) {
			case 0x20000:
				selected = index;
				break;
			default:
				super.applySetting(type & 0xffff0000, index);
		}
	}

	@Override
	public final boolean execute() throws IOException, InterruptedException {
		super.execute();
		if (pendingRequest != null) {
			// A confirmed question in the list starts a transfer, with chunks cleared so run
			// builds a fresh list.
			if (mode == 0 && pendingRequest.lastResult == 0) {
				final String[] entry = (String[]) entries.elementAt(selected);
				final int code = Integer.parseInt(entry[0]);
				// モードを設定する
				currentIndex = selected;
				// 通信を開始する
				chunks = null;
				chunkTotal = 0;
				// Only code -4 receives; every other code sends.
				if (code == -4) {
					setMode(2);
				} else {
					setMode(1);
				}
				// スレッドを開始する
				worker = new Thread(this);
				worker.start();
			} else if (mode == 1 || mode == 2) {
				// In a transfer mode, "yes" restarts the worker with the remaining chunks so the
				// transfer resumes; any other answer drops them and returns to the list.
				if (pendingRequest.lastResult == 0) {
					// 再試行
					// スレッドを開始する
					worker = new Thread(this);
					worker.start();
				} else {
					if (chunks != null) {
						chunks.removeAllElements();
					}
					chunks = null;
					setMode(0);
				}
			}
			pendingRequest = null;
		}
		// タイマーを更新する
		tick = (tick + 1) % Integer.MAX_VALUE;
		// キーを検出する
		if (mode == 0) {
			if (uiManager.isKeyRepeated(0x20000)) { // 上
				// Up and down wrap around, e.g. up from row 0 of 6 rows selects row 5.
				selected = (selected - 1 + entries.size()) % entries.size();
			} else if (uiManager.isKeyRepeated(0x80000)) { // 下
				selected = (selected + 1) % entries.size();
			} else if (uiManager.isKeyPressed(0x100000)) {
				final String[] entry = (String[]) entries.elementAt(selected);
				final boolean hasDetails = (entry.length > 2);
				// Empty slots have only two fields and cannot be chosen.
				if (hasDetails) {
					int code = Integer.parseInt(entry[0]);
					if (code == -3) { // エラーを表示する
						uiManager.showText(errorText);
					} else {
						if (code == -4) {
							showMessage("セーブデータを受信します", "はい\tいいえ");
							// Returns at once so the answer is handled on a later frame through
							// pendingRequest.
							return true;
						} else if (code == -1) {
							showMessage("全てのデータを送信します", "はい\tいいえ");
						} else if (code == -2) {
							showMessage("まるごと送信します", "はい\tいいえ");
						} else {
							final int index = 1 + code % 10;
							if (code / 10 == 1) {
								showMessage(formatLabelPadded("中断データ<0> を送信します", String.valueOf(index)), "はい\tいいえ");
							} else {
								showMessage(formatLabelPadded("セーブデータ<0> を送信します", String.valueOf(index)), "はい\tいいえ");
							}
						}
						return true;
					}
				}
			} else if (Game.isCommand(3)) {
				return cancel();
			}
		} else if (mode == 1) {
			// Waits until run sets worker to null before reading succeeded.
			if (worker != null) {
				// スレッド実行中
			} else {
				if (succeeded) {
					// The stored error text counts as delivered after a successful send, so it is
					// cleared and saved.
					gameData.saveData.strings[10] = "";
					try {
						gameData.save();
					} catch (Exception e) {
					}
					MessageDialog messageDlg = new MessageDialog(0, "完了");
					final String msgBody = "送信を完了しました。\nご協力ありがとうござい" + "ます。\n今後もカイロパークを宜し"
							+ "くお願い致します。";
					messageDlg.addText(msgBody);
					messageDlg.showModal();
					return cancel();
				} else {
					showMessage("エラーが発生しました\nリトライしますか？", "はい\tいいえ");
					return true;
				}
			}
		} else if (mode == 2) {
			if (worker != null) {
				// スレッド実行中
			} else {
				if (succeeded) {
					try {
						// A payload starting with the "save" header is in the format prepareChunks
						// builds; anything else is treated as one raw record.
						if (7 <= payload.length && payload[0] == 's' && payload[1] == 'a' && payload[2] == 'v'
								&& payload[3] == 'e') {
							final ByteArrayInputStream buffer = new ByteArrayInputStream(payload);
							{
								// Skips "save" and the '0' byte; the next two bytes are the format
								// version and the entry code.
								buffer.skip(4);
								StreamUtil.readByte(buffer);
								final byte version = StreamUtil.readByte(buffer);
								final byte code = StreamUtil.readByte(buffer);
								if (code >= 0) {
									final byte[] record = StreamUtil.readAllBytesWithLength(buffer);
									PaletteFactory.writeBytes(1, record);
									try {
										final Message blob = new Message(Game.intSizes, Game.longSizes, Game.stringSizes, Game.blobSizes,
												Game.childSizes);
										blob.parseFrom(record);
										// Updates the summary fields at ints[6], strings[4] and
										// strings[2], the ones addEntry reads for code 0.
										gameData.saveData.ints[6] = blob.ints[0] * 100 * 100 + blob.ints[1] * 100 + blob.ints[2];
										gameData.saveData.strings[4] = String.valueOf(blob.longs[0]);
										gameData.saveData.strings[2] = blob.strings[0];
										gameData.save();
									} catch (Exception e) {
									}
								}
								if (code == -1) {
									// The full-store form is accepted only with format byte 2.
									if (version != 2) {
										MessageDialog messageDlg = new MessageDialog(2, "エラー");
										messageDlg.addText("データに互換性がありません");
										messageDlg.showModal();
										setMode(0);
										return true;
									}
									// セーブデータを書き込む
									PaletteFactory saveManager = null;
									try {
										saveManager = PaletteFactory.openStore(0);
										// Reads one length-prefixed block for each record
										// currently in the store and overwrites the records in
										// order.
										final int n = saveManager.count();
										for (int i = 0; i < n; i++) {
											byte[] bytes = StreamUtil.readAllBytesWithLength(buffer);
											saveManager.writeRecord(i, bytes);
											// Record 0 has no slot summary. Records 1 to 4 map to
											// manual slot 0, manual slot 1, auto slot 0 and auto
											// slot 1, matching addEntry.
											if (i != 0) {
												try {
													final Message blob = new Message(Game.intSizes, Game.longSizes,
															Game.stringSizes, Game.blobSizes, Game.childSizes);
													blob.parseFrom(bytes);
													final boolean autoSave;
													if (i != 3 && i != 4) {
														autoSave = false;
													} else {
														autoSave = true;
													}
													final int index = (i != 3 && i != 1 ? 1 : 0);
													gameData.saveData.ints[(autoSave ? 6 + 2 : 6)
															+ index] = blob.ints[0] * 100 * 100
															+ blob.ints[1] * 100 + blob.ints[2];
													gameData.saveData.strings[(autoSave ? 4 + 4 : 4)
															+ index] = String.valueOf(blob.longs[0]);
													gameData.saveData.strings[(autoSave ? 6 : 2)
															+ index] = blob.strings[0];
												} catch (Exception e) {
												}
											}
										}
									} finally {
										if (saveManager != null) {
											PaletteFactory.closeStore();
										}
									}
									try {
										gameData.save();
									} catch (Exception e) {
									}
								}
								if (code == -2) {
									StreamUtil.readAllBytesWithLength(buffer);
									StreamUtil.readAllBytesWithLength(buffer);
								}
							}
							buffer.close();
						} else {
							// An empty download is reported as a missing file and leaves the saves
							// untouched.
							if (payload.length == 0) {
								MessageDialog messageDlg = new MessageDialog(0, "失敗");
								messageDlg.addText("ファイルが見つかりません。");
								messageDlg.showModal();
								setMode(0);
								return true;
							}
							PaletteFactory.writeBytes(1, payload);
							final Message blob = new Message(Game.intSizes, Game.longSizes, Game.stringSizes, Game.blobSizes,
									Game.childSizes);
							blob.parseFrom(payload);
							gameData.saveData.ints[6] = blob.ints[0] * 100 * 100 + blob.ints[1] * 100 + blob.ints[2];
							gameData.saveData.strings[4] = String.valueOf(blob.longs[0]);
							gameData.saveData.strings[2] = blob.strings[0];
							gameData.save();
						}
					} catch (Exception e) {
						MessageDialog errorDlg = new MessageDialog(2, "エラー");
						errorDlg.addText("受信データの反映に失敗しました");
						errorDlg.showModal();
						setMode(0);
						return true;
					}
					MessageDialog messageDlg = new MessageDialog(0, "完了");
					messageDlg.addText("受信完了しました。");
					messageDlg.showModal();
					return cancel();
				} else {
					showMessage("エラーが発生しました\nリトライしますか？", "はい\tいいえ");
					return true;
				}
			}
		}
		return true;
	}

	@Override
	public final boolean isReady() {
		super.isReady();
		return true;
	}

	@Override
	public final void run() {
		try {
			try {
				// Short pause before the first request; an interruption is ignored.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			// 通信を行う
			try {
				if (mode == 1) {
					final String requestUrl = UrlConfig.serverUrl + "&ver=104";
					// chunks is kept across retries, so it is built only on the first attempt.
					if (chunks == null) {
						// 送信データを準備する
						prepareChunks();
					}
					while (chunks.size() > 0) {
						final Object[] chunk = (Object[]) chunks.elementAt(0);
						final String url = requestUrl + "&file=" + chunk[1] + "&index=" + chunk[2] + "&date=(" + stamp + ")";
						// The piece's bytes are released and the item is removed only after the
						// request returns, so a failed piece is sent again on retry.
						AppInfo.request(url, (byte[]) chunk[0], true);
						chunk[0] = null;
						chunks.removeElementAt(0);
					}
				} else if (mode == 2) {
					final String requestUrl = UrlConfig.serverUrl + "&ver=104&load=save.bin";
					if (chunks == null) {
						// サイズを取得して分割する
						byte[] response = AppInfo.request(requestUrl + "&size=1", null, false);
						// A reply starting with "NG" is turned into a failure.
						if (1 < response.length && (response[0] == 'N' && response[1] == 'G')) {
							throw new IOException();
						}
						// The size reply is a decimal byte count; the buffer and the range list
						// are sized from it.
						final int n = Integer.parseInt(new String(response));
						chunks = new Vector();
						int i = 0;
						while (i < n) {
							// Ranges are 51200 bytes with a shorter last one, e.g. 120000 gives
							// lengths 51200, 51200 and 17600.
							int length = (i + 51200 > n) ? (n - i) : 51200;
							chunks.add(new int[] { i, length });
							i += 51200;
						}
						chunkTotal = chunks.size();
						payload = new byte[n];
					}
					while (chunks.size() > 0) {
						final int[] range = (int[]) chunks.elementAt(0);
						final String url = requestUrl + "&pos=" + range[0] + "&len=" + range[1];
						byte[] part = AppInfo.request(url, null, false);
						if (1 < part.length && (part[0] == 'N' && part[1] == 'G')) {
							throw new IOException();
						}
						// Each piece is copied to its own offset, so the order of arrival does not
						// change its place in payload.
						System.arraycopy(part, 0, payload, range[0], part.length);
						chunks.removeElementAt(0);
					}
				}
				succeeded = true;
			} catch (Throwable e) {
				succeeded = false;
			}
		} finally {
			// Clearing worker is the signal execute polls to know the attempt has ended.
			worker = null;
		}
	}

	@Override
	public final String toString() {
		return "SpForm:" + mode;
	}

}
