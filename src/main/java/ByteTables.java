// 字符串表 txt.lang 中各组文字的编号
public final class ByteTables {

    /**
     * Each entry is an index into the string table rather than text, so byte storage caps usable
     * indices at 127.
     */
    public static final byte[] commandNames = new byte[]{1, 2, 79, 80, 81, 82, 83};

    /**
     * Indices 10 and 12 also appear in pauseMenuItems, so both menus refer to the same two
     * strings.
     */
    public static final byte[] mainMenuItems = new byte[]{4, 5, 6, 10, 84, 12};

    public static final byte[] pauseMenuItems = new byte[]{7, 8, 9, 10, 11, 12, 13, 14};

    public static final byte[] settingNames = new byte[]{17, 18, 19, 20, 21, 22};

    public static final byte[] onOffNames = new byte[]{23, 24, 25, 26, 27, 28};

    public static final byte[] keyLayoutNames = new byte[]{33, 34};

    public static final byte[] standardKeysHelp = new byte[]{35, 36};

    public static final byte[] rotatedKeysHelp = new byte[]{37, 38};

    public static final byte[] prologuePages = new byte[]{41, 42, 43, 44};

    public static final byte[] tutorialHints = new byte[]{45, 46, 47, 48};

    public static final byte[] itemDescriptions = new byte[]{49, 50, 51, 52, 53, 54};

    public static final byte[] itemNames = new byte[]{55, 56, 57, 58};

    /**
     * tableM and tableN continue the numbering with five consecutive indices each, 59 to 63 and 64
     * to 68.
     */
    public static final byte[] tableM = new byte[]{59, 60, 61, 62, 63};

    public static final byte[] tableN = new byte[]{64, 65, 66, 67, 68};
}
