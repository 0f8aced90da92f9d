package com.lormelio.gcguider;

public class ClubType {

    public final int Driver = 0;
    public final int Wood = 1;
    public final int LongIron = 2;
    public final int ShortIron = 3;
    public final int Wedge = 4;
    public final int RoughIron = 5;
    public final int SandWedge = 6;

    public final int Unknown = -1;

    /**
     * Maps a type name to its code, matching case exactly; any other text gives -1, the same as
     * Unknown. A null name throws NullPointerException.
     */
    public static int findTypeByName(String typeName) {

        switch (typeName) {
            case "Driver": return 0;
            case "Wood": return 1;
            case "LongIron": return 2;
            case "ShortIron": return 3;
            case "Wedge": return 4;
            case "RoughIron": return 5;
            case "SandWedge": return 6;
        }

        return -1;

    }

}
