// 通用静态字节表
public final class ByteTables {

    public static final byte[] tableA = new byte[]{1, 2, 79, 80, 81, 82, 83};

    public static final byte[] tableB = new byte[]{4, 5, 6, 10, 84, 12};

    public static final byte[] tableC = new byte[]{7, 8, 9, 10, 11, 12, 13, 14};

    public static final byte[] tableD = new byte[]{17, 18, 19, 20, 21, 22};

    public static final byte[] tableE = new byte[]{23, 24, 25, 26, 27, 28};

    public static final byte[] tableF = new byte[]{33, 34};

    public static final byte[] tableG = new byte[]{35, 36};

    public static final byte[] tableH = new byte[]{37, 38};

    public static final byte[] tableI = new byte[]{41, 42, 43, 44};

    public static final byte[] tableJ = new byte[]{45, 46, 47, 48};

    public static final byte[] tableK = new byte[]{49, 50, 51, 52, 53, 54};

    public static final byte[] tableL = new byte[]{55, 56, 57, 58};

    public static final byte[] tableM = new byte[]{59, 60, 61, 62, 63};

    public static final byte[] tableN = new byte[]{64, 65, 66, 67, 68};
}
