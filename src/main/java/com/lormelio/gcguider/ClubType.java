/*
 * Integer codes for club types, stored in Club.type; findTypeByName turns an XML type string into
 * its code.
 */
package com.lormelio.gcguider;

public class ClubType {

    public static final int Driver = 0;
    public static final int Wood = 1;
    public static final int LongIron = 2;
    public static final int ShortIron = 3;
    public static final int Wedge = 4;
    public static final int RoughIron = 5;
    public static final int SandWedge = 6;

    public static final int Unknown = -1;

    /**
     * Matching is exact and case-sensitive, so "driver" gives Unknown (-1); a null name throws
     * NullPointerException from the String switch.
     */
    public static int findTypeByName(String typeName) {

        switch (typeName) {
            case "Driver": return Driver;
            case "Wood": return Wood;
            case "LongIron": return LongIron;
            case "ShortIron": return ShortIron;
            case "Wedge": return Wedge;
            case "RoughIron": return RoughIron;
            case "SandWedge": return SandWedge;
        }

        return Unknown;

    }

}
