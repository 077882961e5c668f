/*
 * Groups int identifiers as public static non-final fields of an abstract class, each equal to the
 * number at the end of its name and lying between 2131361922 and 2131362413. Static initialization
 * assigns each literal once. Later reads see whatever the field holds at that moment, including
 * any reassignment by other code.
 */
package app.resources.ids;

public abstract class ViewIds {

    /**
     * The first twenty-four fields ascend from 2131362111 to 2131362150 with gaps, e.g. 2131362111
     * is followed by 2131362113.
     */
    public static int view_2131362111 = 2131362111;

    public static int view_2131362113 = 2131362113;

    public static int view_2131362114 = 2131362114;

    public static int view_2131362115 = 2131362115;

    public static int view_2131362116 = 2131362116;

    public static int view_2131362118 = 2131362118;

    public static int view_2131362119 = 2131362119;

    public static int view_2131362120 = 2131362120;

    public static int view_2131362121 = 2131362121;

    public static int view_2131362122 = 2131362122;

    public static int view_2131362125 = 2131362125;

    public static int view_2131362132 = 2131362132;

    public static int view_2131362134 = 2131362134;

    public static int view_2131362135 = 2131362135;

    public static int view_2131362138 = 2131362138;

    public static int view_2131362141 = 2131362141;

    public static int view_2131362142 = 2131362142;

    public static int view_2131362143 = 2131362143;

    public static int view_2131362144 = 2131362144;

    public static int view_2131362145 = 2131362145;

    public static int view_2131362146 = 2131362146;

    public static int view_2131362147 = 2131362147;

    public static int view_2131362148 = 2131362148;

    public static int view_2131362150 = 2131362150;

    /**
     * 2131362296 and 2131362321 open a higher run. It then alternates line by line with a lower
     * run that starts at 2131361922, the smallest value in the class.
     */
    public static int view_2131362296 = 2131362296;

    public static int view_2131362321 = 2131362321;

    public static int view_2131361922 = 2131361922;

    public static int view_2131362322 = 2131362322;

    public static int view_2131361933 = 2131361933;

    public static int view_2131362374 = 2131362374;

    public static int view_2131361935 = 2131361935;

    public static int view_2131362375 = 2131362375;

    public static int view_2131361943 = 2131361943;

    public static int view_2131362377 = 2131362377;

    public static int view_2131361968 = 2131361968;

    public static int view_2131362378 = 2131362378;

    public static int view_2131361969 = 2131361969;

    public static int view_2131362379 = 2131362379;

    public static int view_2131362031 = 2131362031;

    public static int view_2131362380 = 2131362380;

    public static int view_2131362041 = 2131362041;

    public static int view_2131362381 = 2131362381;

    public static int view_2131362059 = 2131362059;

    public static int view_2131362382 = 2131362382;

    public static int view_2131362088 = 2131362088;

    public static int view_2131362405 = 2131362405;

    public static int view_2131362089 = 2131362089;

    /**
     * 2131362413 is the largest value. After it only the lower run continues, from 2131362090 to
     * 2131362105, ending just below the 2131362111 that opens the class.
     */
    public static int view_2131362413 = 2131362413;

    public static int view_2131362090 = 2131362090;

    public static int view_2131362091 = 2131362091;

    public static int view_2131362092 = 2131362092;

    public static int view_2131362093 = 2131362093;

    public static int view_2131362094 = 2131362094;

    public static int view_2131362095 = 2131362095;

    public static int view_2131362096 = 2131362096;

    public static int view_2131362097 = 2131362097;

    public static int view_2131362098 = 2131362098;

    public static int view_2131362099 = 2131362099;

    public static int view_2131362100 = 2131362100;

    public static int view_2131362102 = 2131362102;

    public static int view_2131362103 = 2131362103;

    public static int view_2131362104 = 2131362104;

    public static int view_2131362105 = 2131362105;

}
