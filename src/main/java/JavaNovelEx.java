/*
 * Runs a script-driven picture novel as an applet. init reads HTML parameters, builds an
 * off-screen buffer and a dotted message mask, loads the first script through LoadScene and starts
 * a thread running run. LoadScene stores the script's lines in scene, splitting long text lines,
 * and then scene_kaiseki interprets lines from a start index up to a stop command, filling crt_mes
 * and crt_no for one page and setting flags, pictures and sounds. paint stacks background,
 * characters and mask in the buffer and draws the page text on top, while mouseDown and mouseMove
 * advance pages, highlight choices and follow them through NextScene and FlagCheck. The run thread
 * polls MediaTracker ids 0 and 1 and blinks a loading notice, and isLock and isLoading bracket
 * each load so input is ignored while it runs.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;

public class JavaNovelEx extends Applet implements Runnable {
	/**
	 * Sizes scene, so it caps how many stored lines, counted after long lines are split, one
	 * script can hold; LoadScene and scene_kaiseki both stop scanning at this index.
	 */
	public static int MAX_SCENE = 5000;

	/***** しーん/シナリオ関連のメンバ ***********/
	String[] scene; // シナリオの各行を保持する領域
	/**
	 * Flags 0 to 299 are turned on by FG, off by NF and all off by FR, and are read by FlagCheck
	 * for IF choices and jump entries; a number outside that range cannot be used.
	 */
	boolean[] flag;
	/**
	 * Index in scene where the next page starts; it holds whatever scene_kaiseki returned.
	 */
	int sceneNo;
	int sceneRt;
	/**
	 * Set when a page reaches IF, GO or END; while true scene_kaiseki returns 0 at once, so clicks
	 * can only pick a choice or follow GO; LoadScene clears it.
	 */
	boolean isMessageEnd;
	/**
	 * Controls whether the mask and text are drawn; a right click toggles it, WAIT sets it, and
	 * CREAK and CGWAIT clear it.
	 */
	boolean isMessage;
	/**
	 * Set by CREAK so the next left click parses on directly and right clicks are ignored.
	 */
	boolean NoWait;
	/**
	 * While true, mouseDown and mouseMove return at once; every load and parse sets it first and
	 * clears it afterwards.
	 */
	boolean isLock;
	/**
	 * While true, run draws the loading notice.
	 */
	boolean isLoading;
	String scene_name; // 作品の名前(どのシナリオを読み込めばいいか)
	/**
	 * Chooses the Dialog font instead of TimesRoman wherever text is drawn.
	 */
	boolean isDialog;

	/****** 描画・表示情報 **************************/

	MediaTracker mt;

	/**
	 * Graphics of screen, through which paint stacks the layers; stop disposes it and start makes
	 * a new one.
	 */
	Graphics bg;
	Image screen;
	/**
	 * Dotted black-and-transparent image covering the mask rectangle, drawn over the pictures to
	 * darken the text area.
	 */
	Image MessageMask;
	Image backCG;
	Image cacheCG; // CG のキャッシュ用領域・CG1とかに張り付く可能性もあるので
	// 出現時以外は用済み
	Image charCG1; // キャラ絵
	Image charCG2;
	Image charCG3;
	/**
	 * Top-left positions of the three character pictures, set by the optional third and fourth
	 * tokens of G1 to G3 and reset to 0 by LoadScene.
	 */
	int cg1_x, cg1_y;
	int cg2_x, cg2_y;
	int cg3_x, cg3_y;
	int SIZEX;
	int SIZEY;
	int FONT;
	int SPACE_FONT;
	/**
	 * Number of text rows on a page; sizes crt_mes and crt_no and ends a page when filled.
	 */
	int MAX_LINE;
	int MESSAGE_LINE_X;
	int MESSAGE_LINE_Y;
	/**
	 * Corners of the mask rectangle; MASK_LINE_X2 also bounds the width used to compute THELINE.
	 */
	int MASK_LINE_X1;
	int MASK_LINE_Y1;
	int MASK_LINE_X2;
	int MASK_LINE_Y2;
	boolean MASK_FRAME;
	String[] crt_mes; // 表示メッセージ保持エリア
	/**
	 * For a choice, the stored index is the IF line itself; NextScene scans the lines after it for
	 * the jump target.
	 */
	int[] crt_no; // 選択肢ならそのシーン行番号、それ以外は -1

	/***** その他メンバ *****************************/
	int THELINE; // 1行に表示できる文字数

	/**
	 * isRun keeps run looping; stop clears it and start sets it again.
	 */
	Thread thread;
	boolean isRun;

	AudioClip au;

	boolean isConsole;	// コンソール表示の有無

	/**
	 * Once non-null, paint draws only this text in red on black.
	 */
	String ErrorMes;

	String NextName; // 元ファイルからゲーム途中で別の原作に入る場合の名前
	/**
	 * Set by mouseMove when the pointer is over a choice row and cleared by scene_kaiseki;
	 * mouseDown takes a choice only while it is set.
	 */
	boolean isMove;

	boolean isWait; // 画像のダウンロードが終わるまで待つモード

	/********** パラメータの読み込みと初期化 *******************************/
	public void init() {
		System.out.println("");
		System.out.println("JavaNovelEx Applet Ver.040726");
		System.out.println(" - SampleWorks 2004 -");


		// Size is read first because the defaults for MASK_LINE_X2 and MASK_LINE_Y2 depend on it.
		SIZEX = getSize().width;
		SIZEY = getSize().height;

		// HTML ファイルからの scene_name コマンド(スクリプトファイルを読み込む)
		String param_scene = getParameter("start");
		if (param_scene != null)
			scene_name = param_scene;
		else
			scene_name = null;

		// HTML ファイルからのフォントサイズ
		param_scene = getParameter("font");
		// A non-numeric value makes Integer.parseInt throw, and init stops there; the same holds
		// for every numeric parameter below.
		if (param_scene != null)
			FONT = Integer.parseInt(param_scene);
		else
			FONT = 18;

		param_scene = getParameter("fontspace"); // 改行間隔
		if (param_scene != null)
			SPACE_FONT = Integer.parseInt(param_scene);
		else
			SPACE_FONT = 2;

		param_scene = getParameter("line"); // 画面上の表示行数
		if (param_scene != null)
			MAX_LINE = Integer.parseInt(param_scene);
		else
			MAX_LINE = 15;

		param_scene = getParameter("console");
		// Only the exact value "on" switches an option on; any other value or none leaves it off.
		if (param_scene != null && param_scene.equals("on"))
			isConsole = true;
		else
			isConsole = false;

		param_scene = getParameter("wait");
		if (param_scene != null && param_scene.equals("on"))
			isWait = true;
		else
			isWait = false;

		param_scene = getParameter("maskline_x1");
		if (param_scene != null)
			MASK_LINE_X1 = Integer.parseInt(param_scene);
		else
			MASK_LINE_X1 = 0;

		param_scene = getParameter("maskline_y1");
		if (param_scene != null)
			MASK_LINE_Y1 = Integer.parseInt(param_scene);
		else
			MASK_LINE_Y1 = 0;

		param_scene = getParameter("maskline_x2");
		if (param_scene != null)
			MASK_LINE_X2 = Integer.parseInt(param_scene);
		else
			MASK_LINE_X2 = SIZEX; // getSize
		// からの情報を使う

		param_scene = getParameter("maskline_y2");
		if (param_scene != null)
			MASK_LINE_Y2 = Integer.parseInt(param_scene);
		else
			MASK_LINE_Y2 = SIZEY; // getSize からの情報を
		// 使う

		param_scene = getParameter("maskframe");
		if (param_scene != null && param_scene.equals("on"))
			MASK_FRAME = true;
		else
			MASK_FRAME = false;

		param_scene = getParameter("messageline_x");
		if (param_scene != null)
			MESSAGE_LINE_X = Integer.parseInt(param_scene);
		else
			MESSAGE_LINE_X = 0;

		param_scene = getParameter("messageline_y");
		if (param_scene != null)
			MESSAGE_LINE_Y = Integer.parseInt(param_scene);
		else
			MESSAGE_LINE_Y = 0;

		param_scene = getParameter("font_dialog"); // Dialog フォントを使うかどうか
		if (param_scene != null && param_scene.equals("on"))
			isDialog = true;
		else
			isDialog = false;

		//	Flag の初期化
		flag = new boolean[300];
		for (int i = 0; i < 300; i++) {
			flag[i] = false;
		}

		sceneNo = 0;
		sceneRt = 0;
		isMessage = true;

		ErrorMes = null;
		isLock = true;
		isLoading = true;
		isRun = true;

		NextName = null;
		isMove = false;

		backCG = null;
		charCG1 = null;
		charCG2 = null;
		charCG3 = null;

		// Page and script arrays are created after MAX_LINE is known.
		crt_mes = new String[MAX_LINE];
		crt_no = new int[MAX_LINE];
		scene = new String[MAX_SCENE];
		// Each character is drawn in a FONT-wide cell, so this is the split length: maskline_x2
		// 640, messageline_x 20 and font 18 give 620 / 18 = 34 characters.
		THELINE = (MASK_LINE_X2 - MESSAGE_LINE_X) / FONT;



		setBackground(Color.black);
		screen = createImage(SIZEX, SIZEY);
		bg = screen.getGraphics();
		mt = new MediaTracker(this); // 画像ロードの監視用


		// メッセージエリアの作成
		int mess_width = MASK_LINE_X2 - MASK_LINE_X1;
		int mess_height = MASK_LINE_Y2 - MASK_LINE_Y1;
		// Pixels alternate black and transparent, shifted by one on each row; with an even width
		// such as 4, row 0 is black at columns 0 and 2 and row 1 at columns 1 and 3.
		int[] image_array = new int[mess_width * mess_height];
		int image_pixels_bk = Color.black.getRGB(); // バックの色取得
		// An ARGB value of 0 has zero alpha, so these pixels let the picture show through.
		int image_pixels_bg = 0; // 背景の透明色
		for (int i = 0; i < mess_width * mess_height; i++) {
			if ((i / mess_width) % 2 == 0)
				image_array[i] = (i % 2 == 0) ? (image_pixels_bk) : (image_pixels_bg);
			else
				image_array[i] = (i % 2 == 0) ? (image_pixels_bg) : (image_pixels_bk);
		}

		MemoryImageSource miso = new MemoryImageSource(mess_width, mess_height, image_array, 0, mess_width);
		MessageMask = Toolkit.getDefaultToolkit().createImage(miso);

		// The flags bracket the first load and are cleared before the thread is started.
		isLock = true;
		isLoading = true;
		LoadScene(scene_name);

		repaint();
		isLock = false;
		isLoading = false;

		thread = new Thread(this); // スレッドの生成
		thread.start();
	}

	/*** 描画の定義 ***********************************************************/
	public void paint(Graphics g) {
		showStatus("JAVA Novel Game Ex Ver.040726 - SampleWorks 2004");
		// The buffer is cleared on every paint so removed pictures disappear.
		bg.setColor(Color.black); // クリア
		bg.fillRect(0, 0, SIZEX, SIZEY);

		// 異常が検知された場合は他の処理は一切しない
		if (ErrorMes != null) {
			g.setColor(Color.black);
			g.fillRect(0, 0, SIZEX, SIZEY);
			if (isDialog)
				g.setFont(new Font("Dialog", Font.BOLD, FONT)); // フォント指定
			else
				g.setFont(new Font("TimesRoman", Font.BOLD, FONT)); // フォント指定
			g.setColor(Color.red);
			g.drawString(ErrorMes, 3, FONT + 2);
			return;
		}

		// 背景の描画
		if (backCG != null)
			bg.drawImage(backCG, 0, 0, this);

		// 各キャラ絵の描画
		if (charCG3 != null)
			bg.drawImage(charCG3, cg3_x, cg3_y, this);
		if (charCG2 != null)
			bg.drawImage(charCG2, cg2_x, cg2_y, this);
		if (charCG1 != null)
			bg.drawImage(charCG1, cg1_x, cg1_y, this);

		// メッセージ領域のデザインとフレーム
		if (isMessage) {
			bg.drawImage(MessageMask, MASK_LINE_X1, MASK_LINE_Y1, this);
			bg.setColor(Color.white);
			if (MASK_FRAME)
				bg.drawRect(MASK_LINE_X1, MASK_LINE_Y1, MASK_LINE_X2 - MASK_LINE_X1, MASK_LINE_Y2 - MASK_LINE_Y1);
		}

		// Text is drawn straight onto g after the buffer is copied, so mouseMove can redraw choice
		// rows without touching the buffer.
		g.drawImage(screen, 0, 0, this);

		// メッセージの描画
		if (isMessage) {
			// とりあえずロードが終わるまでは描画しない
			if (!mt.checkID(0))
				return;
			if (!mt.checkID(1))
				return;
			if (isDialog)
				g.setFont(new Font("Dialog", Font.BOLD, FONT)); // フォント指定
			else
				g.setFont(new Font("TimesRoman", Font.BOLD, FONT)); // フォント指定
			// Each row is drawn twice, a black shadow shifted 2 right and 1 down, then the text;
			// with FONT 18, SPACE_FONT 2 and MESSAGE_LINE_Y 0, row 1 has its baseline at 1 * 20 +
			// 18 = 38.
			for (int i = 0; i < MAX_LINE; i++) {
				// 影を揃えて下に描画
				g.setColor(Color.black);
				for (int j = 0; j < crt_mes[i].length(); j++)
					g.drawString(crt_mes[i].substring(j, j + 1), FONT * j + MESSAGE_LINE_X + 2, i * (FONT + SPACE_FONT) + FONT + 1 + MESSAGE_LINE_Y);

				// 本体を描画
				if (crt_no[i] == -1)
					g.setColor(Color.white);
				else
					g.setColor(Color.gray);
				for (int j = 0; j < crt_mes[i].length(); j++)
					g.drawString(crt_mes[i].substring(j, j + 1), FONT * j + MESSAGE_LINE_X, i * (FONT + SPACE_FONT) + FONT + MESSAGE_LINE_Y);
			}
		}



	}

	/**
	 * The default update clears the applet first; calling paint directly relies on it to cover the
	 * whole area.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/*** クリックの反応・・・これが無いと 次のシーンへうつれない(ﾟДﾟ) ******************/
	public boolean mouseDown(Event e, int x, int y) {
		// ロード中は何もさせない
		if (isLock)
			return true;

		// 画像ロード中はクリック処理をしない
		if (!mt.checkID(0))
			return true;
		if (!mt.checkID(1))
			return true;

		setMyCursor(true);

		// GO 命令で次のシナリオが指定されている時はそれを読み込む
		if (NextName != null) {
			isLock = true;
			isLoading = true;
			LoadScene(NextName);
			repaint();
			isLock = false;
			isLoading = false;
			return true;
		}

		// In the old AWT event model metaDown marks a right click.
		if (e.metaDown()) { // 右クリック
			if (NoWait)
				return true; // CREAK上では無視
			isMessage = !isMessage;
			repaint();
			return true;
		}
		// 左クリック
		if (e.modifiers == 0) {
			if (NoWait) {
				isLock = true;
				sceneNo = scene_kaiseki(sceneNo, scene_name);
				repaint();
				isLock = false;
				return true;
			}
			// メッセージが隠れていれば表示し、選択肢が無ければ続きを読み、
			// 選択肢があればクリックされた行の選択肢へ進む
			if (!isMessage) {
				isMessage = true;
				repaint();
				return true;
			} else if (!isMessageEnd) {
				isLock = true;
				sceneNo = scene_kaiseki(sceneNo, scene_name);
				repaint();
				isLock = false;
			} else if (isMove) {
				// Row under the pointer: FONT 18, SPACE_FONT 2, MESSAGE_LINE_Y 0 and y 45 give row
				// 2. A choice is taken only after mouseMove has set isMove.
				int py = (y - MESSAGE_LINE_Y) / (FONT + SPACE_FONT);
				if (y < MESSAGE_LINE_Y)
					return true;
				if (py >= MAX_LINE)
					return true;
				if (crt_no[py] != -1)
					NextScene(crt_no[py]);
				return true;
			}
		}
		return true;
	}

	/*** マウスを動かした時の表示更新と、選択肢とカーソルの変更 ****************************/
	public boolean mouseMove(Event e, int x, int y) {
		if (!isMessage)
			return true;
		if (isLock)
			return true;
		if (NextName != null)
			return true;

		// 画像ロード中は何もしない
		if (!mt.checkID(0))
			return true;
		if (!mt.checkID(1))
			return true;

		// Row under the pointer, with the same formula mouseDown uses.
		int py = (y - MESSAGE_LINE_Y) / (FONT + SPACE_FONT);
		if (y < MESSAGE_LINE_Y)
			return true; // 念のため
		if (py >= MAX_LINE)
			return true; // 念のため

		// isMove stays set after the pointer leaves a choice row, until the next parse clears it.
		if (crt_no[py] == -1) {
			// 表示可能文字列ではないのでカーソルを変更しない
			setMyCursor(true);
		} else {
			// カーソルを変更
			setMyCursor(false);
			isMove = true;
		}

		// repaint を使わずに選択肢だけ直接描き換える
		Graphics g = getGraphics();
		if (isDialog)
			g.setFont(new Font("Dialog", Font.BOLD, FONT)); // フォント指定
		else
			g.setFont(new Font("TimesRoman", Font.BOLD, FONT)); // フォント指定
		for (int i = 0; i < MAX_LINE; i++) {
			g.setColor(Color.gray);
			if (crt_no[i] != -1)
				for (int j = 0; j < crt_mes[i].length(); j++)
					g.drawString(crt_mes[i].substring(j, j + 1), FONT * j + MESSAGE_LINE_X, i * (FONT + SPACE_FONT) + FONT + MESSAGE_LINE_Y);
		}
		g.setColor(Color.white);
		if (crt_no[py] != -1)
			for (int j = 0; j < crt_mes[py].length(); j++)
				g.drawString(crt_mes[py].substring(j, j + 1), FONT * j + MESSAGE_LINE_X, py * (FONT + SPACE_FONT) + FONT + MESSAGE_LINE_Y);
		g.dispose();

		return true;
	}

	/*** 次の原作を読み込む命令(初回呼び出し時とリンクを踏んだ時) *******************/
	private void LoadScene(String sstr) {
		String com = null;
		String com2 = null;

		int quo = 0; // IFで使う
		// Cleared first so a new script starts with an open page even if the load fails.
		isMessageEnd = false;

		System.out.println("\n<< Load Scene  " + sstr + "  >>");

		if (sstr == null) {
			ErrorMes = ("シーンの指定がありません");
			repaint();
			return;
		}

		// Script, pending GO target, pictures and positions from the previous script are all
		// cleared.
		for (int j = 0; j < MAX_SCENE; j++)
			scene[j] = null;

		NextName = null;
		backCG = null; charCG1 = null; charCG2 = null; charCG3 = null;
		cg1_x = 0; cg2_x = 0; cg3_x = 0;
		cg1_y = 0; cg2_y = 0; cg3_y = 0;

		try {
			InputStream is = null; // 入力ストリーム
			// The name is first looked up as a class resource and otherwise opened relative to the
			// code base.
			try {
				is = this.getClass().getResourceAsStream(sstr);
			} catch (Exception e) {
				URL url = new URL(getCodeBase(), sstr);
				is = url.openStream();
			}
			// resource may still not have been found
			if (is == null) { // 失敗している時だけもう一度
				URL url = new URL(getCodeBase(), sstr);
				is = url.openStream();
			}

			// Script files are decoded as Shift_JIS.
			InputStreamReader reader = new InputStreamReader(is, "Shift_JIS");
			BufferedReader buffer = new BufferedReader(reader);

			for (int j = 0; j < MAX_SCENE; j++) {
				try {
					com = buffer.readLine();
				} catch (IOException e) {
					ErrorMes = ("" + sstr + ":読み込み中にエラーになりました");
					repaint();
					return;
				}
				if (com == null)
					break;

				// Number of extra pieces a text line is split into: with THELINE 34, a
				// 70-character line gives 69 / 34 = 2, stored as 34, 34 and 2 characters in three
				// slots; an empty line gives 0.
				int i = ((com.length() - 1) / THELINE);
				StringTokenizer st = new StringTokenizer(com);
				if (st.hasMoreTokens())
					com2 = st.nextToken();
				else
					com2 = null;
				if (com2 != null) {
					// Lines starting with a comment mark or a command token are never split.
					if (com2.charAt(0) == '*')
						i = 0;
					if (com2.charAt(0) == '#')
						i = 0;
					if (com2.charAt(0) == '/')
						i = 0;
					if (com2.equals("GB") || com2.equals("gb"))
						i = 0;
					if (com2.equals("G1") || com2.equals("g1"))
						i = 0;
					if (com2.equals("G2") || com2.equals("g2"))
						i = 0;
					if (com2.equals("G3") || com2.equals("g3"))
						i = 0;
					if (com2.equals("GC") || com2.equals("gc"))
						i = 0;
					if (com2.equals("SD") || com2.equals("sd"))
						i = 0;
					if (com2.equals("JP") || com2.equals("jp"))
						i = 0;
					// IF 文以降の行は分割しない
					if (com2.equals("IF") || com2.equals("if")) {
						i = 0;
						quo = 1;
					}
					if (com2.equals("GO") || com2.equals("go"))
						i = 0;
				}
				// j is advanced inside the split loop so the outer loop continues after the last
				// piece.
				if (i != 0 && quo == 0) {
					int m = 0;
					do {
						scene[j] = com.substring(0, THELINE);
						com = com.substring(THELINE);
						m++;
						j++;
					} while (m < i);
					scene[j] = com;
				} else
					scene[j] = com;

				// Only a line that is exactly END or end ends reading; lines after it are not
				// stored.
				if (com.equals("END") || com.equals("end"))
					break;
			}
			buffer.close();

		} catch (Exception e) {
			System.out.println("" + sstr + ":指定されたゲームファイルがよめません");
			ErrorMes = ("" + sstr + ":指定されたゲームファイルが読めません");
			repaint();
			return;
		}

		// scene_name changes only after a successful read and is used for later parses and error
		// messages.
		scene_name = sstr; // 続きの解析とエラー表示に使う
		isLock = true;
		sceneNo = scene_kaiseki(0, sstr);
		repaint();
		isLock = false;
	}

	/** 指定行から待ち命令までのスクリプトを解析してメッセージ領域に表示 **********/
	private int scene_kaiseki(int nn, String sceneName) {
		// Parses one page from index nn and returns the index to resume from, or 0 on an error or
		// when the page has already ended.
		setMyCursor(true);
		isMove = false;

		if (isMessageEnd)
			return 0; // 終わってしまっていたら無視
		NoWait = false;

		String com = null;
		String com2 = null;
		String com3 = null;
		String com4 = null;

		int i = 0;

		for (int k = 0; k < MAX_LINE; k++) {
			crt_mes[k] = "";
			crt_no[k] = -1;
		}

		int l;
		for (l = nn; l < MAX_SCENE; l++) {
			com = null;
			com2 = null;
			com3 = null;
			com4 = null;
			if (scene[l] == null)
				break;

			/*** 空行は空白行として表示 ***/
			if (scene[l].length() == 0 && !isMessageEnd) {
				crt_mes[i] = " ";
				crt_no[i] = -1;
				i++;
				if (i == MAX_LINE)
					break;
				continue;
			}
			if (scene[l].length() != 0 || !isMessageEnd) {
				/*** コメント行は読み飛ばす ***/
				if (scene[l].charAt(0) == '*' || scene[l].charAt(0) == '#' || scene[l].charAt(0) == '/') {
					continue;
				}
			} else {
				continue;
			}

			// A line of only spaces has no token, so com is "" and the line falls through to the
			// text branch.
			StringTokenizer st = new StringTokenizer(scene[l]);
			if (st.hasMoreTokens())
				com = st.nextToken();
			else
				com = ""; // 空白だけの行は本文として書く
			if (st.hasMoreTokens())
				com2 = st.nextToken();
			if (st.hasMoreTokens())
				com3 = st.nextToken();
			if (st.hasMoreTokens())
				com4 = st.nextToken();

			// W rewrites itself to "*" and returns the page start, so the next click rebuilds this
			// page from nn and continues past the W, showing the earlier text again with more
			// after it.
			if (com.equals("W") || com.equals("w")) {
				scene[l] = "*"; /** コメント化してから開始位置を返す **/
				return nn;
			}
			if (com.equals("WAIT") || com.equals("wait")) {
				isMessage = true;
				break;
			}
			if (com.equals("CREAK") || com.equals("creak")) {
				isMessage = false;
				NoWait = true;
				break;
			}
			if (com.equals("CGWAIT") || com.equals("cgwait")) {
				isMessage = false;
				break;
			}

			/*** フラグ処理をする ***/
			if (com.equals("FG") || com.equals("fg")) {
				if (com2 == null) {
					ErrorMes = (sceneName + " " + (l + 1) + "行目でエラー");
					repaint();
					return 0;
				}
				// The flag number must be 0 to 299.
				int m = Integer.parseInt(com2);
				flag[m] = true;
				System.out.println("@ Flag " + m + " is ON !!");
				continue;
			}
			if (com.equals("NF") || com.equals("nf")) {
				if (com2 == null) {
					ErrorMes = (sceneName + " " + (l + 1) + "行目でエラー");
					repaint();
					return 0;
				}
				int m = Integer.parseInt(com2);
				flag[m] = false;
				System.out.println("@ Flag " + m + " is OFF !!");
				continue;
			}
			if (com.equals("FR") || com.equals("fr")) { /** フラグのリセット ***/
				for (int m = 0; m < 300; m++)
					flag[m] = false;
				System.out.println("@ All Flag is OFF !!");
				continue;
			}
			if (com.equals("GB") || com.equals("gb")) {
				if (com2 == null) {
					ErrorMes = (sceneName + " " + (l + 1) + "行目でエラー");
					repaint();
					return 0;
				}
				if (com2.equals("none") || com2.equals("NONE")) {
					backCG = null;
					continue;
				}
				// BakuretuKen99のファイルだけは処理を別にする  (k99で処理)
				String ext = com2.substring(com2.lastIndexOf('.') + 1);
				// The part after the last '.' is compared, and a name with no dot is compared whole.
				if (ext.equals("k99") || ext.equals("K99")) {
					// Pictures with the k99 extension are decoded at once by getBakuretuImage and
					// are never registered with the tracker; others load in the background and are
					// tracked under id 0 only in wait mode.
					backCG = getBakuretuImage(com2);
				} else {
					backCG = getImage(getCodeBase(), com2);
					if (isWait)
						mt.addImage(backCG, 0);
				}
				continue;
			}
			if (com.equals("G1") || com.equals("g1")) { // キャラクタ1 の絵
				if (com2 == null) {
					ErrorMes = (sceneName + " " + (l + 1) + "行目でエラー");
					repaint();
					return 0;
				}
				if (com2.equals("none") || com2.equals("NONE")) {
					charCG1 = null;
					continue;
				}
				String ext = com2.substring(com2.lastIndexOf('.') + 1);
				if (ext.equals("k99") || ext.equals("K99")) {
					charCG1 = getBakuretuImage(com2);
				} else {
					charCG1 = getImage(getCodeBase(), com2);
					if (isWait)
						mt.addImage(charCG1, 0);
				}
				// Coordinates are optional; when left out the previous position is kept.
				if (com3 != null)
					cg1_x = Integer.parseInt(com3);
				if (com4 != null)
					cg1_y = Integer.parseInt(com4);
				continue;
			}
			if (com.equals("G2") || com.equals("g2")) { // キャラクタ2 の絵
				if (com2 == null) {
					ErrorMes = (sceneName + " " + (l + 1) + "行目でエラー");
					repaint();
					return 0;
				}
				if (com2.equals("none") || com2.equals("NONE")) {
					charCG2 = null;
					continue;
				}
				String ext = com2.substring(com2.lastIndexOf('.') + 1);
				if (ext.equals("k99") || ext.equals("K99")) {
					charCG2 = getBakuretuImage(com2);
				} else {
					charCG2 = getImage(getCodeBase(), com2);
					if (isWait)
						mt.addImage(charCG2, 0);
				}
				if (com3 != null)
					cg2_x = Integer.parseInt(com3);
				if (com4 != null)
					cg2_y = Integer.parseInt(com4);
				continue;
			}
			if (com.equals("G3") || com.equals("g3")) { // キャラクタ3 の絵
				if (com2 == null) {
					ErrorMes = (sceneName + " " + (l + 1) + "行目でエラー");
					repaint();
					return 0;
				}
				if (com2.equals("none") || com2.equals("NONE")) {
					charCG3 = null;
					continue;
				}
				String ext = com2.substring(com2.lastIndexOf('.') + 1);
				if (ext.equals("k99") || ext.equals("K99")) {
					charCG3 = getBakuretuImage(com2);
				} else {
					charCG3 = getImage(getCodeBase(), com2);
					if (isWait)
						mt.addImage(charCG3, 0);
				}
				if (com3 != null)
					cg3_x = Integer.parseInt(com3);
				if (com4 != null)
					cg3_y = Integer.parseInt(com4);
				continue;
			}
			if (com.equals("GC") || com.equals("gc")) {
				if (com2 == null) {
					ErrorMes = (sceneName + " " + (l + 1) + "行目でエラー");
					repaint();
					return 0;
				}
				if (com2.equals("none") || com2.equals("NONE"))
					continue;
				// The picture is only fetched under id 1 and waited for, not shown; waitForAll
				// blocks the calling thread until every tracked picture is done.
				cacheCG = getImage(getCodeBase(), com2);
				try {
					mt.addImage(cacheCG, 1);
					mt.waitForAll(); // 全画像の読み込み完了まで待つ
				} catch (Exception e) {
					ErrorMes = (cacheCG + ":キャッシュ読み込みでエラーです");
					repaint();
					return 0;
				}
				System.out.println("CACHE:" + cacheCG);
				continue;
			}
			if (com.equals("SD") || com.equals("sd")) {
				if (com2 == null) {
					ErrorMes = (sceneName + " " + (l + 1) + "行目でエラー");
					repaint();
					return 0;
				}
				au = getAudioClip(getCodeBase(), com2);
				// stop then play restarts the clip; the line is rewritten to "*" so a W re-parse
				// does not play it again.
				au.stop();
				au.play();
				scene[l] = "*"; // シーンからコメント化する
				continue;
			}
			if (com.equals("JP") || com.equals("jp")) { // 指定の HTML ページへ移動
				if (com2 == null) {
					ErrorMes = (sceneName + " " + (l + 1) + "行目でエラー");
					repaint();
					return 0;
				}

				try {
					// The page at the code-base-relative address opens in the applet's own window.
					getAppletContext().showDocument(new URL(getCodeBase(), com2), "_self");
				} catch (Exception e) {
					ErrorMes = ("HTML:" + com2 + "に移動できません");
					repaint();
					return 0;
				}
				return 9999;
			}
			if (com.equals("IF") || com.equals("if")) {
				if (com2 == null) {
					ErrorMes = (sceneName + " " + (l + 1) + "行目でエラー");
					repaint();
					return 0;
				}
				// Each IF whose condition is missing or passes adds a choice row; the page is
				// marked ended so later text lines are hidden, but later IF lines still add
				// choices until GO, END or a full page.
				isMessageEnd = true;
				if (com3 == null || FlagCheck(com3)) {
					crt_mes[i] = com2;
					crt_no[i] = l; // 選択肢のあるセンテンスシーンの位置を保存
					i++;
					if (i == MAX_LINE)
						break;
				}
				continue;
			}
			if (com.equals("GO") || com.equals("go")) { // 次にロードするシナリオファイルの名前
				// The next click loads this file through mouseDown.
				NextName = com2;
				isMessageEnd = true;
				break;
			}
			if (com.equals("END") || com.equals("end")) { // テキスト末尾
				isMessageEnd = true;
				break;
			}

			if (!isMessageEnd) { // 通常テキストはここで書く
				crt_mes[i] = scene[l];
				crt_no[i] = -1;
				i++;
				if (i == MAX_LINE)
					break;
			}
		}
		// The line after the stopping line, or after the first empty slot when the script ran out.
		return l + 1;
	}

	/*** 指定シーンへぶっとび  **********************************************************/
	private void NextScene(int cline) {
		String com = null;
		String nextn = null;

		// The lines after a chosen IF hold "condition file" pairs, and the first whose condition
		// passes is loaded: after "^3 a.txt" and "@ b.txt", a.txt is loaded while flag 3 is off
		// and b.txt otherwise; if none passes, nothing happens.
		for (int i = cline + 1; i < MAX_SCENE; i++) {
			if (scene[i] == null)
				break;
			com = null;
			nextn = null;
			StringTokenizer st = new StringTokenizer(scene[i]);
			if (st.hasMoreTokens())
				com = st.nextToken();
			if (st.hasMoreTokens())
				nextn = st.nextToken();
			// Every scanned line needs both tokens, or an error is shown.
			if (com == null || nextn == null) {
				ErrorMes = ("" + (i + 1) + "行目でエラー " + scene[i]);
				repaint();
				return;
			}
			if (FlagCheck(com)) {
				isLock = true;
				isLoading = true;
				LoadScene(nextn);
				repaint();
				isLock = false;
				isLoading = false;
				repaint();
				return;
			}
		}
	}

	/***** 後処理 ********************************************************************/
	public void start() {
		// isRun is still true right after init, so the first start does nothing.
		if (isRun) // init の直後は何もしない
			return;
		// stop の後で再開された時は、止めたスレッドの終わりを待って描画先とスレッドを作り直す
		try {
			// Waits for the old thread to leave its loop, at most one 100 ms sleep after stop,
			// before a new one starts.
			thread.join();
		} catch (InterruptedException e) {
		}
		// A new Graphics is needed because stop disposed the old one.
		bg = screen.getGraphics();
		isRun = true;
		thread = new Thread(this);
		thread.start();
	}
	public void stop() {
		bg.dispose();
		// run exits after its current sleep once this is false.
		isRun = false;
	}

	/*** スレッド・画像読み込み監視 ****************************************/
	public void run() {
		// blink flips every third pass, when tick reaches 2, so the notice changes colour about
		// every 300 ms.
		int blink = 1;
		int tick = 0;
		while (isRun) {
			try {
				thread.sleep(100);
			} catch (InterruptedException e) {
				ErrorMes = ("タイマーエラー");
				repaint();
			}
			// The tracker keeps an error once recorded, so the message is set again on every pass.
			if (mt.isErrorID(0)) {
				ErrorMes = ("指定されている画像が読めません");
				repaint();
			}
			if (mt.isErrorID(1)) {
				ErrorMes = ("指定されているキャッシュ画像が読めません");
				repaint();
			}
			// The notice is drawn straight on screen, a black shadow first and then the text
			// offset by 2 left and 1 up.
			if (isLoading || !mt.checkID(0) || !mt.checkID(1)) {
				// イメージロード中は別処理
				Graphics g = getGraphics();
				if (isDialog)
					g.setFont(new Font("Dialog", Font.BOLD, FONT)); // フォント指定
				else
					g.setFont(new Font("TimesRoman", Font.BOLD, FONT)); // フォント指定
				g.setColor(Color.black);
				g.drawString("- Now Loading -", SIZEX / 2 - 80, SIZEY / 2 - 19);
				if (blink != 0)
					g.setColor(Color.cyan);
				else
					g.setColor(Color.blue);
				g.drawString("- Now Loading -", SIZEX / 2 - 82, SIZEY / 2 - 20);
				if (tick == 2) {
					if (blink == 0)
						blink = 1;
					else
						blink = 0;
					tick = 0;
				} else
					tick++;
				g.dispose();
			}
		}
		System.out.println("- Thread STOP -");
	}

	/*** フラグのチェックをする ********************************************/
	private boolean FlagCheck(String cond) {
		// "@" always passes; otherwise terms split by ':' must all pass, and "^n" passes when flag
		// n is off: "3:^5" passes when flag 3 is on and flag 5 is off.
		if (cond.equals("@"))
			return true;
		if (cond == null)
			return false;

		// コロン区切りのチェック
		int colon;
		// For "1:2", the first pass checks "1" and leaves "2", and the second pass, finding no
		// colon, checks "2" and ends.
		do {
			colon = cond.indexOf(':');
			String s;
			if (colon != -1) {
				s = cond.substring(0, colon);
				cond = cond.substring(colon + 1);
			} else
				s = cond;

			if (!SubCheck(s))
				return false;
		} while (colon != -1);

		return true;
	}

	/*** フラグ単体チェック  (内部呼び出し用) *****************************/
	private boolean SubCheck(String s) {
		boolean f2;
		int n;

		// A leading '^' inverts the test of the flag number that follows.
		if (s.charAt(0) == '^') {
			s = s.substring(1);
			f2 = true;
		} else
			f2 = false;

		n = Integer.parseInt(s);
		if (f2 == false) {
			if (flag[n])
				return true;
			return false;
		} else {
			if (flag[n])
				return false;
		}
		return true;
	}

	/**** マウスカーソルの状態変更 **********************************/
	private void setMyCursor(boolean normal) {
		// Walks up the parent chain to the enclosing Frame; if there is none, the cursor is left
		// unchanged.
		Component c = getParent(); // これでアプレットを指しているコンポーネントを取り出す
		while (c != null && !(c instanceof Frame)) {
			c = c.getParent();
		}
		Frame f = (Frame)c; // 上記で得られたコンポーネントは Frameの はず(ﾟДﾟ)
		if (f == null)
			return;
		if (normal)
			f.setCursor(Frame.DEFAULT_CURSOR);
		else f.setCursor(Frame.HAND_CURSOR);
		return;
	}

	/******* 爆裂拳99専用画像読み込み ******************************/
	private Image getBakuretuImage(final String file) {
		// Decodes a palette image that uses run-length and delta coding into an Image; on a wrong
		// header it returns null, and on any other failure it also sets ErrorMes.
		InputStream is = null; // 入力ストリーム
		DataInputStream dis = null;
		Image img = null;

		try {
			try {
				is = this.getClass().getResourceAsStream(file);
			} catch (Exception e) {
				URL url = new URL(getCodeBase(), file);
				is = url.openStream();
			}
			if (is == null) { // LoadScene と同じく、見つからない時はコードベースから
				URL url = new URL(getCodeBase(), file);
				is = url.openStream();
			}
			dis = new DataInputStream(is);
			String header = dis.readUTF();
			// The first UTF string must equal the expected header; the second is read and
			// discarded.
			if (!header.equals("BakuretuKen99")) {
				System.out.println("Header Error !!!\n");
				dis.close();
				return null;
			}
			header = dis.readUTF(); // 1つ読み飛ばし
			int PALETTE = dis.readInt();

			/*** 透過色関連の情報は読むだけで使わない ***/
			boolean isCutColor = dis.readBoolean();
			int COLOR_NUM = dis.readInt();

			// Palette entries are used as ARGB values by the default model of MemoryImageSource.
			int[] REAL_PALETTE = new int [PALETTE];
			for (int i = 0; i < PALETTE; i++)
				REAL_PALETTE[i] = dis.readInt();

			int MAX_X = dis.readInt();
			int MAX_Y = dis.readInt();
			int p_size = dis.readInt(); // 圧縮データの数
			int[] image_pixels = new int [MAX_X * MAX_Y];

			// 差分・ランレングス展開の開始点
			int readnum = dis.readByte() + 128;
			int pos = 0;
			int palette_no = readnum;
			image_pixels[pos] = REAL_PALETTE[palette_no];
			pos++;

			int k = 0;
			int l = 1;
			int getnum;
			// l counts codes read, and a run takes two: codes 5, 3, 0, 4 with p_size 4 give
			// palette 5, then 8, then four more 8s, six pixels in all.
			while (l < p_size) {
				readnum = dis.readByte() + 128;

				if (readnum == 0) {
					// 0 の次の値だけ直前の色を繰り返す
					getnum = dis.readByte() + 128;
					for (k = pos; k < pos + getnum; k++) {
						image_pixels[k] = REAL_PALETTE[palette_no];
					}
					l++;
					pos = pos + getnum;
				} else {
					// 直前のパレット番号からの差分
					palette_no = palette_no + readnum;
					// Index and step are each at most 255, so one subtraction keeps the sum in
					// range: 250 + 10 gives 4.
					if (palette_no > 255) {
						palette_no = palette_no - 256;
					}
					image_pixels[pos] = REAL_PALETTE[palette_no];
					pos++;
				}
				l++;
			}
			dis.close();

			MemoryImageSource miso = new MemoryImageSource(MAX_X, MAX_Y, image_pixels, 0, MAX_X);
			// The image is built from pixels already in memory and is not added to the tracker.
			img = createImage(miso);

		} catch (Exception e) {
			ErrorMes = file + ":BakuretuKen99画像の読みこみに失敗";
			repaint();
			return null;
		}
		return img;
	}
}
