/*
 * Holds int identifiers as public static non-final fields of an abstract class, each set to the
 * number in its own name. Every value lies between 2131165281 and 2131166185. The fields are not
 * constant expressions, so they cannot serve as switch case labels or annotation arguments. Their
 * values are read at run time and can be reassigned by any code.
 */
package app.resources.ids;

/**
 * Abstract with no declared constructor, so it is used only through its static fields.
 */
public abstract class DimenIds {

    /**
     * The first twenty-six fields ascend in declaration order up to 2131166046. Gaps such as
     * 2131165641 to 2131165823 show the numbers are not contiguous, so stepping by one does not
     * reach the next field.
     */
    public static int dimen_2131165641 = 2131165641;

    public static int dimen_2131165823 = 2131165823;

    public static int dimen_2131165830 = 2131165830;

    public static int dimen_2131165833 = 2131165833;

    public static int dimen_2131165967 = 2131165967;

    public static int dimen_2131165968 = 2131165968;

    public static int dimen_2131165969 = 2131165969;

    public static int dimen_2131165975 = 2131165975;

    public static int dimen_2131165978 = 2131165978;

    public static int dimen_2131165983 = 2131165983;

    public static int dimen_2131165984 = 2131165984;

    public static int dimen_2131165985 = 2131165985;

    public static int dimen_2131165986 = 2131165986;

    public static int dimen_2131165987 = 2131165987;

    public static int dimen_2131165988 = 2131165988;

    public static int dimen_2131165989 = 2131165989;

    public static int dimen_2131165990 = 2131165990;

    public static int dimen_2131165991 = 2131165991;

    public static int dimen_2131165992 = 2131165992;

    public static int dimen_2131165997 = 2131165997;

    public static int dimen_2131165998 = 2131165998;

    public static int dimen_2131166004 = 2131166004;

    public static int dimen_2131166005 = 2131166005;

    public static int dimen_2131166007 = 2131166007;

    public static int dimen_2131166045 = 2131166045;

    public static int dimen_2131166046 = 2131166046;

    /**
     * From here declarations alternate between a lower run starting at 2131165281 and a higher run
     * continuing at 2131166048. Neighbours in the source can therefore differ by several hundred,
     * e.g. 2131166048 minus 2131165281 is 767.
     */
    public static int dimen_2131165281 = 2131165281;

    public static int dimen_2131166048 = 2131166048;

    public static int dimen_2131165282 = 2131165282;

    public static int dimen_2131166052 = 2131166052;

    public static int dimen_2131165283 = 2131165283;

    public static int dimen_2131166053 = 2131166053;

    public static int dimen_2131165284 = 2131165284;

    public static int dimen_2131166054 = 2131166054;

    public static int dimen_2131165285 = 2131165285;

    public static int dimen_2131166066 = 2131166066;

    public static int dimen_2131165290 = 2131165290;

    public static int dimen_2131166067 = 2131166067;

    public static int dimen_2131165291 = 2131165291;

    public static int dimen_2131166068 = 2131166068;

    public static int dimen_2131165293 = 2131165293;

    public static int dimen_2131166069 = 2131166069;

    public static int dimen_2131165295 = 2131165295;

    public static int dimen_2131166070 = 2131166070;

    public static int dimen_2131165298 = 2131165298;

    public static int dimen_2131166091 = 2131166091;

    public static int dimen_2131165308 = 2131165308;

    public static int dimen_2131166093 = 2131166093;

    public static int dimen_2131165323 = 2131165323;

    public static int dimen_2131166122 = 2131166122;

    public static int dimen_2131165324 = 2131165324;

    public static int dimen_2131166123 = 2131166123;

    public static int dimen_2131165330 = 2131165330;

    public static int dimen_2131166124 = 2131166124;

    public static int dimen_2131165364 = 2131165364;

    public static int dimen_2131166156 = 2131166156;

    public static int dimen_2131165365 = 2131165365;

    public static int dimen_2131166169 = 2131166169;

    public static int dimen_2131165368 = 2131165368;

    public static int dimen_2131166182 = 2131166182;

    public static int dimen_2131165369 = 2131165369;

    public static int dimen_2131166183 = 2131166183;

    public static int dimen_2131165370 = 2131165370;

    public static int dimen_2131166184 = 2131166184;

    public static int dimen_2131165373 = 2131165373;

    /**
     * 2131166185 is the largest value in the class; after it only the lower run continues, ending
     * at 2131165435.
     */
    public static int dimen_2131166185 = 2131166185;

    public static int dimen_2131165377 = 2131165377;

    public static int dimen_2131165379 = 2131165379;

    public static int dimen_2131165430 = 2131165430;

    public static int dimen_2131165432 = 2131165432;

    public static int dimen_2131165434 = 2131165434;

    public static int dimen_2131165435 = 2131165435;

}
