/*
 * Drives a modal purchase-activation dialog. At construction it reads prompt text and request
 * settings from a bundled binary config and restores a saved activation flag from a record store.
 * paintDialog then draws a tiled, bordered dialog with word-wrapped, scrollable text and two
 * softkey labels. Input arrives as one queued key code, from setPendingKey or handlePointer, which
 * processKey consumes to move between the pay prompt, purchase confirmation, finished and retry
 * states held in static flags. Confirming starts a LoaderThread, and requestActivation sends an
 * HTTP GET and parses status and hRet from the reply. All state is static, so the constructor must
 * run first, and paintDialog must run before scrolling or taps work, because it computes maxScroll
 * and the dialog position.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Billing activation screen.
 * Shows a purchase confirmation dialog, then requests activation over HTTP.
 */
public final class ActivationScreen
{

    // These fields are populated from the config file at /bin/active.bin
    private static String gameName;
    private static String providerName;
    private static String feeText;
    public static String channelId;
    public static String productId;
    public static String payCode;
    public static String extraInfo;
    private static String serverUrl;
    /**
     * Read last from the config, after the prompts are built; when true, requestActivation adds a
     * User-Agent header taken from the microedition.platform property.
     */
    private static boolean sendUserAgent; // bool at end of config

    public static String message;
    public static boolean dirty = false;
    private static boolean appStarted = false;
    /**
     * Single-slot key queue: a key set before processKey runs overwrites any earlier one, and 0
     * means nothing is pending.
     */
    private static int pendingKey = 0;
    /**
     * Text scroll position in pixels; always 0 or negative, so it is added to each line's y to
     * shift the text upward.
     */
    private static int scrollOffset = 0;
    /**
     * Overflow of the laid-out text past the visible text area, recomputed on every paintDialog
     * call that has a message; processKey only scrolls while it is positive.
     */
    private static int maxScroll = 0;
    public static boolean confirmed = false; // true once the dialog is dismissed
    private static String activatePrompt;
    private static String buyPrompt;

    /**
     * Holds 10 by 10 = 100 ARGB pixels for the background tile; paintDialog refills it when its
     * first entry does not hold the fill value, which is true on the first paint because the array
     * starts as zeros.
     */
    private static int[] bgPixels = new int[100];
    private static Image bgTile = null;
    private static String status = "";
    private static boolean reservedFlag = false;

    private static int screenWidth;
    private static int screenHeight;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogX;
    private static int dialogY;
    /**
     * Built once on the first paint from dialogX and dialogY, so later changes to the dialog
     * position or size do not move the drawn frame.
     */
    private static int[] dialogBounds; // {x, y, w, h}
    /**
     * Derived once from dialogBounds; the text clip, the wrap width and the scroll thumb all read
     * it.
     */
    private static int[] textBounds;   // {x, y, w, h}

    private static int rowHeight = 40;
    private static boolean moreGameVisible = true;
    private static Image moreGameImage;

    private static Image starImage;
    private static Image soundAskImage;
    private static Image[] logoImages;
    private static int logoLayout;
    /**
     * Defaults are overwritten in loadImages according to screenHeight; with the fixed height of
     * 240 they become 75, 160 and 245.
     */
    private static int[] buttonXs = {35, 88, 140};
    private static boolean loadFailed = false;

    // --- Keyboard / button bindings ---
    private static int keyUp;
    private static int keyDown;
    private static int keyOk;
    private static int keyCancel;
    /**
     * initKeys always sets this to 0; any other value swaps which of keyOk and keyCancel acts as
     * the primary button and mirrors the softkey labels.
     */
    private static int buttonSwap; // 0 = normal order, else swapped

    // Value tables referenced by the static initializer
    private static int[] offsets = {16, 14, 5, 1, -3, -2, 2};
    private static int[] steps = {18, 15, -2, 0};

    private static Player soundPlayer = null;

    public static boolean statusOk = false;        // true if status == "1301"
    private static String responseBody;    // raw HTTP response
    public static boolean retryable = false;
    public static MIDlet midlet;          // reference to parent midlet

    // Dialog state flags
    private static boolean confirmShown = false;   // "purchase confirm" screen shown
    public static boolean payPromptShown = false; // "pay prompt" screen shown
    public static boolean retryShown = false;     // "retry?" screen shown

    // When set, key input is ignored and the dialog text is centered
    public static boolean DISABLED = false;

    // RMS state
    public static boolean savedActivated = false; // loaded from record store
    private static String recordStoreName = "ACTIVE";

