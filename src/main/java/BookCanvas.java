/*
 * Displays a text book from a byte stream as a window of wrapped lines that can be scrolled
 * smoothly, paged, auto-scrolled and re-laid out for other fonts, themes and screen modes. load
 * attaches a ByteSource and a CharReader to a canvas, picks the encoding and fills the first page.
 * readLine and readPrevLine move the static ByteSource.position forward or back one visual line,
 * and they also handle inline image, background and link tags. The arrays lines and lineOffsets
 * hold the visible window, and pageStart and pageEnd mirror its first and last offsets. Key,
 * pointer and worker-thread callbacks call the scroll and page methods, and repaint draws the
 * current state.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Канва для отображения текста книги. Реализует алгоритмы пролистывания,
 * автопролистывания, обработку меток цвета и касаний экрана.
 */
public final class BookCanvas extends Canvas
implements Runnable {

	/**
	 * Screen that exit returns to; when it is null, exit shows a new HomeScreen instead.
	 */
	private Displayable returnScreen;
	/**
	 * In landscape mode the device height and width are swapped, so all layout uses the rotated
	 * size.
	 */
	private int width;
	private int height;
	private Thread worker;

	/**
	 * Drawn centred behind the text unless a dark theme is active; adjustBrightness or an ibg/ tag
	 * replaces it.
	 */
	private Image background;
	/**
	 * Set by # colour words in drawText and never reset there, so a colour carries on to later
	 * words and lines.
	 */
	private int textColor = Skin.textColor;

	private ByteSource stream = null;
	private CharReader reader = null;
	private String encoding = null;
	private String title;
	private String caption;
	/**
	 * The link, linkText and imageCaption fields hold the last tags met by readLine; caption shows
	 * the image caption when there is one, else the link text.
	 */
	private String link;
	private String linkText;
	private String imageCaption;

	/**
	 * lineOffsets[i] is the byte offset where lines[i] starts, and lineOffsets[lineCount] is the
	 * offset just after the last line, so the array is one longer than lines.
	 */
	private String[] lines;
	private int lineCount;
	private int[] lineOffsets;
	/**
	 * Kept equal to lineOffsets[0] and lineOffsets[lineCount]; these are the offsets saved as the
	 * bookmark.
	 */
	private int pageStart;
	private int pageEnd;

	private int lineHeight;
	private int topMargin;
	private int bottomMargin;
	/**
	 * Pixel shift of the text for smooth scrolling, kept between 0 and the font height and stepped
	 * by 5.
	 */
	private int scrollOffset;

	private boolean popupOpen = false;
	private Image popupImage;
	/**
	 * Horizontal centre of the popup image, which grows by 5 per frame until it reaches the screen
	 * middle.
	 */
	private int popupX;

	/**
	 * Last y of the pointer, stepped by 2 during a drag so that each step causes one scroll call.
	 */
	private int lastPointerY;
	/**
	 * The scrollingDown and scrollingUp flags are set by keyPressed, cleared by keyReleased and
	 * polled by run.
	 */
	private boolean scrollingDown;
	private boolean scrollingUp;

	private boolean autoScroll;
	/**
	 * Auto-scroll pause factor, 0 to 25; run sleeps 20 * scrollDelay ms before each automatic
	 * step.
	 */
	private int scrollDelay;
	/**
	 * Used as an RGB int, so 128 gives a dark blue scroll bar.
	 */
	private int scrollColor = 128;
	/**
	 * Cleared by exit to end the run loop of the worker thread.
	 */
	private boolean running = true;
	private boolean showProgress;

	/**
	 * Holds either an lcdui Font or a ResourceFont; drawing code checks the type with instanceof.
	 */
	private Object font;
	/**
	 * Indexes 1 to 6 pick system fonts and 7 to fontCount pick bitmap fonts; static, so the choice
	 * lasts across canvases.
	 */
	public static int fontIndex = 1;
	private int fontCount = 9;
	private CharWidths charWidths;

	/**
	 * Derived from the sign of Skin.textMargin: a negative margin means centred lines, and its
	 * absolute value is the left margin.
	 */
	private boolean centred;
	private boolean wordWrap = true;

	public BookCanvas() {
		setFullScreenMode(true);

		// Rotation is given the rotated size so it can draw off screen and turn the result when
		// painting.
		if (Settings.landscape) {
			width = getHeight();
			height = getWidth();
			Rotation.init(width, height);
		} else {
			width = getWidth();
			height = getHeight();
		}
		worker = new Thread(this);
		scrollDelay = 2;
		showProgress = false;
		font = Font.getFont(Font.FACE_SYSTEM,
							Font.STYLE_PLAIN,
							Font.SIZE_SMALL);
		lineHeight = CharReader.heightOf(font);
		charWidths = CharWidths.of(font);
		// Example: height 320, button size 20 and line height 15 give (320 - 40) / 16 - 1 = 16
		// lines.
		lineCount = (height - 2 * Skin.getButtonSize()) / (lineHeight + 1) - 1;
		lines = new String[lineCount];
		lineOffsets = new int[lineCount + 1];
		stream = null;
		reader = null;
		// Toggles the stored screen mode; with no stream yet it only sizes the arrays and requests
		// a repaint.
		relayout(!Settings.fullScreen);
		worker.start();
	}

	/**
	 * Переключает текущий режим в оконный или в полноэкранный.
	 */
	private void relayout(boolean fullScreen) {
		// Full screen drops both margins and counts one pixel less per line. Example, height 320
		// and font height 15: windowed gives 280 / 16 - 1 = 16 lines, full screen gives 320 / 15 -
		// 1 = 20.
		Settings.fullScreen = fullScreen;
		int fontHeight = CharReader.heightOf(font);
		if (!Settings.fullScreen) {
			topMargin = Skin.getButtonSize();
			bottomMargin = Skin.getButtonSize();
		} else {
			bottomMargin = 0;
			topMargin = 0;
			fontHeight--;
		}
		lineCount = (height - (topMargin + bottomMargin)) / (fontHeight + 1) - 1;
		// The arrays are rebuilt for the new count, so an open book must be read again from
		// pageStart to refill them.
		lines = new String[lineCount];
		lineOffsets = new int[lineCount + 1];
		if (stream != null) {
			try {
				// Any failure while reloading is ignored, and the arrays are left as the read got
				// them.
				ByteSource.position = pageStart;
				loadPage(wordWrap);
			} catch (Exception e) {
			}
		}
		repaint();
	}

	/**
	 * Проверяет наличие текста на кириллице.
	 */
	private boolean hasCyrillic() {
		// An empty stream counts as having no such letters, so load keeps windows-1251.
		if (stream.available() <= 0) {
			return false;
		}
		String alphabet = "\u0410\u0415\u0418\u0419\u041E\u0423\u042D\u042E\u042F" +
						  "\u0430\u0435\u0438\u0439\u043E\u0443\u044D\u044E\u044F";

		// Counts how many letters of alphabet are found; a count of zero means none matched.
		int count = 0;
		for (int i = 0; i < alphabet.length(); i++) {
			try {
				// Each probe letter is encoded as UTF-8 and handed to ByteSource.find; a
				// single match is enough to pick UTF-8.
				if (ByteSource.find((alphabet.charAt(i) + "").getBytes("UTF-8"))) {
					count++;
				}
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			// The position is set back to 0 after each probe so later probes and reading start at
			// the beginning.
			ByteSource.position = 0;
		}
		return count != 0;
	}

	/**
	 * Открывает новую книгу.
	 */
	public final void open(String fileName, Displayable parent, String headerLine) {
		// Tag state from the previous book is cleared so its caption and link are not shown.
		returnScreen = parent;
		link = "";
		linkText = "";
		imageCaption = "";
		caption = "";
		title = headerLine;
		centred = false;
		autoScroll = false;
		updateFont();
		adjustBrightness();
		// A first value of -666 means no bookmark, and the book starts at offset 0.
		int[] pos = Settings.loadBookmark(title);
		if (pos[0] != -666) {
			pageStart = pos[0];
			pageEnd = pos[1];
		} else {
			pageStart = pageEnd = 0;
		}
		// Opening always starts in windowed mode with margins for the soft bar.
		relayout(false);
		// Loading runs on its own thread, so the page is filled after open returns.
		new Thread(new LoadTask(this, fileName)).start();
	}

	private void exit() {
		// The bookmark is saved before the stream is closed, while pageStart and pageEnd still
		// describe the screen.
		running = false;
		Settings.saveBookmark(title, pageStart, pageEnd);
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			stream = null;
		}
		if (returnScreen != null) {
			Main.midlet.dsp.setCurrent(returnScreen);
			returnScreen = null;
		} else {
			Main.midlet.dsp.setCurrent(new HomeScreen());
		}
	}

	/**
	 * Читает строку из книги.
	 *
	 * @param wordWrap true, если перенос должен учитывать границы слов,
	 * а не только ограничиваться размером.
	 * @return Прочитанная строка до символа \n, обычно.
	 * В тексте могут встречаться метки изображений и гиперссылок.
	 */
	private String readLine(boolean wordWrap) {
		// Reads characters until the pixel width reaches maxWidth or a newline or end marker
		// arrives, then steps back to a word boundary. It returns null when no bytes are left or
		// reading fails.
		String line = "";
		if (Skin.textMargin < 0) {
			centred = true;
		} else {
			centred = false;
		}
		int leftMargin = Math.abs(Skin.textMargin);
		int lineWidth = 0;
		// Characters since the last space in this line, or -1 while no space has been seen.
		int lastWordPos = -1;
		int backStep = 0;
		// Example: width 240 and margin 10 leave 225 pixels for text.
		int maxWidth = width - (leftMargin + 5);
		try {
			if (stream != null && stream.available() > 0) {
				char ch;
				do {
					ch = reader.next();
					// A line starting with 'i' may be an "img/" or "ibg/" tag. Four characters are
					// read ahead, and if they are not a tag the reader goes back to the character
					// after the 'i', so only the 'i' is added here and the rest is read as usual.
					if (ch == 'i') {
						String s = "i";
						int dw = charWidths.widthOf(ch);
						// Offset just after the 'i', used to go back if the look-ahead is not a
						// tag.
						int mark = stream.offset();
						char c;
						for (int i = 0; i < 3; ++i) {
							c = reader.next();
							s += c;
						}
						// Example: "img/pic.png Big_cat\n" sets file "/pic.png" and imageCaption
						// "Big cat "; no tag characters are added to the line.
						if (s.equals("img/")) {
							while ((c = reader.next()) != '\n') {
								s += c;
								if (c == ' ') {
									break;
								}
							}
							String file = s.substring(3).trim();
							String text = "";
							popupImage = loadImage(file);
							while ((c = reader.next()) != '\n') {
								text += c;
								if (c == ' ') break;
							}
							imageCaption = text.replace('_', ' ');
							caption = imageCaption.equals("")? linkText: imageCaption;
						} else if (s.equals("ibg/")) {
							while ((c = reader.next()) != '\n') {
								s += c;
								if (c == ' ') {
									break;
								}
							}
							String file = s.substring(3).trim();
							Image img = loadImage(file);
							if (img == null) {
								adjustBrightness();
							} else {
								// Scales to the canvas width keeping the aspect ratio, so a
								// 120x160 image becomes 240x320 when the width is 240.
								if ((width != img.getWidth()) && (height != img.getHeight())) {
									img = ImageScaler.scaleImage(img, width, width * img.getHeight() / img.getWidth());
								}
								background = img;
							}
						} else {
							ByteSource.position = mark;
							line += ch;
							lineWidth += dw;
							if (lastWordPos >= 0) {
								++lastWordPos;
							}
						}
					} else if (ch == 'h') {
						String s = "h";
						int dw = charWidths.widthOf(ch);
						int mark = stream.offset();
						char c;
						for (int i = 0; i < 6; ++i) {
								c = reader.next();
								s += c;
						}
						if (s.equals("http://")) {
							while ((c = reader.next()) != '\n') {
								s += c;
								if (c == ' ') {
									break;
								}
							}
							link = s.replace('^', '-').substring(7).trim();
							String text = "";
							while ((c = reader.next()) != '\n') {
								text += c;
								if (c == ' ') {
									break;
								}
							}
							linkText = text.replace('_', ' ');
							caption = imageCaption.equals("")? linkText: imageCaption;
						} else {
							ByteSource.position = mark;
							line += ch;
							lineWidth += dw;
							if (lastWordPos >= 0) {
								++lastWordPos;
							}
						}
					} else { // Обычные символы
						if (ch == '\uffff') {
							wordWrap = false;
							break;
						} else if (ch == '\r') {
							// пропустить, бесполезен
						} else {
							line += ch;
							lineWidth += charWidths.widthOf(ch);
						}
						// The newline stays at the end of the line; drawText turns it into a
						// space.
						if (ch == '\uffff' || ch == '\n') {
							wordWrap = false; // строка закончилась, откат по словам не нужен
							break;
						}
						if (ch == ' ') {
							lastWordPos = 0;
						} else if (lastWordPos >= 0) {
							++lastWordPos;
						}
					}
				} while (lineWidth < maxWidth); // разбиение строки при превышении ширины
				// Example: a line "hello wor" that hit the width with lastWordPos 3 gives backStep
				// 3, so the line becomes "hello " and "wor" is read again as the next line.
				if (wordWrap && (lastWordPos >= 0)) {
					// откат к началу незавершённого последнего слова
					backStep += lastWordPos;
				} else if (lineWidth > maxWidth && ch != ' ') {
					backStep = 1;
				}
				if (backStep > 0) {
					line = line.substring(0, line.length() - backStep);
					// UTF-8 characters can span several bytes, so the reader steps back one
					// character at a time; single-byte encodings subtract backStep from the
					// offset.
					if (encoding.compareTo("UTF-8") == 0) {
						for (int i = 0; i < backStep; i++) {
							reader.prev();
						}
					} else {
						ByteSource.position = stream.offset() - backStep;
					}
				}
				return line;
			} else {
				return null;
			}
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Читает строку из книги в обратную сторону.
	 *
	 * @param wordWrap если true, то перенос учитывает границы слов,
	 * а не только слепо разбивает по ширине.
	 * @return Прочитанная строка до символа \n, обычно.
	 */
	private String readPrevLine(boolean wordWrap) {
		// Mirror of readLine: reads backwards from the current offset, putting each character in
		// front. It stops at a newline only after the line already holds text, so the newline at
		// the current offset does not end an empty line.
		String line = "";
		if (Skin.textMargin < 0) {
			centred = true;
		} else {
			centred = false;
		}
		int leftMargin = Math.abs(Skin.textMargin);
		int lineWidth = 0;
		int lastWordPos = -1;
		int extraStep = 0;
		int maxWidth = width - (leftMargin + 5);
		try {
			// Returns null at offset 0, where there is nothing before the current position.
			if (stream != null && stream.offset() > 0) {
				char ch;
				do {
					ch = reader.prev();
					if (ch == '\uffff' || ch == '\r') {
						// skip, useless
					} else {
						line = ch + line;
						lineWidth += charWidths.widthOf(ch);
					}
					if (ch == '\uffff' || (ch == '\n' && line.length() > 1)) {
						wordWrap = false;
						break;
					}
					if (ch == ' ') {
						// A space counts itself, so lastWordPos is the number of characters to
						// drop to reach the first full word.
						lastWordPos = 1;
					} else if (ch == '\n') {
						lastWordPos = 0;
					} else if (lastWordPos >= 0) {
						++lastWordPos;
					}
				} while (lineWidth < maxWidth); // max line width reached, time to wrap
				// The length check keeps at least one character when the whole line is one word.
				if (wordWrap && (lastWordPos >= 0) && line.length() > lastWordPos) {
					// skip the incomplete word at the start of the line
					extraStep += lastWordPos;
				} else if ((lineWidth > maxWidth && ch != ' ') || (ch == '\n' && line.length() > 1)) {
					extraStep = 1;
				}
				if (extraStep > 0) {
					line = line.substring(extraStep, line.length());
					// Moves forward again past the dropped characters, so the offset ends at the
					// first kept character.
					if (encoding.compareTo("UTF-8") == 0) {
						for (int i = 0; i < extraStep; i++) {
							reader.next();
						}
					} else {
						ByteSource.position = stream.offset() + extraStep;
					}
				}
				return line;
			} else {
				return null;
			}
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Заполняет страницу скроллинга строками.
	 */
	private void loadPage(boolean wordWrap) {
		// Reads lineCount lines from the current position; once the text runs out, the remaining
		// lines are null and their offsets repeat the end offset.
		for (int i = 0; i < lineCount; i++) {
			lineOffsets[i] = stream.offset();
			lines[i] = readLine(wordWrap);
		}
		lineOffsets[lineCount] = stream.offset();
		pageStart = lineOffsets[0];
		pageEnd = lineOffsets[lineCount];
	}

	/**
	 * Скроллинг страницы на строку вверх.
	 */
	private synchronized void scrollUp() {
		int i;
		// Each call moves the text down 5 pixels; only when the shift reaches the font height is
		// the window moved one line. Example, height 15: calls reach 5, 10, 15, and the third
		// prepends a line.
		if (pageStart > 0) {
			scrollOffset += 5;
		}
		if (scrollOffset < CharReader.heightOf(font)) {
			return;
		}
		scrollOffset = 0;
		if (pageStart > 0) {
			ByteSource.position = pageStart;
			// The last line is dropped, so the window now ends where that line began.
			pageEnd = lineOffsets[lineCount] = lineOffsets[lineCount - 1];
			for (i = lineCount - 1; i > 0; i--) {
				lines[i] = lines[i - 1];
				lineOffsets[i] = lineOffsets[i - 1];
			}
			// Reading backwards from pageStart leaves the offset at the start of the new first
			// line.
			lines[0] = readPrevLine(wordWrap);
			pageStart = lineOffsets[0] = stream.offset();
			// The position goes back to pageEnd so forward reads continue from the bottom of the
			// window.
			ByteSource.position = pageEnd;
		}
	}

	/**
	 * Скроллинг страницы на строку вниз.
	 */
	private synchronized void scrollDown() {
		int i;
		// Mirror of scrollUp: the shift falls from the font height by 5 per call and at 0 the
		// window moves one line down. Example, height 15: 15, 10, 5, 0 appends a line.
		if (pageEnd < ByteSource.totalSize) {
			scrollOffset -= 5;
		}
		if (scrollOffset > 0) {
			return;
		}
		scrollOffset = CharReader.heightOf(font);
		if (pageEnd < ByteSource.totalSize) {
			// The first line is dropped and the others move up one slot.
			pageStart = lineOffsets[1];
			for (i = 0; i < lineCount - 1; i++) {
				lines[i] = lines[i + 1];
				lineOffsets[i] = lineOffsets[i + 1];
			}
			lineOffsets[lineCount - 1] = lineOffsets[lineCount];
			// readLine continues from pageEnd, where the last read left the position.
			lines[lineCount - 1] = readLine(wordWrap);
			lineOffsets[lineCount] = pageEnd = stream.offset();
		}
	}

	/**
	 * Постраничный скроллинг вверх.
	 */
	private void pageUp() {
		try {
			// Steps back lineCount lines without word wrap from the page start, then reads a full
			// page forward from there.
			ByteSource.position = pageStart;
			for (int i = 0; i < lineCount; i++) {
				readPrevLine(false); // откат на страницу назад без переноса по словам
			}
			loadPage(wordWrap);
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Постраничный скроллинг вниз.
	 */
	private void pageDown() {
		// loadPage continues from ByteSource.position, which loadPage, scrollUp and scrollDown
		// leave at pageEnd.
		try {
			if (pageEnd < ByteSource.totalSize) {
				loadPage(wordWrap);
			}
		} catch (Exception ex) {
		}
	}

	public final void paint(Graphics g) {
		// Example: theme 0 makes themeColor return 0xFFFFFF, and XOR with 0xFFFFFF gives a black
		// fill; theme 10 gives 0x000000, so the fill is white.
		if (Settings.landscape) {
			if (isDarkTheme()) {
				Rotation.graphics.setColor(themeColor(0x67) ^ 0xFFFFFF);
				Rotation.graphics.fillRect(0, 0, width, height);
			} else {
				Rotation.drawBackground(background);
			}
			drawText(Rotation.graphics);
			Rotation.flush(g);
		} else {
			if (isDarkTheme()) {
				g.setColor(themeColor(0x67) ^ 0xFFFFFF);
				g.fillRect(0, 0, width, height);
			} else {
				g.drawImage(background, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			drawText(g);
		}
	}
	/**
	 * Отрисовывает всплывающее изображение либо текст страницы,
	 * полосу прокрутки, индикатор прогресса и нижнюю панель.
	 *
	 * @param g Контекст рисования.
	 */
	private void drawText(Graphics g) {
		//--- Popup
		if (popupOpen) {
			// The popup slides in from the left and is drawn without the text; the repaint call
			// keeps the animation going.
			if (popupX < width / 2) {
				popupX += 5;
			}
			Skin.shade(g, width, height, 0x77000000);
			g.drawImage(popupImage, popupX, height / 2, Graphics.VCENTER | Graphics.HCENTER);
			Skin.drawSoftBar(g, imageCaption, "Закрыть", linkText);
			repaint();
			return;
		}
		//--- Устанавливаем цвет основного текста ---
		g.setColor(themeColor(Skin.textColor));
		//--- Вывод строк с выравниванием
		boolean rf = font instanceof ResourceFont; // растровый шрифт из ресурсов
		if (!rf) {
			g.setFont((Font) font);
		} else if (isDarkTheme()) {
			((ResourceFont) font).setColor(themeColor(Skin.textColor));
		}
		// Worked out again here, so layout follows Skin.textMargin even if no line has been read
		// since it changed.
		centred = Skin.textMargin < 0;
		int leftMargin = Math.abs(Skin.textMargin);
		for (int i = 0; i < lineCount; i++) {
			if (lines[i] != null) {
				int xpos = 0;
				try {
					String line = lines[i];
					int ypos = topMargin + 2 + scrollOffset + i * (lineHeight + 1);
					xpos = leftMargin;

					// Для вывода по центру или растровым шрифтом строка
					// сначала собирается целиком
					String changedLine = "";
					// разбиение строки на слова по пробелам
					Vector words = new Vector();
					String word = "";
					// Runs of spaces are collapsed, since only non-empty words are kept and each
					// is drawn followed by one space.
					for (int w = 0; w < line.length(); w++) {
						char ch = line.charAt(w);
						if (ch == ' ') {
							if (word.length() > 0) {
								words.addElement(word);
								word = "";
							}
						} else {
							word += ch;
						}
					}
					if (word.length() > 0) {
						words.addElement(word);
					}
					String[] r = new String[words.size()];
					words.copyInto(r);
					for (int w = 0; w < r.length; w++) {
						String t = r[w].toLowerCase();
						// A word starting with '#' only changes textColor and is not drawn. Names
						// and "#0" map to fixed colours, six characters are read as hex (so
						// "#ff8000" gives 0xFF8000), and anything else restores Skin.textColor.
						if (t.length() > 1 && t.startsWith("#")) {
							t = t.substring(1).toLowerCase();
							textColor = t.equals("yellow") ? rgb(255, 255, 0):
										t.equals("pink") ? rgb(255, 192, 203):
										t.equals("orange") ? rgb(255, 165, 0):
										t.equals("gold") ? rgb(255, 215, 0):
										t.equals("lime") ? rgb(0, 255, 0):
										t.equals("red") ? rgb(255, 0, 0):
										t.equals("green") ? rgb(0, 128, 0):
										t.equals("blue") ? rgb(0, 0, 255):
										t.equals("black") ? rgb(0, 0, 0):
										t.equals("white") ? rgb(255, 255, 255):
										t.equals("purple") ? rgb(128, 0, 128):
										t.equals("maroon") ? rgb(128, 0, 0):
										t.equals("0") ? rgb(0, 0, 0):
										t.length() == 6 ? Integer.parseInt(t, 16):
										Skin.textColor;
						} else {
							// Bitmap fonts are not coloured per word; their colour is set once,
							// and only in dark themes.
							if (!rf) {
								g.setColor(themeColor(textColor));
							}
							// The width includes a trailing space, so xpos advances by one word
							// and one space.
							int len = CharReader.widthOf(font, r[w] + " ");
							// Centred text and bitmap-font text are gathered into one
							// string and drawn in one call after the loop.
							if (centred || rf) {
								changedLine += r[w].replace('\n', ' ') + " ";
							} else {
								g.drawString(r[w].replace('\n', ' '), xpos, ypos, Graphics.TOP | Graphics.LEFT);
								xpos += len;
							}
						}
					}
					// Centred lines are drawn as one string centred on the screen middle.
					if (centred) {
						if (rf) {
							((ResourceFont) font).drawText(g, width / 2 - CharReader.widthOf(font, changedLine) / 2, ypos, changedLine);
						} else {
							g.drawString(changedLine, width / 2, ypos, Graphics.TOP | Graphics.HCENTER);
						}
					} else if (rf) {
						((ResourceFont) font).drawText(g, xpos, ypos, changedLine);
					}
				} catch (Exception e) {
					// Any failure in word layout, such as a six-character tag that is not hex,
					// draws the raw line in one call instead.
					if (rf) {
						((ResourceFont) font).drawText(g,
								leftMargin,
								topMargin + scrollOffset + 2 + i * (lineHeight + 1),
								lines[i].replace('\n', ' '));
					} else {
						if (centred) {
							g.drawString(lines[i].replace('\n', ' '),
									width / 2,
									topMargin + scrollOffset + 2 + i * (lineHeight + 1),
									Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawString(lines[i].replace('\n', ' '),
									leftMargin,
									topMargin + scrollOffset + 2 + i * (lineHeight + 1),
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
		//--- Scroll bar
		g.setColor(scrollColor);
		try {
			// Example: fullHeight 280, pageStart 500, pageEnd 1500 and totalSize 10000 draw the
			// bar from y 34 to y 62 when topMargin is 20.
			int fullHeight = height - topMargin - bottomMargin;
			int startY = topMargin + fullHeight * pageStart / ByteSource.totalSize;
			int endY = topMargin + fullHeight * pageEnd / ByteSource.totalSize;
			if (endY > (height - bottomMargin)) {
				endY = height - bottomMargin;
			}
			// A zero totalSize makes the division throw, and then no bar is drawn.
			g.drawLine(width - 1, startY, width - 1, endY);
		} catch (Exception e) {
		}
		//--- Progress indicator
		if (showProgress) {
			Skin.drawBar(g, Skin.barFill, Skin.barBorder,
				0, height - (Skin.getButtonSize() << 1), width, Skin.getButtonSize());
			if (!rf) {
				g.setColor(Skin.barText);
			}
			// Example: pageStart 4000, pageEnd 6000 and totalSize 20000 give position 5000 and
			// show "25% 5000 из 20000".
			int currentPos = (pageStart + pageEnd) / 2;
			int progress = 100 * currentPos / ByteSource.totalSize;
			String progressStr = progress + "% " + currentPos + " из " + ByteSource.totalSize;
			if (rf) {
				((ResourceFont) font).drawText(g,
						width / 2 - CharReader.widthOf(font, progressStr) / 2,
						height - Skin.getButtonSize() - lineHeight,
						progressStr);
			} else {
				g.drawString(progressStr,
						width / 2,
						height - Skin.getButtonSize(),
						Graphics.HCENTER | Graphics.BOTTOM);
			}

		}
		//--- Если в оконном режиме, то нарисовать нижний бар
		if (!Settings.fullScreen) {
			// While auto-scrolling, the title shows the current scrollDelay.
			if (autoScroll) {
				Skin.drawSoftBar(g, title + " " + Integer.toString(scrollDelay), caption, "Назад");
			} else {
				Skin.drawSoftBar(g, title, caption, "Назад");
			}
		}
	}

	/**
	 * Обработка нажатия кнопки.
	 *
	 * @param keyCode код клавиши.
	 */
	protected final synchronized void keyPressed(int keyCode) {
		// Synchronized with scrollUp and scrollDown, so a key action never changes the line arrays
		// while the worker thread shifts them.
		int action = getGameAction(keyCode);
		action = Rotation.mapGameAction(action);
		if (action == UP) {
			scrollingUp = true;
		} else if (action == DOWN) {
			scrollingDown = true;
		} else if (action == RIGHT) {
			if (autoScroll) {
				// While auto-scrolling, right and left change the delay in the range 0 to 25
				// instead of paging.
				if (scrollDelay < 25) {
					scrollDelay++;
				}
			} else {
				pageDown();
			}
		} else if (action == LEFT) {
			if (autoScroll) {
				if (scrollDelay > 0) {
					scrollDelay--;
				}
			} else {
				pageUp();
			}
		} else if (action == FIRE) {
			autoScroll = !autoScroll;

		} else if (keyCode == KEY_NUM1) {
			ByteSource.position = 0;
			pageStart = 0;
			loadPage(wordWrap);
		} else if (keyCode == KEY_NUM7) {
			// Jumps to three bytes before the end and reads a page from there, so pageStart
			// becomes that offset.
			ByteSource.position = ByteSource.totalSize - 3;
			loadPage(wordWrap);

		} else if (keyCode == KEY_NUM3) {
			// Font indexes wrap around: 9 goes on to 1 and 1 goes back to 9.
			if (++fontIndex > fontCount) {
				fontIndex = 1;
			}
			updateFont();
		} else if (keyCode == KEY_NUM9) {
			if (--fontIndex <= 0) {
				fontIndex = fontCount;
			}
			updateFont();

		} else if (keyCode == KEY_NUM0) {
			// Themes cycle 0 to 10, matching the 11 entries of the brightness table.
			if (++Settings.theme > 10) {
				Settings.theme = 0;
			}
			adjustBrightness();
			repaint();

		} else if (keyCode == KEY_STAR) {
			showProgress = !showProgress;
		} else if (keyCode == SoftKeys.left) {
			// Returns without repainting only after a link was sent to the platform.
			if (!activateLink()) {
				return;
			}
		} else if (keyCode == SoftKeys.right) {
			openLinkOrClose();
		} else if (keyCode == SoftKeys.clear) {
			exit();
		} else if (keyCode == KEY_POUND) {
			relayout(!Settings.fullScreen);
		}
		repaint();
	}

	/**
	 * Отпускание кнопки.
	 * @param keyCode код клавиши.
	 */
	protected final void keyReleased(int keyCode) {
		// Ends the held scrolling that keyPressed started for up and down.
		int action = getGameAction(keyCode);
		action = Rotation.mapGameAction(action);
		if (action == UP) {
			scrollingUp = false;
		} else if (action == DOWN) {
			scrollingDown = false;
		}
		repaint();
	}

	/**
	 * Повторение нажатия при удержании стрелочки.
	 *
	 * @param keyCode код клавиши.
	 */
	protected final synchronized void keyRepeated(int keyCode) {
		// Holding left or right pages again and again; up and down are repeated by run instead.
		int action = getGameAction(keyCode);
		action = Rotation.mapGameAction(action);
		if (action == RIGHT) {
			pageDown();
		} else if (action == LEFT) {
			pageUp();
		}
		repaint();
	}

	/**
	 * Открывает/закрывает popup с изображением, если оно есть,
	 * иначе переходит по ссылке.
	 * @return true, если перехода по ссылке не было.
	 */
	private boolean activateLink() {
		// Toggles the popup when an image tag was seen, placing it half its width left of the
		// screen so it slides in. It returns false only when a link request was made.
		if (popupImage != null) {
			popupOpen = !popupOpen;
			popupX = -popupImage.getWidth() / 2;
			return true;
		} else if (link.equals("")) {
			return true;
		} else {
			try {
				Main.midlet.platformRequest("http://" + link.toLowerCase());
			} catch (ConnectionNotFoundException ex) {
				ex.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Открытие ссылки из открытого popup или закрытие книги.
	 */
	private void openLinkOrClose() {
		// With a popup open and a link known, the right soft key opens the link instead of closing
		// the book.
		if (popupOpen && !link.equals("")) {
			// Переход по ссылке
			try {
				Main.midlet.platformRequest("http://" + link.toLowerCase());
			} catch (ConnectionNotFoundException ex) {
				ex.printStackTrace();
			}
		} else {
			// Выход
			exit();
		}
	}

	/**
	 * Обработчик касания по экрану
	 *
	 * @param x положение касания на экране.
	 * @param y положение касания на экране.
	 */
	protected final void pointerPressed(int x, int y) {
		// Only the two bottom corners, each two buttons wide and one button high, react to a tap,
		// as left and right soft keys.
		lastPointerY = y;
		int boxsize = Skin.getButtonSize();
		if (x < boxsize * 2 && y > height - boxsize) { // левая экранная кнопка
			if (!activateLink()) {
				return;
			}
		} else if (x > width - (boxsize * 2) && y > height - boxsize) { // правая экранная кнопка
			openLinkOrClose();
		}
		repaint();
	}

	/**
	 * Скроллинг, вызываемый перетаскиванием.
	 * @param x положение курсора
	 * @param y положение курсора
	 */
	protected final void pointerDragged(int x, int y) {
		// Each 2 pixels of drag call one scroll step of 5 pixels; moving the finger up scrolls the
		// text down.
		if (lastPointerY > y) {
			while (lastPointerY > y) {
				lastPointerY -= 2;
				scrollDown();
			}
		} else {
			while (lastPointerY < y) {
				lastPointerY += 2;
				scrollUp();
			}
		}
		repaint();
	}

	/**
	 * Цикл прокрутки при удержании клавиш и автоматический скроллинг вниз.
	 */
	public final void run() {
		// Polls every 20 ms; auto-scroll adds a further 20 * scrollDelay ms, so a delay of 2 gives
		// one step about every 60 ms.
		while (running) {
			if (scrollingUp) {
				scrollUp();
				repaint();
			}
			if (scrollingDown) {
				scrollDown();
				repaint();
			}
			if (autoScroll) {
				try {
					Thread.sleep(20 * scrollDelay);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				scrollDown();
				repaint();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Строит фон с яркостью, зависящей от текущей темы.
	 */
	private void adjustBrightness() {
		// Shifts every colour channel of the base background by a theme offset and clamps it to 0
		// to 255. Example: theme 3 gives -100, so a red value of 180 becomes 80 and a value of 60
		// becomes 0.
		if (isDarkTheme()) {
			background = null;
		}
		Image image = Main.getImage(width, height);
		int br = new int[]
					{-255, -200, -150, -100, -50, 0, 50, 100, 150, 200, 255}[Settings.theme];
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is kept as it is, and the image is rebuilt with alpha processing on.
			int a = pixels[i] >>> 24;
			int r = (pixels[i] >> 16) & 0xff;
			int g = ((pixels[i] >> 8) & 0xff);
			int b = (pixels[i] & 0xff);
			r += br;
			if (r > 0xff) r = 0xff;
			if (r < 0) r = 0;
			g += br;
			if (g > 0xff) g = 0xff;
			if (g < 0) g = 0;
			b += br;
			if (b > 0xff) b = 0xff;
			if (b < 0) b = 0;
			pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		background = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
	}

	private Image loadImage(String fileName) {
		// Starts from a 1x1 placeholder, tries the name as an image, then as a class resource
		// stream, and returns the placeholder if both fail.
		Image img = Image.createImage(1, 1);
		try {
			img = Image.createImage(fileName);
		} catch (IOException ex) {
			try {
				img = Image.createImage(getClass().getResourceAsStream(fileName));
			} catch (Exception e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
		}
		return img;
	}

	/**
	 * Example: rgb(255, 165, 0) gives 0xFFA500.
	 */
	private static int rgb(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Dark themes force every drawn colour to white for theme 0 or black for theme 10; other
	 * themes keep the colour given.
	 */
	private static int themeColor(int c) {
		int themeColor = c;
		if (Settings.theme == 0) {
			themeColor = 0xffffff;
		} else {
			if (Settings.theme == 10) {
				themeColor = 0x000000;
			}
		}
		return themeColor;
	}

	private static boolean isDarkTheme() {
		return Settings.theme == 0 || Settings.theme == 10;
	}

	/**
	 * Indexes 1 to 6 pick system fonts by size and style, and 7 to 9 load bitmap fonts "/res/1" to
	 * "/res/3". A failed load falls back to index 1 and runs again.
	 */
	private void updateFont() {
		switch (fontIndex) {
			case 1:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				break;
			case 2:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
				break;
			case 3:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				break;
			case 4:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				break;
			case 5:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				break;
			case 6:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
				break;
		}
		if (fontIndex > 6 && fontIndex <= fontCount) {
			try {
				font = new ResourceFont("/res/" + (fontIndex - 6));
				((ResourceFont) font).setColor(themeColor(Skin.textColor));
			} catch (Exception e) {
				fontIndex = 1;
				updateFont();
			}
		}
		lineHeight = CharReader.heightOf(font);
		charWidths = CharWidths.of(font);
		// Line metrics are rebuilt for the new font, and relayout then sets the count for the
		// current screen mode and reloads the page.
		lineCount = (height - 2 * Skin.getButtonSize()) / (lineHeight + 1) - 1;
		lines = new String[lineCount];
		lineOffsets = new int[lineCount + 1];
		relayout(Settings.fullScreen);
	}

	/**
	 * Clears the window, wraps the stream, picks windows-1251 or UTF-8, and then fills the first
	 * page at the bookmarked offset. Any failure is printed and the canvas is not shown.
	 */
	static void load(BookCanvas c, InputStream is) {
		/* Прежде чем начать читать новую книгу, сделаем очистку всему, что
		 * осталось от старой.
		 */
		for (int i = 0; i < c.lineCount; i++) {
			c.lineOffsets[i] = 0;
			c.lines[i] = null;
		}
		c.lineOffsets[c.lineCount] = 0;
		c.stream = null;
		/* Прикрепляем поток байтов для чтения, затем чтец, который
		 * переводит байты в символы в выбранной кодировке.
		 * Кодировка UTF-8 выбирается по BOM или по найденным в тексте
		 * кириллическим буквам, иначе используется windows-1251.
		 */
		try {
			c.stream = new ByteSource(is);
			c.encoding = "windows-1251"; // кодировка по умолчанию
			// Java bytes are signed, so -17, -69 and -65 are the byte values 0xEF, 0xBB and 0xBF.
			if (ByteSource.head[0] == -17
				&& ByteSource.head[1] == -69
				&& ByteSource.head[2] == -65) {
				c.encoding = "UTF-8";
			} else if (c.hasCyrillic()) {
				c.encoding = "UTF-8";
			}
			c.reader = new CharReader(c.stream, c.encoding);
			if (c.pageStart < 0) {
				c.pageStart = 0;
			}
			// Reading starts at the bookmark, which open has already placed in pageStart.
			ByteSource.position = c.pageStart;

			// Loads first page.
			if (is != null) {
				c.loadPage(c.wordWrap);
				c.repaint();
			}
			// Showing the loaded book on the screen.
			Main.midlet.dsp.setCurrent(c);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
