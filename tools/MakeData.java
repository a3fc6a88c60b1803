import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and blank placeholder art into src/main/resources/bin.
 * Run from the project root: java tools/MakeData.java
 */
public class MakeData {
    static final String BIN = "src/main/resources/bin/";

    public static void main(String[] args) throws IOException {
        activeBin();
        l1Bin();
        String[] sp = {"gameLogo", "star", "soundAsk", "logo0", "logo1", "logo2", "logo3", "logo4", "logo5", "bg",
                "logo51", "logo52", "moreGame"};
        for (String name : sp) {
            png("sp/" + name, 16, 16, 0xFF000000);
        }
        silentWav("sp/logo_soud.wav");
        // Menu and sound page images (CGame.loadMenuImages).
        png("menuBackground", 400, 240, 0xFF1A2A3A);
        png("soundTitle", 160, 40, 0xFF406080);
        png("soundOnSelected", 70, 40, 0xFFE0A020);
        png("soundOnNormal", 70, 40, 0xFF605040);
        png("soundOffSelected", 70, 40, 0xFFE0A020);
        png("soundOffNormal", 70, 40, 0xFF605040);
        png("backIcon", 40, 40, 0xFF803030);
    }

    /** ActivationScreen.readConfig: 8 UTF strings, then a boolean. */
    static void activeBin() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("本游戏");                       // game name
        out.writeUTF("本地服务");                     // provider
        out.writeUTF("4");                            // fee in yuan
        out.writeUTF("激活成功！");                   // message when hRet is 0
        out.writeUTF("本游戏已激活，无需重复激活！"); // message when the status is 1301
        out.writeUTF("激活失败");                     // message prefix on failure
        out.writeUTF("");                             // extra info
        out.writeUTF("http://127.0.0.1:18080/activate"); // the activation stand-in
        out.writeBoolean(false);                      // send the user agent
        write("active.bin", bytes.toByteArray());
    }

    /** SaveManager.loadData's blocks in their plainest form: no hidden strings. */
    static void l1Bin() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0); // keys
        out.writeInt(0); // hidden strings
        out.writeInt(0); // prefixes
        out.writeInt(0); // SMS messages
        out.writeInt(1); // unit sizes
        out.writeInt(200);
        int[] prices = {200, 200, 200, 200, 200, 200, 400, 200, 200};
        out.writeInt(prices.length);
        for (int price : prices) {
            out.writeInt(price);
        }
        out.writeInt(0); // levels
        out.writeInt(9); // unlockable
        for (int i = 0; i < 9; i++) {
            out.writeBoolean(true);
        }
        out.writeInt(0); // parameter table
        out.writeInt(0); // suffixes
        out.writeInt(0); // extras
        out.writeInt(0); // texts
        out.writeInt(1); // optional strings: the name of product 2
        out.writeUTF("开启素材兑换");
        out.writeInt(2); // channel flag: plain prefix
        write("l1.bin", bytes.toByteArray());
    }

    static void png(String name, int w, int h, int argb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        File file = new File(BIN + name + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    /** A short silent 8 kHz 8-bit mono WAV. */
    static void silentWav(String name) throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            out.writeByte(128);
        }
        write(name, bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        File file = new File(BIN + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