    static
    {
        // Local tables; not used further
        int[] stepValues = {16, 12, 2, -8, -12};
        int[][] frames = {{2, offsets[6], 0, offsets[6], 1, offsets[6], 500}, {2, offsets[2], 0, offsets[2], 1, offsets[2], rowHeight},
                {2, offsets[1], 0, offsets[1], 1, offsets[1], rowHeight}, {2, offsets[0], 0, offsets[0], 1, offsets[0], rowHeight, 2},
                {-1, steps[0], -1, steps[0], -1, steps[0], rowHeight}, {-1, steps[0], 5, steps[0], -1, steps[0], rowHeight},
                {-1, steps[0], 5, steps[1], -1, steps[0], rowHeight}, {-1, steps[0], 5, steps[2], -1, steps[0], rowHeight},
                {-1, steps[0], 5, steps[3], -1, steps[0], rowHeight}, {-1, steps[0], 5, steps[0], -1, steps[0], rowHeight},
                {-1, steps[0], 5, steps[1], 5, steps[0], rowHeight, 1}, {-1, steps[0], 5, steps[2], 5, steps[1], rowHeight},
                {5, steps[0], 5, steps[3], 5, steps[2], rowHeight}, {5, steps[1], 5, steps[0], 5, steps[3], rowHeight},
                {5, steps[2], 5, steps[1], 5, steps[0], rowHeight}, {5, steps[3], 5, steps[2], 5, steps[1], rowHeight},
                {5, steps[0], 5, steps[3], 5, steps[2], rowHeight}, {5, steps[1], 5, steps[0], 5, steps[3], rowHeight},
                {5, steps[2], 2, offsets[0], 5, steps[0], rowHeight}, {5, steps[3], 2, offsets[1], 5, steps[1], rowHeight},
                {5, steps[0], 2, offsets[2], 5, steps[2], rowHeight}, {5, steps[1], 2, offsets[3], 5, steps[3], rowHeight},
                {5, steps[2], 2, offsets[4], 5, steps[0], rowHeight}, {5, steps[3], 2, offsets[5], 5, steps[1], rowHeight},
                {3, offsets[0], 2, offsets[6], 5, steps[2], rowHeight}, {3, offsets[1], 2, offsets[6], 5, steps[3], rowHeight},
                {3, offsets[2], 2, offsets[6], 5, steps[0], rowHeight}, {3, offsets[3], 2, offsets[6], 5, steps[1], rowHeight},
                {3, offsets[4], 2, offsets[6], 5, steps[2], rowHeight}, {3, offsets[5], 2, offsets[6], 5, steps[3], rowHeight},
                {4, offsets[0], 2, offsets[6], 3, offsets[6], rowHeight}, {4, offsets[1], 2, offsets[6], 3, offsets[6], rowHeight},
                {4, offsets[2], 2, offsets[6], 3, offsets[6], rowHeight}, {4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}};
    }

    /**
     * Creates a new ActivationScreen. The display dimensions are fixed;
     * the parameters are ignored.
     *
     * @param w screen width (ignored)
     * @param h screen height (ignored)
     */
    public ActivationScreen(int w, int h)
    {
        // With these sizes the dialog is 380 by 220, and paintDialog later centres it at (10, 10).
        screenWidth = 400;   // hardcoded display dimensions
        screenHeight = 240;
        dialogWidth = screenWidth - 20;   // dialog inset 10px each side
        dialogHeight = screenHeight - 20;
        // Config is read before loadState and loadImages; loadImages needs the screen size set
        // above to choose the button positions.
        readConfig(new DataInputStream(GameMath.openResource("/bin/active.bin")));
        loadState(); // restore savedActivated
        loadImages(false);
    }

    /**
     * Stores the parent MIDlet; the flags are ignored.
     */
    public final void start2(boolean silent, boolean exitOnSuccess, MIDlet midlet)
    {
        // Only stores the MIDlet reference for later use; no drawing or loading happens here.
        appStarted = false;
        ActivationScreen.midlet = midlet;
    }

    /**
     * Returns the raw status string from the activation server.
     */
    static String getStatus()
    {
        return status;
    }

    /**
     * Sets the status string and returns it.
     */
    static String setStatus(String s)
    {
        return status = s;
    }

    /**
     * Extracts a substring between delimiters. Returns "" if not found.
     */
    private static String extractBetween(String text, String start, String end)
    {
        // Worked example: for "status=1301\rhRet=0\r" and start "status=", i becomes 7 and the end
        // search for "\r" begins at 8, finding 11, so the result is "1301".
        int i = text.indexOf(start);
        if (i >= 0) i += start.length();
        // The end search starts one character past the value start, so a value found this way is
        // never empty.
        int j = text.indexOf(end, i + 1);
        if (i < 0 || j < 0) return "";
        return text.substring(i, j);
    }

    /**
     * Loads an image from a resource path, catching exceptions.
     */
    private static Image loadImage(String path)
    {
        Image img = null;
        try
        {
            img = Image.createImage(path);
        }
        catch (Exception ignored)
        {
        }
        return img;
    }

