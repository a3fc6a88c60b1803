/*
 * Plain message record; the numeric constructor leaves text null and the text constructor leaves
 * value 0, so which field counts depends on the constructor used.
 */
package game;

/**
 * One on-screen message of CGame.messages: a type code and either a number or a text.
 * Types: 0 HP+, 1 MP, 2 experience, 3 energy, 4 item got, 5 skill got, 6 max HP, 7 max MP,
 * 9 not enough MP, 10 attack+, 11 defence+, 12 potential point+, 13 free text or damage.
 */
public final class LogEntry {
    public int type;
    public int value;
    public String text;

    public LogEntry(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public LogEntry(int type, String text) {
        this.type = type;
        this.text = text;
    }
}
