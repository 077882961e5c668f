/*
 * Holds a table of int identifiers as public static fields of one abstract class. Each field
 * starts out equal to the number its name ends with, so the value can be read off the name. No
 * logic runs here. Class initialization assigns every literal once, when other code first reads a
 * field. The fields are not final, so a reader fetches the current value at run time instead of
 * copying it in. Any assignment made elsewhere is seen by every later reader.
 */
package app.resources.ids;

/**
 * Abstract with no declared constructor, so it cannot be created with new; every member is static
 * and is reached through the class name.
 */
public abstract class AttrIds {

    /**
     * Lines are paired here: a value from a lower run (2130968871) sits beside one from a higher
     * run (2130969492). Nothing in the class relates the two values beyond where they are placed.
     */
    public static int attr_2130968871 = 2130968871;
    public static int attr_2130969492 = 2130969492;

    public static int attr_2130968872 = 2130968872;
    public static int attr_2130969493 = 2130969493;

    public static int attr_2130968873 = 2130968873;
    public static int attr_2130969495 = 2130969495;

    public static int attr_2130968874 = 2130968874;
    public static int attr_2130969496 = 2130969496;

    public static int attr_2130968876 = 2130968876;
    public static int attr_2130969499 = 2130969499;

    public static int attr_2130968878 = 2130968878;
    public static int attr_2130969515 = 2130969515;

    public static int attr_2130968879 = 2130968879;
    public static int attr_2130969532 = 2130969532;

    public static int attr_2130968880 = 2130968880;
    public static int attr_2130969654 = 2130969654;

    public static int attr_2130968882 = 2130968882;
    public static int attr_2130969665 = 2130969665;

    public static int attr_2130968884 = 2130968884;
    public static int attr_2130969700 = 2130969700;

    public static int attr_2130968885 = 2130968885;
    public static int attr_2130969725 = 2130969725;

    public static int attr_2130968886 = 2130968886;
    public static int attr_2130969726 = 2130969726;

    public static int attr_2130968887 = 2130968887;
    public static int attr_2130969728 = 2130969728;

    public static int attr_2130968889 = 2130968889;
    public static int attr_2130969729 = 2130969729;

    public static int attr_2130968890 = 2130968890;
    public static int attr_2130969730 = 2130969730;

    public static int attr_2130968891 = 2130968891;
    public static int attr_2130969731 = 2130969731;

    public static int attr_2130968892 = 2130968892;
    public static int attr_2130969831 = 2130969831;

    public static int attr_2130968893 = 2130968893;
    public static int attr_2130969865 = 2130969865;

    public static int attr_2130968894 = 2130968894;
    /**
     * 2130969996 is the largest value in this class and 2130968634 further down is the smallest.
     * Every value here is below 2131099743, where the other identifier classes begin, so no value
     * here repeats one of theirs.
     */
    public static int attr_2130969996 = 2130969996;

    /**
     * From here each line holds one field instead of a pair; the layout change does not affect any
     * value.
     */
    public static int attr_2130968895 = 2130968895;

    public static int attr_2130968896 = 2130968896;

    public static int attr_2130968897 = 2130968897;

    public static int attr_2130968898 = 2130968898;

    public static int attr_2130968900 = 2130968900;

    public static int attr_2130968901 = 2130968901;

    public static int attr_2130968902 = 2130968902;

    /**
     * Declaration order is not numeric order: 2130968634 is declared after 2130968903, so code
     * that needs sorted values must sort them itself.
     */
    public static int attr_2130968634 = 2130968634;

    public static int attr_2130968903 = 2130968903;

    public static int attr_2130968674 = 2130968674;

    public static int attr_2130968956 = 2130968956;

    /**
     * A second paired run starts here. Java requires field names to be unique and each value
     * equals its name's digits, so every value in the class is distinct.
     */
    public static int attr_2130968711 = 2130968711;
    public static int attr_2130969035 = 2130969035;

    public static int attr_2130968714 = 2130968714;
    public static int attr_2130969036 = 2130969036;

    public static int attr_2130968800 = 2130968800;
    public static int attr_2130969037 = 2130969037;

    public static int attr_2130968834 = 2130968834;
    public static int attr_2130969236 = 2130969236;

    public static int attr_2130968835 = 2130968835;
    public static int attr_2130969237 = 2130969237;

    public static int attr_2130968836 = 2130968836;
    public static int attr_2130969253 = 2130969253;

    public static int attr_2130968837 = 2130968837;
    public static int attr_2130969397 = 2130969397;

    public static int attr_2130968850 = 2130968850;
    public static int attr_2130969398 = 2130969398;

    public static int attr_2130968851 = 2130968851;
    public static int attr_2130969402 = 2130969402;

    public static int attr_2130968855 = 2130968855;
    public static int attr_2130969412 = 2130969412;

    public static int attr_2130968856 = 2130968856;
    public static int attr_2130969413 = 2130969413;

    public static int attr_2130968857 = 2130968857;
    public static int attr_2130969420 = 2130969420;

    public static int attr_2130968858 = 2130968858;
    public static int attr_2130969423 = 2130969423;

    public static int attr_2130968859 = 2130968859;
    public static int attr_2130969433 = 2130969433;

    public static int attr_2130968860 = 2130968860;
    public static int attr_2130969440 = 2130969440;

    public static int attr_2130968862 = 2130968862;
    public static int attr_2130969441 = 2130969441;

    public static int attr_2130968863 = 2130968863;
    public static int attr_2130969442 = 2130969442;

    public static int attr_2130968864 = 2130968864;
    public static int attr_2130969463 = 2130969463;

    public static int attr_2130968865 = 2130968865;
    public static int attr_2130969477 = 2130969477;

    public static int attr_2130968866 = 2130968866;
    public static int attr_2130969481 = 2130969481;

    public static int attr_2130968867 = 2130968867;
    public static int attr_2130969483 = 2130969483;

    public static int attr_2130968868 = 2130968868;
    public static int attr_2130969485 = 2130969485;

    public static int attr_2130968869 = 2130968869;
    public static int attr_2130969486 = 2130969486;

    public static int attr_2130968870 = 2130968870;
    public static int attr_2130969487 = 2130969487;

}