    /**
     * Handles the pending key for the billing dialog.
     */
    public static void processKey()
    {
        // Key codes of either sign are treated alike, so -6 and 6 both match keyOk = 6.
        int action = Math.abs(pendingKey);
        pendingKey = 0;
        if (action == 0) return;

        // Scroll the dialog text with keys 2/8 or UP/DOWN
        if (maxScroll > 0)
        {
            // Scroll keys are checked before the state keys and return early, so while the text
            // overflows they never also trigger a dialog action.
            boolean scrolled = false;
            if (action == 50 || action == keyUp || action == 116)
            {
                // scroll up
                scrollOffset += 10;
                // Scrolling up adds 10 and clamps at 0, the top of the text.
                if (scrollOffset >= 0) scrollOffset = 0;
                scrolled = true;
            }
            else if (action == 56 || action == keyDown || action == 98)
            {
                // scroll down
                if (-scrollOffset >= maxScroll - 10) scrollOffset = -maxScroll;
                else scrollOffset -= 10;
                // Scrolling down moves 10 px at a time and snaps to -maxScroll at the end; with
                // maxScroll 25 the offset goes 0, -10, -20, then -25, because 20 >= 25 - 10.
                scrolled = true;
            }
            if (scrolled) return;
        }

        // Map keys: buttonSwap controls primary/secondary button assignment
        int primaryBtn, secondaryBtn;
        // Primary and secondary are chosen here so that the state branches below stay the same
        // whichever order the buttons are in.
        if (buttonSwap == 0)
        {
            primaryBtn = keyOk;
            secondaryBtn = keyCancel;
        }
        else
        {
            primaryBtn = keyCancel;
            secondaryBtn = keyOk;
        }
        // States are tested in a fixed priority order: pay prompt, confirm, finished, then retry;
        // only the first matching flag handles the key.
        if (!DISABLED)
        {
            if (payPromptShown)
            {
                // "pay prompt" state
                if (action == primaryBtn)
                {
                    // Primary on the pay prompt switches the message to the buy confirmation text
                    // and enters the confirm state.
                    scrollOffset = 0;
                    confirmShown = true;
                    message = buyPrompt;
                    payPromptShown = false;
                }
                else if (action == secondaryBtn)
                {
                    scrollOffset = 0;
                    // Secondary on the pay prompt dismisses the whole dialog by setting confirmed
                    // without changing the other flags.
                    confirmed = true;
                }
            }
            else if (confirmShown)
            {
                // "confirm purchase" state
                if (action == primaryBtn)
                {
                    confirmShown = false;
                    scrollOffset = 0;
                    // Confirm clears confirmShown before the background task starts, so no state
                    // branch matches until the task sets a result flag.
                    runActivationTask();
                }
                else if (action == secondaryBtn)
                {
                    showPayPrompt();
                }
            }
            else if (retryable || statusOk)
            {
                // activation finished - the back button closes the dialog
                if (action == secondaryBtn)
                {
                    scrollOffset = 0;
                    confirmed = true;
                }
            }
            else if (retryShown)
            {
                // "activation failed, retry?" state
                if (action == primaryBtn)
                {
                    retryShown = false;
                    scrollOffset = 0;
                    runActivationTask();
                }
                else if (action == secondaryBtn)
                {
                    showPayPrompt();
                }
            }
        }
    }

    /**
     * Queues a key code for processKey.
     */
    public static void setPendingKey(int key)
    {
        // The code is only stored here; processKey handles it on its next call.
        pendingKey = key;
    }

    /**
     * Handles touch input - maps taps on the bottom-left/right corners
     * of the dialog to OK/Cancel keys.
     */
    public static void handlePointer(int px, int py)
    {
        // Tapping bottom-left of dialog = OK
        if (px > dialogX && px < dialogX + 30 && py > dialogY + dialogHeight - 30 && py < dialogY + dialogHeight)
        {
            // Tap zones are 30 px squares at the bottom corners; with the dialog at (10, 10) and
            // size 380 by 220, OK is x in 11..39 and y in 201..229, and Cancel is x in 361..389.
            // Before the first paint dialogX and dialogY are 0, so the zones sit at the screen's
            // left edge.
            pendingKey = keyOk;
        }
        // Tapping bottom-right of dialog = Cancel
        if (px > dialogX + dialogWidth - 30 && px < dialogX + dialogWidth && py > dialogY + dialogHeight - 30 && py < dialogY + dialogHeight)
        {
            // The Cancel check runs after the OK check, so a tap that somehow hit both zones
            // queues Cancel.
            pendingKey = keyCancel;
        }
    }

