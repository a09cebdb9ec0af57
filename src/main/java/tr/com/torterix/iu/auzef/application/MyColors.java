/*
 * Shared color constants as Android ARGB ints, where the high byte is alpha: the 0xff values are
 * fully opaque, and TRANSPARENT has alpha zero, so it draws nothing.
 */
package tr.com.torterix.iu.auzef.application;

public class MyColors {

    /**
     * Each name repeats the RGB hex that the constant holds.
     */
    public static final int CLR_DB5054 = 0xffdb5054;
    public static final int CLR_FF0000 = 0xffff0000;
    public static final int CLR_FFFFFF = 0xffffffff;
    public static final int TRANSPARENT = 0x00000000;
    public static final int CLR_FFCF00 = 0xffffcf00;
    public static final int CLR_A6A8AB = 0xffa6a8ab;
    public static final int CLR_4C4A4B = 0xff4c4a4b;
    public static final int CLR_58585B = 0xff58585b;
    public static final int CLR_000000 = 0xff000000;
    public static final int CLR_3A3F45 = 0xff3a3f45;
    public static final int CLR_EEEEEE = 0xffeeeeee;
    public static final int CLR_363B41 = 0xff363b41;
    public static final int CLR_878787 = 0xff878787;
    public static final int CLR_535A5E = 0xff535a5e;


}
