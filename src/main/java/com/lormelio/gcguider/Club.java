/*
 * Plain data holder for one club's stats and rpw table; its public fields are filled directly by
 * ClubXMLHandler.
 */
package com.lormelio.gcguider;

public class Club {

    public int inner_id;
    public String name;
    public int type;       // Driver, Wood, LongIron, ShortIron, Wedge, RoughIron, SandWedge
    public int grade;
    public int level;
    public int max_level;
    public int power;
    public int accuracy;
    public int top_spin;
    public int back_spin;
    public int curl;
    public double guide;
    /**
     * Rows 0 to 5 match XML tags p0 to p5; columns 0, 1 and 2 hold max, mid and min.
     */
    public double[][] rpw;


    // Constructor
    public Club(String name, int level, double[][] rpw) {

        this.name = name;
        this.level = level;
        this.rpw = rpw;

    }

    public Club() {    }
}
