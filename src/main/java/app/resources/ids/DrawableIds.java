/*
 * Ten non-final int identifiers, each equal to its name's digits, declared in ascending order from
 * 2131230902 to 2131230993. The gaps between them mean the values are not consecutive.
 */
package app.resources.ids;

public abstract class DrawableIds {

    public static int drawable_2131230902 = 2131230902;

    public static int drawable_2131230947 = 2131230947;

    public static int drawable_2131230949 = 2131230949;

    public static int drawable_2131230957 = 2131230957;

    public static int drawable_2131230958 = 2131230958;

    public static int drawable_2131230959 = 2131230959;

    public static int drawable_2131230968 = 2131230968;

    public static int drawable_2131230971 = 2131230971;

    public static int drawable_2131230977 = 2131230977;

    public static int drawable_2131230993 = 2131230993;

}