    /**
     * Sets the fixed key bindings; the parameters are ignored.
     */
    public static void initKeys(int key1, int key2, int okOrCancel, int key3, int key4)
    {
        // The arguments are ignored, so these fixed codes are the only bindings processKey and
        // handlePointer compare against.
        keyUp = 1;
        keyDown = 2;
        keyOk = 6;
        keyCancel = 7;
        buttonSwap = 0;
    }

    /**
     * Reads the plugin config from the given DataInputStream.
     * Expected fields (in order): gameName, providerName, feeText, channelId,
     * productId, payCode, extraInfo, serverUrl (all UTF), sendUserAgent (boolean)
     */
    private static void readConfig(DataInputStream input)
    {
        try
        {
            // Fields must appear in exactly this order in the resource; if the stream ends early,
            // the exception is caught and the fields not yet read stay null.
            gameName = input.readUTF();
            providerName = input.readUTF();
            feeText = input.readUTF();
            channelId = input.readUTF();
            productId = input.readUTF();
            payCode = input.readUTF();
            extraInfo = input.readUTF();
            serverUrl = input.readUTF();
            // Both prompts use '|' as a line separator, which paintDialog treats as a forced line
            // break; they are built only after serverUrl has been read, so a short config leaves
            // them null.
            activatePrompt = new StringBuffer().append("游戏名称：").append(gameName).append("|服务提供商：").append(providerName).append("|资费说明：").append(feeText).append("元|点击确认按钮确认购买。一次激活，终身使用，激活需联网，请确认你的联网方式为cmwap，如您曾激活过本游戏则此次激活不扣费").toString();
            buyPrompt = new StringBuffer().append("尊敬的客户，您即将购买：|").append("游戏名称：").append(gameName).append("|服务提供商：").append(providerName).append("|资费说明：").append(feeText).append("元|点击确认按钮确认购买。|中国移动").toString();
            // Read after the prompts, so a config missing only this byte still has complete prompt
            // text.
            sendUserAgent = input.readBoolean();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Renders the billing dialog: background tile, rounded border, text body,
     * scroll indicator, and optional softkeys.
     */
    public static void paintDialog(Graphics g)
    {
        // The whole screen is cleared to black before every dialog paint, so nothing from an
        // earlier frame shows through the translucent tile.
        clearScreen(g, 0);

        // Center the dialog on screen
        if (dialogX == 0 || dialogY == 0)
        {
            // This is computed only while either coordinate is zero; with the fixed sizes it gives
            // (10, 10) on the first paint and is stable afterwards.
            dialogX = (screenWidth - dialogWidth) / 2;
            dialogY = (screenHeight - dialogHeight) / 2;
        }

        if (dialogBounds == null)
        {
            dialogBounds = new int[4];
            dialogBounds[0] = dialogX;
            dialogBounds[1] = dialogY;
            dialogBounds[2] = dialogWidth;
            dialogBounds[3] = dialogHeight;
        }

        // All dialog drawing below uses these cached bounds instead of dialogX and dialogY
        // directly.
        int dx = dialogBounds[0];
        int dy = dialogBounds[1];
        int dw = dialogBounds[2];
        int dh = dialogBounds[3];

        // Clip to dialog area
        g.setClip(dx, dy, dw, dh);

        // Regenerate background tile if needed
        if (bgPixels[0] != -2062857191)
        {
            // The tile is rebuilt only when bgPixels no longer holds the fill value, so in
            // practice it is created once and reused on later paints.
            bgTile = null;
            for (int i = bgPixels.length - 1; i >= 0; i--)
            {
                bgPixels[i] = -2062857191; // semi-transparent fill
            }
            // The last argument enables alpha, so the fill stays translucent over the black
            // background.
            bgTile = Image.createRGBImage(bgPixels, 10, 10, true);
        }

        // Tile the background over the dialog area
        for (int i = 0; i < dh; i += 10)
        {
            // Tiles step 10 px in each direction, which is 38 columns by 22 rows for a 380 by 220
            // dialog; the clip set above keeps the tiles inside the dialog area.
            for (int j = 0; j < dw; j += 10)
            {
                g.drawImage(bgTile, dx + j, dy + i, 0);
            }
        }

        // Reset clip to full screen
        g.setClip(0, 0, screenWidth, screenHeight);

        // Draw rounded-rectangle borders
        g.setColor(0x1B4C69);
        // The three rounded rectangles are inset by 1, 2 and 5 px to give a layered border.
        g.drawRoundRect(dx + 1, dy + 1, dw - 2, dh - 2, 2, 2);
        g.setColor(0x482038);
        g.drawRoundRect(dx + 2, dy + 2, dw - 4, dh - 4, 2, 2);
        g.setColor(0x482038);
        g.drawRoundRect(dx + 5, dy + 5, dw - 10, dh - 10, 2, 2);

        // Divider lines
        g.drawLine(dx + 5, dy + 12, dw - 10, dy + 12);
        g.drawLine(dx + 5, dy + 19, dw * 2 / 3, dy + 19);
        g.drawLine(dx + 12, dy + 5, dx + 12, dh - 10);

        // Outer dialog border
        g.setColor(0xA6A6A6);

        // Outer frame drawn last so it sits above the inner borders and the tile edges.
        g.drawRect(dialogBounds[0], dialogBounds[1], dialogBounds[2], dialogBounds[3]);

        // Text area inside the dialog (inset)
        if (textBounds == null)
        {
            // With the dialog at (10, 10, 380, 220), the text area is x 25, y 30, width 350 and
            // height 170, which leaves 25 px at the bottom for the softkeys.
            textBounds = new int[4];
            textBounds[0] = dialogBounds[0] + 3 + 12;
            textBounds[1] = dialogBounds[1] + 3 + 17;
            textBounds[2] = dialogBounds[2] - 30;
            textBounds[3] = dialogBounds[3] - 25 - 25;
        }

        // --- Draw the message text with word-wrapping ---
        if (message != null)
        {
            String text = message;
            // Only y is shifted by scrollOffset; curY keeps unscrolled positions, so maxScroll
            // does not depend on the current scroll.
            int baseY = scrollOffset;
            int[] tb = textBounds;
            int anchor;
            // Anchor 0 draws each line top-left; when DISABLED is set, HCENTER|TOP centres each
            // line on the text area's middle x.
            if (!DISABLED)
            {
                anchor = 0;
            }
            else
            {
                anchor = 1 | 0x10;
            }
            // curY advances one line height plus 5 px gap for every line drawn.
            int curY = tb[1];
            int textW = tb[2];

            g.setClip(tb[0], tb[1], tb[2], tb[3]);

            String line = null;
            int lineStart = 0;
            int charX = 0;

            // Wrapping is done one character at a time by adding up stringWidth per character and
            // comparing the sum with the text width.
            for (int pos = 0; pos < text.length(); pos++)
            {
                Character ch = new Character(text.charAt(pos));
                charX += g.getFont().stringWidth(ch.toString());

                char curChar = text.charAt(pos);

                if (curChar != '&' && curChar != '|')
                {
                    // On overflow, pos is stepped back so the current line ends before the
                    // character that did not fit; the loop's increment then revisits that
                    // character, re-measured from charX 0, as the first of the next line.
                    if (charX > textW)
                    {
                        // Line too long - break at previous char
                        pos--;
                        line = text.substring(lineStart, pos + 1);
                        charX = 0;
                        lineStart = pos + 1;
                    }
                    else if (pos == text.length() - 1)
                    {
                        // End of text
                        line = text.substring(lineStart, pos + 1);
                        charX = 0;
                    }

                    // A pending line, whether from overflow, end of text or a separator, is drawn
                    // only here, when a non-separator character is reached.
                    if (line != null)
                    {
                        // Only the x from this adjustment is used; the drawn y comes from curY
                        // plus the scroll offset.
                        int[] pos2 = new int[]{tb[0], tb[1]};
                        if ((anchor & 0x20) != 0)
                        {
                            pos2[1] += tb[3];
                        }
                        if ((anchor & 1) != 0)
                        {
                            // In centred mode x becomes 25 + 350 / 2 = 200 for the default dialog.
                            pos2[0] += tb[2] >> 1;
                        }
                        else if ((anchor & 0x8) != 0)
                        {
                            pos2[0] += tb[2];
                        }
                        int drawX = pos2[0];

                        g.setColor(0xFFAF00);
                        g.drawString(line, drawX, curY + baseY, anchor);
                        // Example: with a 20 px font each line takes 25 px, so ten lines advance
                        // curY by 250.
                        curY += g.getFont().getHeight() + 5;
                        line = null;
                    }
                }
                else
                {
                    // '&' or '|' ends the current line; it is drawn with the next character
                    line = text.substring(lineStart, pos - 1 + 1);
                    // The separator itself is left out of the line, and the next line starts right
                    // after it.
                    charX = 0;
                    lineStart = pos + 1;
                }
            }
            // Content height minus visible height: 250 px of lines in the 170 px area gives
            // maxScroll 80, while content that fits gives zero or less and hides the scroll bar.
            maxScroll = curY - tb[1] - textBounds[3];
        }

        // --- Draw scroll thumb if content overflows ---
        if (maxScroll > 0)
        {
            // Track sits 3 px right of the text area at x 378, y 35, 6 px wide and 155 px tall for
            // the default dialog.
            int[] thumb = new int[4];
            thumb[0] = textBounds[0] + textBounds[2] + 3;
            thumb[1] = textBounds[1] + 5;
            thumb[2] = 6;
            thumb[3] = textBounds[3] - 15;
            // Clip is widened to the full screen first, because the track lies outside the text
            // clip.
            g.setColor(0xFFCF00);
            g.setClip(0, 0, screenWidth, screenHeight);
            // Track
            g.drawRect(thumb[0], thumb[1], thumb[2], thumb[3]);
            // Thumb knob
            g.fillRect(thumb[0], thumb[1] + Math.abs(scrollOffset * (thumb[3] * 3 / 4) / maxScroll), thumb[2], thumb[3] / 4);
            // Up arrow
            g.fillTriangle(thumb[0], thumb[1] - 1, thumb[0] + thumb[2] / 2, thumb[1] - thumb[2] - 1, thumb[0] + thumb[2], thumb[1] - 1);
            // Down arrow
            g.fillTriangle(thumb[0], thumb[1] + thumb[3] + 2, thumb[0] + thumb[2] / 2, thumb[1] + thumb[3] + 2 + thumb[2], thumb[0] + thumb[2], thumb[1] + thumb[3] + 2);
        }

        // Reset clip to full screen again
        g.setClip(0, 0, screenWidth, screenHeight);

        // Softkey labels at bottom
        String[] softkeys = new String[2];
        // Label states mirror processKey's state order, except that confirmShown is tested before
        // DISABLED here, so confirm labels still show while input is disabled.
        if (confirmShown)
        {
            if (buttonSwap == 0)
            {
                softkeys[0] = "确认";
                softkeys[1] = "返回";
            }
            else
            {
                softkeys[0] = "返回";
                softkeys[1] = "确认";
            }
        }
        else if (DISABLED)
        {
            softkeys[0] = "";
            softkeys[1] = "";
        }
        else if (payPromptShown)
        {
            if (buttonSwap == 0)
            {
                softkeys[0] = "确认";
                softkeys[1] = "返回";
            }
            else
            {
                softkeys[0] = "返回";
                softkeys[1] = "确认";
            }
        }
        else if (statusOk || retryable)
        {
            if (buttonSwap == 0)
            {
                softkeys[0] = "";
                softkeys[1] = "返回";
            }
            else
            {
                softkeys[0] = "返回";
                softkeys[1] = "";
            }
        }
        else if (retryShown)
        {
            if (buttonSwap == 0)
            {
                softkeys[0] = "重试";
                softkeys[1] = "返回";
            }
            else
            {
                softkeys[0] = "返回";
                softkeys[1] = "重试";
            }
        }

        // Knob position is |scrollOffset| times three quarters of the track height divided by
        // maxScroll: with track 155 and maxScroll 80, offset -40 puts the knob 58 px down and
        // offset -80 puts it 116 px down, its 38 px height ending within the track.
        if (softkeys[0] != null)
        {
            // Anchor 0x24 is BOTTOM|LEFT, placing the left label's baseline area at the dialog's
            // bottom-left corner, 5 px in; for the default dialog that is (15, 225).
            drawOutlinedText(g, softkeys[0], dialogX + 5, dialogHeight + dialogY - 5, 0x24, 0xFFAF00, 0);
        }
        if (softkeys[1] != null)
        {
            // Anchor 0x28 is BOTTOM|RIGHT, so the right label ends 5 px inside the dialog's right
            // edge, at x 385.
            drawOutlinedText(g, softkeys[1], dialogX + dialogWidth - 5, dialogHeight + dialogY - 5, 0x28, 0xFFAF00, 0);
        }
    }

    /**
     * Fills the entire screen with solid black.
     */
    private static void clearScreen(Graphics g, int unused)
    {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Clip is reset before filling so an earlier narrower clip cannot leave parts of the
        // screen uncleared.
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws text with an outline (4-pass) for readability.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int textColor, int outlineColor)
    {
        int origColor = g.getColor();
        // Callers here pass 0, so the outline is always drawn; a negative outline colour would
        // skip it.
        if (outlineColor >= 0)
        {
            g.setColor(outlineColor);
            // Draw outline by offsetting in 4 directions
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        // Draw the actual text on top
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
        g.setColor(origColor);
    }

    /**
     * Loads the sound and logo images.
     *
     * @param skipGameAbove true to load the /sp/logo_ image set instead
     */
    private static void loadImages(boolean skipGameAbove)
    {
        try
        {
            // Always try to load the sound
            loadFailed = loadSoundPlayer();

            // Both branches allocate a fresh logoImages array, replacing any earlier set.
            if (!skipGameAbove)
            {
                // Load images for the full loading screen
                logoImages = new Image[6];
                loadImage("/bin/sp/gameLogo.png");
                starImage = loadImage("/bin/sp/star.png");
                soundAskImage = loadImage("/bin/sp/soundAsk.png");

                loadFailed = loadFailed || soundAskImage == null;

                // Missing logo files leave null entries, because loadImage swallows load errors.
                for (int i = 0; i < logoImages.length; i++)
                {
                    StringBuffer sb = new StringBuffer().append("/bin/sp/logo").append(i).append(".png");
                    logoImages[i] = loadImage(sb.toString());
                }

                loadImage("/bin/sp/bg.png");
                loadImage("/bin/sp/logo51.png");
                loadImage("/bin/sp/logo52.png");

                // Adjust layout based on screen size
                switch (screenHeight)
                {
                    // The switch acts on the fixed screenHeight set in the constructor; 208
                    // changes the positions only for a 208-wide screen, and heights not listed
                    // keep the current values.
                    case 208:
                        if (screenWidth == 208)
                        {
                            buttonXs[0] = 40;
                            buttonXs[1] = 102;
                            buttonXs[2] = 165;
                        }
                        break;
                    // The constructor always sets the height to 240, so this is the case taken in
                    // practice.
                    case 240:
                        buttonXs[0] = 75;
                        buttonXs[1] = 160;
                        buttonXs[2] = 245;
                        break;
                    case 307:
                    case 308:
                    case 309:
                    case 310:
                    case 320:
                        buttonXs[0] = 49;
                        buttonXs[1] = 120;
                        buttonXs[2] = 190;
                        break;
                    case 360:
                        buttonXs[0] = 110;
                        buttonXs[1] = 180;
                        buttonXs[2] = 250;
                        break;
                }

                // Throws if either image is missing, leaving logoLayout unset
                starImage.getWidth();
                logoImages[2].getWidth();
                // Reached only when both star.png and logo2.png loaded; otherwise the null
                // dereference above throws into the catch and logoLayout keeps its previous value.
                logoLayout = 2;
            }
            else
            {
                // Load images for a simpler screen (no star/game logo)
                logoImages = new Image[4];
                // The alternative set is read from a different folder and names its files logo_0
                // to logo_3.
                for (int i = 0; i < logoImages.length; i++)
                {
                    StringBuffer sb = new StringBuffer().append("/sp/logo_").append(i).append(".png");
                    logoImages[i] = loadImage(sb.toString());
                }
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Handles input on the "More Games" screen.
     * OK sets confirmed, Cancel hides this screen.
     *
     * @return true while still on this screen
     */
    public static boolean processMoreGameKey()
    {
        // Shares the same single key slot as processKey, so only one of the two screens should be
        // consuming keys at a time.
        int action = Math.abs(pendingKey);
        pendingKey = 0;

        // With no key queued the screen state is unchanged.
        if (action == 0) return moreGameVisible;

        // OK sets confirmed but leaves the screen visible, so the return value stays true.
        if (action == keyOk)
        {
            confirmed = true;
        }
        else if (action == keyCancel)
        {
            // Cancel is the only key that makes this method and drawMoreGame stop treating the
            // screen as shown.
            moreGameVisible = false;
        }

        return moreGameVisible;
    }

    /**
     * Draws the "More Games" screen.
     */
    public static void drawMoreGame(Graphics g)
    {
        // Nothing is drawn once the screen is hidden, not even the clear, so the caller's own
        // frame remains.
        if (moreGameVisible)
        {
            clearScreen(g, 0);

            // The image is loaded lazily on the first draw and kept for later draws.
            if (moreGameImage == null)
            {
                moreGameImage = loadImage("/bin/sp/moreGame.png");
            }

            g.setColor(0xFFFFFF);

            // Background image fills screen
            g.drawImage(CGame.menuBackground, 0, 0, 0);

            // Logo centered near the top
            g.drawImage(CGame.soundTitle, 150, 70, 3);

            // Left button, anchored bottom-right
            g.drawImage(CGame.soundOnNormal, 160, 160, 40);

            // Right button, anchored bottom-left
            g.drawImage(CGame.soundOffNormal, 240, 160, 36);
        }
    }

    /**
     * Runs the activation request.
     *
     * @return true if the server reported success
     */
    static boolean sendActivationRequest()
    {
        // Runs on the calling thread and blocks until the HTTP exchange ends or fails.
        return requestActivation();
    }

    /**
     * Shows the activation prompt and resets the dialog state.
     */
    public static void showPayPrompt()
    {
        // Resets every state flag except confirmed, so the dialog re-enters the pay-prompt state
        // even from the finished or retry states.
        message = null;
        message = activatePrompt;
        // This flag is tested first in processKey, so the prompt takes priority over any other
        // flag.
        payPromptShown = true;
        scrollOffset = 0;
        confirmShown = false;
        retryable = false;
        statusOk = false;
        retryShown = false;
    }

    /**
     * Sends the activation request to serverUrl and parses status and hRet
     * from the response.
     *
     * @return true if hRet is "0"
     */
    private static boolean requestActivation()
    {
        HttpConnection conn = null;
        InputStream input = null;
        boolean success = false;

        try
        {
            // The third argument asks the connection to report timeouts as exceptions, which the
            // catch below absorbs, returning false.
            conn = (HttpConnection) Connector.open(serverUrl, Connector.READ, true);
            conn.setRequestMethod("GET");

            // Headers are set before getResponseCode, which is the call that sends the request.
            if (sendUserAgent)
            {
                String platform = System.getProperty("microedition.platform");
                conn.setRequestProperty("User-Agent", platform);
            }
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("X-Online-Host", "gmp.i139.cn:80");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Accept", "*/*");

            // Any other response code returns false and leaves status and statusOk as they were.
            if (conn.getResponseCode() == 200)
            {
                input = conn.openInputStream();
                StringBuffer sb = new StringBuffer();
                int ch;
                // Bytes are widened to chars one by one without charset decoding, so only
                // single-byte text parses as intended.
                while ((ch = input.read()) != -1)
                {
                    sb.append((char) ch);
                }
                // The raw reply is kept in responseBody after parsing.
                responseBody = sb.toString();
                input.close();
                conn.close();

                // The status value between "status=" and the next carriage return is stored, and
                // statusOk is true only for "1301"; a reply without that key sets status to "" and
                // statusOk false.
                statusOk = (status = extractBetween(responseBody, "status=", "\r")).equals("1301");
                // Success depends only on hRet, separately from statusOk, so either flag can be
                // true without the other.
                success = extractBetween(responseBody, "hRet=", "\r").equals("0");
            }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            // The finally block closes the stream and connection even when reading or parsing
            // threw part-way.
            try
            {
                if (input != null) input.close();
                if (conn != null) conn.close();
            }
            catch (Exception ignored) {}
        }

        return success;
    }

    /**
     * Starts the activation process on a background LoaderThread.
     */
    private static void runActivationTask()
    {
        try
        {
            // The thread is started without being kept, so nothing here waits for or cancels it.
            new LoaderThread().start();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Loads the logo sound WAV resource. Returns true if the player was created.
     */
    private static boolean loadSoundPlayer()
    {
        try
        {
            // The player is only created, not prefetched or started.
            soundPlayer = Manager.createPlayer(GameMath.openResource("/bin/sp/logo_soud.wav"), "audio/wav");
        }
        catch (Exception ignored)
        {
        }
        // Returns true exactly when the player was created, since any failure leaves soundPlayer
        // null.
        return soundPlayer != null;
    }

    /**
     * Restores the activation state from RMS. If the record store doesn't exist,
     * savedActivated is set to false.
     */
    private static void loadState()
    {
        RecordStore rs = null;
        DataInputStream dis = null;
        try
        {
            // Opened with create=false, so a first run without a saved store goes to the branch
            // that sets savedActivated to false.
            rs = RecordStore.openRecordStore(recordStoreName, false);
        }
        catch (Exception ignored)
        {
            rs = null;
        }

        // A missing store is treated as not activated; a store whose record cannot be read leaves
        // savedActivated unchanged.
        if (rs == null)
        {
            savedActivated = false;
        }
        else
        {
            try
            {
                // The flag lives in record ID 1 as a single boolean written by saveState.
                byte[] data = rs.getRecord(1);
                dis = new DataInputStream(new ByteArrayInputStream(data));
                // The store is closed only on this success path; an exception after opening skips
                // the close.
                savedActivated = dis.readBoolean();
                dis.close();
                rs.closeRecordStore();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Saves the activation state to RMS, creating the record store with a
     * default record of {0} if it doesn't exist.
     */
    static void saveState()
    {
        RecordStore rs = null;
        try
        {
            // First tries to open an existing store, so the stored record is overwritten rather
            // than added to.
            rs = RecordStore.openRecordStore(recordStoreName, false);
        }
        catch (Exception ignored)
        {
            rs = null;
        }

        // A new store is seeded with one record so that record ID 1 exists for the setRecord call
        // below; RMS gives the first added record ID 1.
        if (rs == null)
        {
            try
            {
                rs = RecordStore.openRecordStore(recordStoreName, true);
                // The seed byte {0} decodes as false with readBoolean, so even a partly completed
                // save reads back as not activated.
                byte[] empty = new byte[]{0};
                rs.addRecord(empty, 0, empty.length);
            }
            catch (Exception ignored)
            {
            }
        }

        try
        {
            // The boolean is serialized to a one-byte array, the same format loadState reads.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try
            {
                dos.writeBoolean(savedActivated);
            }
            catch (Exception ignored)
            {
            }
            dos.close();
            byte[] data = bos.toByteArray();
            // If the store could neither be opened nor created, rs is still null here, and the
            // resulting exception is printed by the catch below.
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
            bos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
