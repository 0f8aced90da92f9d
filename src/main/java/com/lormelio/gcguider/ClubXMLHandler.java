/*
 * SAX callback handler that turns a club_data XML document into a list of Club objects plus a
 * version string and a name string. startElement creates the list when club_data opens, and a
 * fresh Club with a 6x3 rpw array when club opens. characters collects text into a shared buffer,
 * and endElement parses that buffer into the field named by the closing tag, then empties it.
 * club_data must open before any club closes, and field tags must sit inside a club; otherwise
 * clubList or club is still null and the add or assignment throws NullPointerException.
 */
package com.lormelio.gcguider;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ClubXMLHandler extends DefaultHandler {

    Club club;
    /**
     * True only between a start tag and the next end tag, so whitespace between elements is not
     * collected.
     */
    boolean currentElement = false;
    String currentValue = "";
    String dataVersion = null;  // 내부 버전 값
    String dataName = null;     // XML 데이터에 대한 이름
    ArrayList<Club> clubList;

    public String getDataVersion() {
        return dataVersion;
    }

    public String getDataName() {
        return dataName;
    }

    public ArrayList<Club> getClubList() {
        return this.clubList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        currentElement = true;

        if (qName.equals("club_data")) {
            clubList = new ArrayList<Club>();

        } else if (qName.equals("club")) {
            club = new Club();
            club.rpw = new double[6][3]; // 클럽 하나당 6x3 값을 담을 배열
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        currentElement = false;

        if (qName.equalsIgnoreCase("data_version")) {
            dataVersion = currentValue.trim();
        } else if (qName.equalsIgnoreCase("data_name")) {
            dataName = currentValue.trim();

        } else if (qName.equalsIgnoreCase("name")) {
            club.name = currentValue.trim();
        } else if (qName.equalsIgnoreCase("type")) {
            club.type = ClubType.findTypeByName(currentValue.trim());
        } else if (qName.equalsIgnoreCase("grade")) {
            // Integer.parseInt throws NumberFormatException on empty or non-numeric text, which
            // aborts the parse.
            club.grade = Integer.parseInt(currentValue.trim());
        } else if (qName.equalsIgnoreCase("inner_id")) {
            club.inner_id = Integer.parseInt(currentValue.trim());
        } else if (qName.equalsIgnoreCase("max_level")) {
            club.max_level = Integer.parseInt(currentValue.trim());
        } else if (qName.equalsIgnoreCase("level")) {
            club.level = Integer.parseInt(currentValue.trim());
        } else if (qName.equalsIgnoreCase("power")) {
            club.power = Integer.parseInt(currentValue.trim());
        } else if (qName.equalsIgnoreCase("accuracy")) {
            club.accuracy = Integer.parseInt(currentValue.trim());
        } else if (qName.equalsIgnoreCase("top_spin")) {
            club.top_spin = Integer.parseInt(currentValue.trim());
        } else if (qName.equalsIgnoreCase("back_spin")) {
            club.back_spin = Integer.parseInt(currentValue.trim());
        } else if (qName.equalsIgnoreCase("curl")) {
            club.curl = Integer.parseInt(currentValue.trim());
        } else if (qName.equalsIgnoreCase("guide")) {
            club.guide = Double.parseDouble(currentValue.trim());
        }

        // Tags pI_max, pI_mid and pI_min fill rpw[I][0], [1] and [2]; for example, p2_mid sets
        // rpw[2][1].
        String[][] convNode = {
                {"p0_max", "p0_mid", "p0_min"},
                {"p1_max", "p1_mid", "p1_min"},
                {"p2_max", "p2_mid", "p2_min"},
                {"p3_max", "p3_mid", "p3_min"},
                {"p4_max", "p4_mid", "p4_min"},
                {"p5_max", "p5_mid", "p5_min"}
        };

        for (int i = 0 ; i < 6 ; i++) {
            for (int j = 0 ; j < 3 ; j++) {
                if (qName.equalsIgnoreCase(convNode[i][j])) {
                    club.rpw[i][j] = Double.parseDouble(currentValue.trim());
                }
            }
        }

        // The same Club reference is stored; startElement makes a new one for the next club.
        if (qName.equalsIgnoreCase("club")) {
            this.clubList.add(club);
        }

        // Cleared so the next element's text does not start with this one's.
        currentValue = "";

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks, so pieces are appended rather than
        // replaced.
        if (currentElement) {
            currentValue = currentValue + new String(ch, start, length);
        }
    }

}
