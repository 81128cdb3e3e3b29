// Stand-in for the StandOut floating window library: its window flags.
package android.support.v7;

public final class an {
    public static final int a = 1;
    public static final int d = 1 << 1;
    public static final int f = 1 << 2;
    public static final int k = 1 << 3;
    public static final int l = 1 << 4;
    public static final int m = 1 << 5;
}
