/*
 * Three non-final int identifiers, each equal to the digits in its name.
 */
package app.resources.ids;

public abstract class ColorIds {

    public static int color_2131427330 = 2131427330;

    public static int color_2131427371 = 2131427371;

    public static int color_2131427383 = 2131427383;

}
