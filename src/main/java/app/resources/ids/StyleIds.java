/*
 * Public static non-final int identifiers in an abstract class, each valued as the digits of its
 * name and spanning 2131951946 to 2131952882. The fields are not constants, so every read happens
 * at run time.
 */
package app.resources.ids;

public abstract class StyleIds {

    /**
     * The first seven values ascend to 2131952882, the largest in the class. The next run restarts
     * at 2131951946, the smallest, so declaration order differs from numeric order.
     */
    public static int style_2131952810 = 2131952810;

    public static int style_2131952814 = 2131952814;

    public static int style_2131952815 = 2131952815;

    public static int style_2131952839 = 2131952839;

    public static int style_2131952872 = 2131952872;

    public static int style_2131952874 = 2131952874;

    public static int style_2131952882 = 2131952882;

    /**
     * This second run holds 26 ascending fields, all below the 2131952810 that opens the class.
     */
    public static int style_2131951946 = 2131951946;

    public static int style_2131952027 = 2131952027;

    public static int style_2131952132 = 2131952132;

    public static int style_2131952203 = 2131952203;

    public static int style_2131952209 = 2131952209;

    public static int style_2131952266 = 2131952266;

    public static int style_2131952272 = 2131952272;

    public static int style_2131952280 = 2131952280;

    public static int style_2131952282 = 2131952282;

    public static int style_2131952286 = 2131952286;

    public static int style_2131952288 = 2131952288;

    public static int style_2131952294 = 2131952294;

    public static int style_2131952550 = 2131952550;

    public static int style_2131952551 = 2131952551;

    public static int style_2131952552 = 2131952552;

    public static int style_2131952553 = 2131952553;

    public static int style_2131952559 = 2131952559;

    public static int style_2131952560 = 2131952560;

    public static int style_2131952674 = 2131952674;

    public static int style_2131952727 = 2131952727;

    public static int style_2131952773 = 2131952773;

    public static int style_2131952774 = 2131952774;

    public static int style_2131952782 = 2131952782;

    public static int style_2131952796 = 2131952796;

    public static int style_2131952806 = 2131952806;

    public static int style_2131952807 = 2131952807;

}
