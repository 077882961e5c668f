/*
 * Holds twenty-three public static non-final int identifiers in an abstract class. Each equals the
 * number in its name, and they are declared in ascending order from 2131558433 to 2131558502.
 */
package app.resources.ids;

public abstract class LayoutIds {

    /**
     * Values skip, e.g. from 2131558433 straight to 2131558445. First and last differ by 69 while
     * only 23 fields exist, so the field count cannot be derived from the endpoints.
     */
    public static int layout_2131558433 = 2131558433;

    public static int layout_2131558445 = 2131558445;

    public static int layout_2131558446 = 2131558446;

    public static int layout_2131558447 = 2131558447;

    public static int layout_2131558457 = 2131558457;

    public static int layout_2131558458 = 2131558458;

    public static int layout_2131558465 = 2131558465;

    public static int layout_2131558466 = 2131558466;

    public static int layout_2131558467 = 2131558467;

    public static int layout_2131558469 = 2131558469;

    public static int layout_2131558470 = 2131558470;

    public static int layout_2131558471 = 2131558471;

    public static int layout_2131558472 = 2131558472;

    public static int layout_2131558480 = 2131558480;

    public static int layout_2131558481 = 2131558481;

    public static int layout_2131558482 = 2131558482;

    public static int layout_2131558484 = 2131558484;

    public static int layout_2131558486 = 2131558486;

    public static int layout_2131558489 = 2131558489;

    public static int layout_2131558490 = 2131558490;

    public static int layout_2131558495 = 2131558495;

    public static int layout_2131558496 = 2131558496;

    public static int layout_2131558502 = 2131558502;

}
