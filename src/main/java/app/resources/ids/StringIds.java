/*
 * Public static non-final int identifiers in an abstract class, each set to the number in its name
 * and spanning 2131886118 to 2131886372. Readers fetch the field's current value at run time, so
 * an overwrite by any code is seen by every later reader.
 */
package app.resources.ids;

public abstract class StringIds {

    /**
     * The first twenty-five fields ascend from 2131886288 to 2131886372; after that the list
     * restarts lower.
     */
    public static int string_2131886288 = 2131886288;

    public static int string_2131886291 = 2131886291;

    public static int string_2131886292 = 2131886292;

    public static int string_2131886293 = 2131886293;

    public static int string_2131886294 = 2131886294;

    public static int string_2131886295 = 2131886295;

    public static int string_2131886296 = 2131886296;

    public static int string_2131886297 = 2131886297;

    public static int string_2131886298 = 2131886298;

    public static int string_2131886300 = 2131886300;

    public static int string_2131886301 = 2131886301;

    public static int string_2131886302 = 2131886302;

    public static int string_2131886309 = 2131886309;

    public static int string_2131886313 = 2131886313;

    public static int string_2131886314 = 2131886314;

    public static int string_2131886315 = 2131886315;

    public static int string_2131886316 = 2131886316;

    public static int string_2131886317 = 2131886317;

    public static int string_2131886318 = 2131886318;

    public static int string_2131886319 = 2131886319;

    public static int string_2131886320 = 2131886320;

    public static int string_2131886321 = 2131886321;

    public static int string_2131886322 = 2131886322;

    /**
     * 2131886372 is the highest value here; the jump from 2131886335 shows the numbers are sparse.
     */
    public static int string_2131886335 = 2131886335;

    public static int string_2131886372 = 2131886372;

    /**
     * A second ascending run starts at 2131886118, the lowest value in the class, and climbs to
     * 2131886287. That is just below the 2131886288 where the first run began, so the two runs
     * cover separate ranges.
     */
    public static int string_2131886118 = 2131886118;

    public static int string_2131886164 = 2131886164;

    public static int string_2131886165 = 2131886165;

    public static int string_2131886166 = 2131886166;

    public static int string_2131886167 = 2131886167;

    public static int string_2131886191 = 2131886191;

    public static int string_2131886196 = 2131886196;

    public static int string_2131886223 = 2131886223;

    public static int string_2131886225 = 2131886225;

    public static int string_2131886244 = 2131886244;

    public static int string_2131886245 = 2131886245;

    public static int string_2131886246 = 2131886246;

    public static int string_2131886247 = 2131886247;

    public static int string_2131886248 = 2131886248;

    public static int string_2131886258 = 2131886258;

    public static int string_2131886259 = 2131886259;

    public static int string_2131886260 = 2131886260;

    public static int string_2131886263 = 2131886263;

    public static int string_2131886267 = 2131886267;

    public static int string_2131886278 = 2131886278;

    public static int string_2131886279 = 2131886279;

    public static int string_2131886280 = 2131886280;

    public static int string_2131886281 = 2131886281;

    public static int string_2131886282 = 2131886282;

    public static int string_2131886283 = 2131886283;

    public static int string_2131886287 = 2131886287;

}
