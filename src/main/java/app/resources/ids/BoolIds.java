/*
 * Six public static non-final int identifiers, each equal to its name's digits, ranging from
 * 2131099743 to 2131100588.
 */
package app.resources.ids;

public abstract class BoolIds {

    public static int bool_2131099743 = 2131099743;

    public static int bool_2131100532 = 2131100532;

    public static int bool_2131100557 = 2131100557;

    public static int bool_2131100584 = 2131100584;

    public static int bool_2131100585 = 2131100585;

    public static int bool_2131100588 = 2131100588;

}
